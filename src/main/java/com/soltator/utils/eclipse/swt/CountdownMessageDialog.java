/*
 * Message dialog that counts down, then runs a default action and closes, unless the user cancels
 * first. create fixes the deadline and starts a chain of UI-thread timer ticks. Each tick
 * refreshes the remaining-time label and schedules the next, until the deadline passes or the
 * shell is disposed. The extend, cancel and apply-now buttons each act through their own selection
 * listener, and the end time is shared between the ticks and the extend button.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a message dialogue which applies a default action after a countdown (unless cancelled). Allows user to 
 * extend countdown, or cancel, or apply the operation immediately.
 */
public class CountdownMessageDialog extends MessageDialog {

    private static final Logger LOG = Loggers.getLogger(CountdownMessageDialog.class);

    private Runnable defaultAction;
    private int initialDelaySeconds;
    Label label;
    private String summaryForLog;
    
    long startTime;
    long endTime;
    
    public CountdownMessageDialog(Shell parentShell, int extraStyles, int disabledStyles, String title, String message, 
            Image imageTitle, int imageMainType, int delaySeconds, Runnable defaultAction, boolean isBlocking) {
        // No buttons are passed to MessageDialog; they are added in createButtonsForButtonBar
        // instead.
        super(parentShell, title, imageTitle, message, imageMainType,
                new String[] {},
                0);
        summaryForLog = "CountdownMessageDialog "+title;
        this.defaultAction = defaultAction;
        this.initialDelaySeconds = delaySeconds;
        // Extra styles are added before disabled ones are removed, so a style in both ends up off;
        // the non-blocking factory uses this to drop APPLICATION_MODAL.
        setShellStyle((getShellStyle() | extraStyles) & ~disabledStyles);
        setBlockOnOpen(isBlocking);
    }

    /**
     * Returns as soon as the dialog opens, so the caller continues while the countdown runs.
     */
    public static CountdownMessageDialog newNonBlockingWarningDialog(Shell parentShell, String title, String message, Image imageTitle, int delaySeconds, Runnable defaultAction) {
        CountdownMessageDialog dialog = new CountdownMessageDialog(parentShell, 0 /*extra*/, SWT.APPLICATION_MODAL /*disabled*/, title, message, 
                imageTitle, WARNING, delaySeconds, defaultAction, false);
        dialog.open();
        return dialog;
    }
    
    /**
     * Blocks until the dialog closes and returns its code, such as SWT.CANCEL after the cancel
     * button or OK_ID after apply now.
     */
    public static int openErrorDialog(Shell parentShell, String title, String message, Image imageTitle, int delaySeconds, Runnable defaultAction) {
        CountdownMessageDialog dialog = new CountdownMessageDialog(parentShell, 0 /*extra*/, 0 /*disabled*/, title, message, imageTitle, ERROR, delaySeconds, defaultAction, true);
        return dialog.open();
    }

    @Override
    public void create() {
        startTime = System.currentTimeMillis();
        // The deadline is set on open, so time before the dialog is shown does not count; a delay
        // of zero or less makes the first scheduleUpdate apply the action at once.
        endTime = startTime + initialDelaySeconds*1000;
        LOG.info(getSummaryForLog()+": opening, will delay for "+TimeUtils.makeTimeString(endTime-startTime));
        super.create();
        scheduleUpdate();
    }
    
