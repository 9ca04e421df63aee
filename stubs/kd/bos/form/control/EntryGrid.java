/*
 * Stand-in of the kd.bos platform: the grid of an entry. It keeps the user's row selection (the
 * focused row becomes the entry's focused row in the model) and the rows locked on it.
 */
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.FormView;

public class EntryGrid extends AbstractGrid {

    private int[] selectedRows = new int[0];
    private final Set<Integer> lockedRows = new TreeSet<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows.clone();
        view.getModel().setFocusRow(key, focusRow);
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public Set<Integer> getLockedRows() {
        return lockedRows;
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }
}
