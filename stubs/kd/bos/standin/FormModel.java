// Stand-in for the host platform's form data model: header fields and entry rows of one record, firing propertyChanged.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.Property;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel {
    private final FormView view;
    private final Metadata meta;
    private final String entityName;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();
    private boolean dataChanged;

    FormModel(FormView view, Metadata meta, String entityName) {
        this.view = view;
        this.meta = meta;
        this.entityName = entityName;
    }

    void createNew() {
        data = new DynamicObject(new DynamicObjectType(entityName));
        meta.applyDefaults(null, data);
    }

    void load(Object pk) {
        List<DynamicObject> list = Store.byIds(entityName, new Object[]{pk});
        if (list.isEmpty()) {
            throw new IllegalStateException("no " + entityName + " record " + pk);
        }
        data = list.get(0);
        DynamicObject defaults = new DynamicObject(null);
        meta.applyDefaults(null, defaults);
        defaults.getValues().forEach((k, v) -> data.getValues().putIfAbsent(k, v));
    }

    private DynamicObjectCollection rows(String entry) {
        String parent = meta.entryParents.get(entry);
        if (parent != null) {
            DynamicObject parentRow = currentRow(parent);
            return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entry);
        }
        return data.getDynamicObjectCollection(entry);
    }

    private DynamicObject currentRow(String entry) {
        DynamicObjectCollection rows = rows(entry);
        int i = currentRows.getOrDefault(entry, 0);
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    public Object getValue(String field) {
        int dot = field.indexOf('.');
        if (dot > 0 && meta.entries.containsKey(field.substring(0, dot))) {
            DynamicObject row = currentRow(field.substring(0, dot));
            return row == null ? null : row.get(field.substring(dot + 1));
        }
        String entry = meta.entryOf(field);
        if (entry != null) {
            DynamicObject row = currentRow(entry);
            return row == null ? null : row.get(field);
        }
        return data.get(field);
    }

    public Object getValue(String field, int row) {
        return rows(meta.entryOf(field)).get(row).get(field);
    }

    public void setValue(String field, Object value) {
        String entry = meta.entryOf(field);
        if (entry != null) {
            setValue(field, value, currentRows.getOrDefault(entry, 0));
            return;
        }
        data.set(field, convert(meta.typeOf(null, field), value));
        changed(field);
    }

    public void setValue(String field, Object value, int row) {
        String entry = meta.entryOf(field);
        if (entry == null) {
            setValue(field, value);
            return;
        }
        rows(entry).get(row).set(field, convert(meta.typeOf(entry, field), value));
        changed(field);
    }

    private void changed(String field) {
        dataChanged = true;
        for (AbstractFormPlugin p : view.plugins()) {
            p.propertyChanged(new PropertyChangedArgs(new Property(field)));
        }
    }

    private static Object convert(String type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
            case "decimal":
                return Store.toDecimal(value);
            case "int":
                BigDecimal i = Store.toDecimal(value);
                return i == null ? 0 : i.intValue();
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "basedata":
                return value instanceof DynamicObject ? value : Store.resolve(value);
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object o : (Iterable<?>) value) {
                    DynamicObject chosen = o instanceof DynamicObject ? (DynamicObject) o : Store.resolve(o);
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid_id", chosen.getPkValue());
                    row.set("fbasedataid", chosen);
                }
                return rows;
            case "text":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    public int createNewEntryRow(String entry) {
        // The new row gets no field defaults and no row-added event fires in this stub, unlike the
        // host platform, which fills the entry's declared defaults into a new row.
        DynamicObjectCollection rows = rows(entry);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] indexes = new int[count];
        DynamicObjectCollection rows = rows(entry);
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        dataChanged = true;
        return indexes;
    }

    public void deleteEntryData(String entry) {
        rows(entry).clear();
        currentRows.remove(entry);
        Object grid = view.getControl(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows();
        }
        dataChanged = true;
    }

    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    public DynamicObject getDataEntity(boolean withEntries) {
        // The withEntries argument is ignored and the whole record, entries included, is always
        // returned, while the host platform's model uses it to decide whether entry data is
        // loaded.
        return data;
    }

    public Property getProperty(String field) {
        return new MainEntityType(meta.number).findProperty(field);
    }

    public void setItemValueByID(String field, Object id, int row) {
        setValue(field, Store.resolve(id), row);
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /** Drops the entry rows that hold no value. */
    public void clearNoDataRow() {
        for (String entry : meta.entries.keySet()) {
            if (meta.entryParents.containsKey(entry)) {
                continue;
            }
            rows(entry).removeIf(r -> r.getValues().entrySet().stream()
                    .allMatch(e -> "id".equals(e.getKey()) || isBlank(e.getValue())));
        }
    }

    private static boolean isBlank(Object v) {
        BigDecimal d = v instanceof Number ? Store.toDecimal(v) : null;
        return v == null || "".equals(v) || Boolean.FALSE.equals(v) || d != null && d.signum() == 0
                || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty();
    }

    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }
}
