// Stand-in for the host platform's bill list: lists the records of its entity through a data provider, with its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.standin.FormView;

public class BillList extends Control {
    private final String entityId;
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    /** The rows shown, and each row's operation column items, as the layout declares them. */
    public final List<DynamicObject> rows = new ArrayList<>();
    public final List<List<OperationColItem>> operationItems = new ArrayList<>();
    private final List<String> operationKeys;
    private Object selectedPk;

    public BillList(String key, FormView view, String entityId, List<String> operationKeys) {
        super(key, view);
        this.entityId = entityId;
        this.operationKeys = operationKeys;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedPk == null ? null : new ListSelectedRow(selectedPk);
    }

    public void select(int row) {
        selectedPk = row < 0 ? null : rows.get(row).getPkValue();
    }

    public void clearSelection() {
        selectedPk = null;
    }

    /** Binds the list: before-bind listeners, the data provider, then each row's package data. */
    public void refresh() {
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(new BeforeBindDataEvent(this));
        }
        CreateListDataProviderArgs args = new CreateListDataProviderArgs();
        for (CreateListDataProviderListener l : providerListeners) {
            l.createListDataProvider(args);
        }
        args.provider.setEntityId(entityId);
        rows.clear();
        operationItems.clear();
        // Reads at most 1000 rows in one call with no paging, unlike the platform's list, which
        // loads its rows a page at a time.
        rows.addAll(args.provider.getData(0, 1000));
        ListOperationColumnDesc opColumn = new ListOperationColumnDesc();
        for (DynamicObject row : rows) {
            List<OperationColItem> items = new ArrayList<>();
            operationKeys.forEach(k -> items.add(new OperationColItem(k)));
            for (PackageDataListener l : packageDataListeners) {
                l.packageData(new PackageDataEvent(opColumn, row, items));
            }
            operationItems.add(items);
        }
        view().clientAction(getKey(), "refresh", rows.size());
    }

    public interface PackageDataListener {
        void packageData(PackageDataEvent e);
    }

    public static class PackageDataEvent {
        private final Object source;
        private final DynamicObject rowData;
        private final Object formatValue;

        public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
            this.source = source;
            this.rowData = rowData;
            this.formatValue = formatValue;
        }

        public Object getSource() {
            return source;
        }

        public DynamicObject getRowData() {
            return rowData;
        }

        public Object getFormatValue() {
            return formatValue;
        }
    }

    public interface CreateListDataProviderListener {
        void createListDataProvider(CreateListDataProviderArgs args);
    }

    public static class CreateListDataProviderArgs {
        private ListDataProvider provider = new ListDataProvider();

        public void setListDataProvider(ListDataProvider provider) {
            this.provider = provider;
        }
    }
}
