// Stand-in for the host platform's database: entity number -> records, in memory, filled from JSON files.
package kd.bos.standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * In this stub every table lives only in this JVM's memory, unlike the platform's database, so
     * records are lost when the process ends and are never shared with another process.
     */
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Fills the store from {@code { "entity": [ {record}, ... ] }}. */
    public static void load(InputStream json) {
        try {
            JsonNode root = new ObjectMapper().readTree(json);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> table = it.next();
                for (JsonNode rec : table.getValue()) {
                    DynamicObject obj = new DynamicObject(new DynamicObjectType(table.getKey()));
                    fill(obj, rec);
                    save(obj);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject obj, JsonNode rec) {
        for (Iterator<Map.Entry<String, JsonNode>> it = rec.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            JsonNode v = f.getValue();
            if (v.isArray()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (JsonNode r : v) {
                    fill(rows.addNew(), r);
                }
            } else if (v.isObject()) {
                DynamicObject ref = new DynamicObject(null);
                fill(ref, v);
                obj.set(f.getKey(), ref);
            } else if (v.isIntegralNumber()) {
                obj.set(f.getKey(), v.longValue());
            } else if (v.isNumber()) {
                obj.set(f.getKey(), v.decimalValue());
            } else if (v.isBoolean()) {
                obj.set(f.getKey(), v.booleanValue());
            } else {
                obj.set(f.getKey(), v.isNull() ? null : v.asText());
            }
        }
    }

    /**
     * Saves the record, giving it and its entry rows ids, and stamping createtime once. A record
     * loaded from the store writes only what was set on it since, its new rows and the removal of
     * rows taken out; any other record is stored whole.
     */
    public static synchronized DynamicObject save(DynamicObject obj) {
        prepare(obj, true);
        List<DynamicObject> table = TABLES.computeIfAbsent(entityOf(obj), k -> new ArrayList<>());
        DynamicObject stored = find(table, obj.getPkValue());
        if (stored != null && obj.getChanged() != null) {
            merge(stored, obj);
        } else {
            table.remove(stored);
            table.add(copy(obj));
        }
        obj.markLoaded();
        return obj;
    }

    private static DynamicObject find(List<DynamicObject> rows, Object id) {
        for (DynamicObject o : rows) {
            if (sameId(o.getPkValue(), id)) {
                return o;
            }
        }
        return null;
    }

    private static void merge(DynamicObject stored, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (obj.getChanged().contains(e.getKey())) {
                stored.set(e.getKey(), v instanceof DynamicObjectCollection ? copyRows((DynamicObjectCollection) v) : v);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection target = stored.getDynamicObjectCollection(e.getKey());
                List<Object> kept = new ArrayList<>();
                rows.forEach(r -> kept.add(r.getPkValue()));
                target.removeIf(t -> rows.getLoadedIds() != null && in(t.getPkValue(), rows.getLoadedIds()) && !in(t.getPkValue(), kept));
                for (DynamicObject row : rows) {
                    DynamicObject t = find(target, row.getPkValue());
                    if (t != null && row.getChanged() != null) {
                        merge(t, row);
                    } else {
                        target.remove(t);
                        target.add(copy(row));
                    }
                }
            }
        }
    }

    private static void prepare(DynamicObject obj, boolean header) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
            obj.set("id", ID.genLongId());
        }
        if (header && obj.getValues().get("createtime") == null) {
            obj.set("createtime", new Date());
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Float || v instanceof Double) {
                e.setValue(new BigDecimal(v.toString()));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    prepare(row, false);
                }
            }
        }
    }

    private static String entityOf(DynamicObject obj) {
        return obj.getDynamicObjectType() == null ? "" : obj.getDynamicObjectType().getName();
    }

    /** A copy of the record as loaded from the store. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            c.set(e.getKey(), v instanceof DynamicObjectCollection ? copyRows((DynamicObjectCollection) v) : v);
        }
        c.markLoaded();
        return c;
    }

    private static DynamicObjectCollection copyRows(DynamicObjectCollection rows) {
        DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType());
        for (DynamicObject r : rows) {
            c.add(copy(r));
        }
        return c;
    }

    /** Copies of the records of an entity that pass every filter. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (matches(o, null, null, filters)) {
                list.add(copy(o));
            }
        }
        return list;
    }

    public static synchronized List<DynamicObject> byIds(String entity, Object[] ids) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = find(TABLES.getOrDefault(entity, new ArrayList<>()), id);
            if (o != null) {
                list.add(copy(o));
            }
        }
        return list;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> table = TABLES.getOrDefault(entity, new ArrayList<>());
        int before = table.size();
        table.removeIf(o -> matches(o, null, null, filters));
        return before - table.size();
    }

    /** The stored record with this id in any entity, or a record holding only the id. */
    public static synchronized DynamicObject resolve(Object id) {
        for (List<DynamicObject> table : TABLES.values()) {
            for (DynamicObject o : table) {
                if (sameId(o.getPkValue(), id)) {
                    return copy(o);
                }
            }
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", id);
        return ref;
    }

    /**
     * Rows of a query: one per record, or one per matching entry row when an entry field is
     * selected, filtered or ordered on. Keys are the selected field names as written.
     */
    public static synchronized List<DynamicObject> query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                cols.add(f.trim());
            }
        }
        List<String> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    orders.add(o.trim());
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject rec : TABLES.getOrDefault(entity, new ArrayList<>())) {
            String entry = entryUsed(rec, cols, orders, filters);
            List<DynamicObject> bound = new ArrayList<>();
            if (entry == null) {
                bound.add(null);
            } else {
                bound.addAll(rec.getDynamicObjectCollection(entry));
            }
            for (DynamicObject row : bound) {
                if (!matches(rec, entry, row, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(null);
                for (String c : cols) {
                    Object v = first(values(rec, entry, row, c));
                    out.set(c, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                for (String o : orders) {
                    String key = o.split("\\s+")[0];
                    if (!out.getValues().containsKey(key)) {
                        out.set(key, first(values(rec, entry, row, key)));
                    }
                }
                rows.add(out);
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] o = orders.get(i).split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.getValues().get(o[0]), b.getValues().get(o[0]));
            rows.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static String entryUsed(DynamicObject rec, List<String> cols, List<String> orders, QFilter[] filters) {
        List<String> paths = new ArrayList<>(cols);
        orders.forEach(o -> paths.add(o.split("\\s+")[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectFields(paths);
                }
            }
        }
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && rec.getValues().get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                return p.substring(0, dot);
            }
        }
        return null;
    }

    private static boolean matches(DynamicObject rec, String entry, DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> values(rec, entry, row, path))) {
                return false;
            }
        }
        return true;
    }

    /** The values a path gives on a record: one, or one per entry row when the entry is not bound. */
    private static List<Object> values(DynamicObject rec, String entry, DynamicObject row, String path) {
        List<Object> list = new ArrayList<>();
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            if (head.equals(entry) && row != null) {
                list.add(row.get(rest));
                return list;
            }
            Object v = rec.getValues().get(head);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    list.add(r.get(rest));
                }
                return list;
            }
        }
        if (row != null && !rec.getValues().containsKey(path) && row.getValues().containsKey(path)) {
            list.add(row.get(path));
            return list;
        }
        list.add(rec.get(path));
        return list;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    public static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return compare(a, b) == 0;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v != null) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Orders values as a database column would: numbers by value, dates by time, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean in(Object v, Object set) {
        Collection<?> items = set instanceof Collection ? (Collection<?>) set
                : set instanceof Object[] ? java.util.Arrays.asList((Object[]) set) : java.util.Collections.singletonList(set);
        for (Object item : items) {
            if (v != null && item != null && compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }
}
