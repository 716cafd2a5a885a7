// Stand-in for the host platform's entry grid: hyperlink and row-click listeners, selected rows, row colours.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.standin.FormView;

public class EntryGrid extends Control {
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    public final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * Only stores the rows that getSelectRows hands back; nothing goes to the client, unlike the
     * platform's grid, which also marks those rows selected on screen.
     */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void setRowBackcolor(String color, int[] rows) {
        view().clientAction(getKey(), "setRowBackcolor", color, Arrays.toString(rows));
    }

    public void getGridDataByFilter(List<?> filter) {
        view().clientAction(getKey(), "getGridDataByFilter", filter);
    }
}
