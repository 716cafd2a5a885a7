// Stand-in for the host platform's data record: map-backed, with type defaults and reference resolution through the Store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Keys set since the record was loaded from the Store; null when it was not loaded. */
    private Set<String> changed;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            type.getMetadata().applyDefaults(type.getEntry(), this);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stand-in's view of the stored values (keys as written). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        Object v = values.get(key);
        if (v == null && values.containsKey(key + "_id")) {
            return Store.resolve(values.get(key + "_id"));
        }
        if (v == null && !values.containsKey(key)) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = get(key.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
            }
            return null;
        }
        if (v != null && !(v instanceof DynamicObject) && type != null
                && Metadata.isReference(type.getMetadata().typeOf(type.getEntry(), key))) {
            return Store.resolve(v);
        }
        return v;
    }

    public void set(String key, Object value) {
        values.put(key, value);
        if (changed != null) {
            changed.add(key);
        }
    }

    /** The stand-in's dirty flags: the keys set since loading, or null when not loaded from the Store. */
    public Set<String> getChanged() {
        return changed;
    }

    /** Marks the record and its entry rows as loaded: no key changed, the rows now held are the loaded ones. */
    public void markLoaded() {
        changed = new HashSet<>();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                rows.loadedIds = new ArrayList<>();
                for (DynamicObject row : rows) {
                    rows.loadedIds.add(row.getPkValue());
                    row.markLoaded();
                }
            }
        }
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        BigDecimal d = Store.toDecimal(get(key));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String key) {
        BigDecimal d = Store.toDecimal(get(key));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            String entity = type == null ? null : type.getName();
            v = new DynamicObjectCollection(new DynamicObjectType(entity, key));
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
