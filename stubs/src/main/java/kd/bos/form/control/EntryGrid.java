// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.form.control;

/** The grid of an entry, with its selected rows. */
public class EntryGrid {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }
}
