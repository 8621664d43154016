package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.action.Action;

/**
 * Helps create a drop-down leader where several related actions can be clicked at once.
 * <p>
 * When a menu action is created with {@link #all(String, CheckedAction...)} and pressed, it
 * runs every supplied action that is not yet checked; one created with
 * {@link #none(String, CheckedAction...)} runs every supplied action that is checked.
 */
public class MultiActionChecker extends Action {

    /**
     * The resulting action brings every supplied action to the checked state; none(...) brings
     * them all to unchecked.
     */
    public static MultiActionChecker all(String text, CheckedAction... actions) {
        return new MultiActionChecker(text, true, actions);
    }

    public static MultiActionChecker none(String text, CheckedAction... actions) {
        return new MultiActionChecker(text, false, actions);
    }

    private final boolean checked;
    private final CheckedAction[] actions;

    private MultiActionChecker(String text, boolean checked, CheckedAction... actions) {
        super(text);
        this.checked = checked;
        this.actions = actions;
    }

    /**
     * True only when every action already has the target state. With no actions at all this is
     * true.
     */
    public boolean shouldBeChecked() {
        for (Action action : actions) {
            if (action.isChecked() != checked)
                return false;
        }
        return true;
    }

    @Override
    public void run() {
        for (Action action : actions) {
            // Only mismatched actions are run, so those already in the target state are not run
            // again.
            if (action.isChecked() != checked) {
                action.run();
            }
        }
    }

}