    private void scheduleUpdate() {
        long timeLeft = endTime - System.currentTimeMillis();
        if (timeLeft <= 0) {
            LOG.info(getSummaryForLog()+": applying on time out (after "+TimeUtils.makeTimeString(endTime-startTime)+")");
            performDefaultAction();
            close();
            
        } else {
            // Waits until the next whole-second boundary of the remaining time: 3250 ms left gives
            // 250 ms, 3020 ms gives 20 ms, which becomes 520, and exactly 3000 ms gives 0, which
            // becomes 500.
            int delay = (int) (timeLeft - (1000 * ((int)(timeLeft / 1000))));
            // don't do silly updates!
            if (delay < 50) {
                delay += 500;
            }
            DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    // Ends the tick chain once the dialog has been closed by a button or the
                    // timeout.
                    if (getShell()==null || getShell().isDisposed()) return;
                    updateLabel();
                    scheduleUpdate();
                }}, delay);
        }
    }
    
    protected String getSummaryForLog() {
        return summaryForLog;
    }

    protected void performDefaultAction() {
        if (defaultAction!=null) defaultAction.run();
    }

    class LabelUpdater implements Runnable {
        public void run() {
            while (!getShell().isDisposed()) {
                DisplayHelpers.executeSyncDisplay(new Runnable() {
                    public void run() {
                        updateLabel();
                    }});
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButtonForExtendingTime(parent, 10);
        createButtonForCancelling(parent);
        createButtonForDefaultAction(parent);
        super.createButtonsForButtonBar(parent);
    }
    
    /** creates a button which closes the dialog with return code SWT.CANCEL */
    protected Button createButtonForCancelling(Composite parent) {
        return createButtonForApplyingCustomAction(parent, "Cancel", new Runnable() {
            public void run() { }}, SWT.CANCEL);
    }
    
    /** should create an IDialogConstants.OK_ID button */
    protected Button createButtonForDefaultAction(Composite parent) {
        Button button = createButtonForApplyingCustomAction(parent, getDefaultButtonLabel(), new Runnable() {
            public void run() { performDefaultAction(); }}, IDialogConstants.OK_ID);
        button.setFocus();
        return button;
    }

    protected String getDefaultButtonLabel() {
        return "&Apply Now";
    }
    
    protected Button createButtonForExtendingTime(Composite parent, final int incrementSeconds) {
        return createButtonForApplyingCustomAction(parent, "Extend by "+incrementSeconds+"s", new Runnable() {
            public void run() { 
                LOG.info(getSummaryForLog()+": user extending by "+incrementSeconds+"s");
                // Only moves the deadline; the running tick chain picks up the new end time on its
                // next pass.
                endTime = endTime + incrementSeconds*1000;
                updateLabel(); 
            }}, -1);
    }
    
    protected Button createButtonForApplyingCustomAction(Composite parent, final String label, final Runnable action, final int returnCode) {
        // Every custom button gets OK_ID, so what a button does comes from its listener, not from
        // its id.
        Button button = createButton(parent, IDialogConstants.OK_ID, label, false);
        button.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                LOG.info(getSummaryForLog()+": user clicked '"+label+"' after "+
                        TimeUtils.makeTimeString(System.currentTimeMillis()-startTime)+" ("+
                        TimeUtils.makeTimeString(endTime-System.currentTimeMillis())+" before timeout");
                action.run();
                // A return code of -1 keeps the dialog open, as the extend button needs.
                if (returnCode != -1) {
                    setReturnCode(returnCode);
                    close();
                }
            }
            public void widgetDefaultSelected(SelectionEvent e) { }});
        return button;
    }
    
    @Override
    protected Control createCustomArea(Composite parent) {
        label = new Label(parent, SWT.WRAP);
        updateLabel();
        return parent;
    }

    public void updateLabel() {
        long millisLeft = endTime - System.currentTimeMillis();
        // Rounds to the nearest second and clamps at zero, so 1400 ms shows 1 second and -200 ms
        // shows 0 seconds.
        long secondsLeft = Math.round(millisLeft / 1000d);
        if (secondsLeft < 0) {
            secondsLeft = 0;
        }
        
        label.setText(getTextForTimeLeft(millisLeft, secondsLeft+" second"+(secondsLeft!=1 ? "s" : "")));
        // Re-lays out the dialog area so the wrapping label can resize to the new text.
        if (getDialogArea() instanceof Composite) {
            ((Composite) getDialogArea()).layout(true, true);
        }
    }

    protected String getTextForTimeLeft(long millisLeft, String timeLeftString) {
        return "If you do nothing, this will happen in "+timeLeftString+".";
    }
    
    /**
     * Left empty so MessageDialog's own handling, which sets the button id as return code and
     * closes, does not run; the listeners decide instead.
     */
    @Override
    protected void buttonPressed(int buttonId) { } // ignored
    
    public static Image getIconForError() {
        // System images belong to the display and must not be disposed by callers.
        return Display.getDefault().getSystemImage(SWT.ICON_ERROR);
    }

    public static Image getIconForWarning() {
        return Display.getDefault().getSystemImage(SWT.ICON_WARNING);
    }
}
