package com.soltator.utils.eclipse.swt;

/**
 * Layout data naming the lattice cell of a control, given as "column,row"; see
 * {@link LatticeConstants} for the values that a lattice layout uses.
 */
public class LatticeData {

    public final int column;
    public final int row;

    public LatticeData(String cell) {
        String[] parts = cell.split(",");
        column = Integer.parseInt(parts[0].trim());
        row = Integer.parseInt(parts[1].trim());
    }
}
