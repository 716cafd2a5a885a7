// Stand-in for the host platform's form and entity metadata: reads src/main/resources/metadata/<number>.properties.
package kd.bos.standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One form or entity layout: its header fields, entries, combo items, controls, list operation columns and plug-ins.
 */
public class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();

    public final String number;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, String> defaults = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    public final Map<String, String> entryParents = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> combos = new LinkedHashMap<>();
    public final Map<String, String[]> controls = new LinkedHashMap<>();
    /** A list control's operation column: its item keys, in order (operationcol.<control>=edit,continue). */
    public final Map<String, List<String>> operationColumns = new LinkedHashMap<>();
    public final List<String> plugins = new ArrayList<>();
    public final List<String> importPlugins = new ArrayList<>();
    public String entity;

    public static Metadata of(String number) {
        if (number == null) {
            return new Metadata(null, null);
        }
        return CACHE.computeIfAbsent(number, n -> {
            Properties p = null;
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + n + ".properties")) {
                if (in != null) {
                    p = new Properties();
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Metadata own = new Metadata(n, p);
            if (own.entity != null && !own.entity.equals(n)) {
                own.mergeFrom(of(own.entity));
            }
            return own;
        });
    }

    private Metadata(String number, Properties p) {
        this.number = number;
        if (p == null) {
            return;
        }
        entity = p.getProperty("entity");
        split(p.getProperty("plugins"), plugins);
        split(p.getProperty("importplugins"), importPlugins);
        parseFields(p.getProperty("fields"), fields, "");
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("entry.") && key.endsWith(".parent")) {
                entryParents.put(key.substring(6, key.length() - 7), p.getProperty(key).trim());
            } else if (key.startsWith("entry.")) {
                String entry = key.substring(6);
                Map<String, String> ef = new LinkedHashMap<>();
                parseFields(p.getProperty(key), ef, entry + ".");
                entries.put(entry, ef);
            } else if (key.startsWith("combo.")) {
                Map<String, String> items = new LinkedHashMap<>();
                for (String item : p.getProperty(key).split(",")) {
                    int c = item.indexOf(':');
                    items.put(item.substring(0, c).trim(), item.substring(c + 1).trim());
                }
                combos.put(key.substring(6), items);
            } else if (key.startsWith("operationcol.")) {
                operationColumns.put(key.substring(13), listOf(p.getProperty(key)));
            }
        }
        for (String c : listOf(p.getProperty("controls"))) {
            String[] parts = c.split(":");
            controls.put(parts[0], parts);
        }
    }

    private void mergeFrom(Metadata other) {
        other.fields.forEach(fields::putIfAbsent);
        other.defaults.forEach(defaults::putIfAbsent);
        other.entries.forEach(entries::putIfAbsent);
        other.entryParents.forEach(entryParents::putIfAbsent);
        other.combos.forEach(combos::putIfAbsent);
        importPlugins.addAll(other.importPlugins);
    }

    private void parseFields(String s, Map<String, String> into, String defaultPrefix) {
        for (String f : listOf(s)) {
            String[] nameType = f.split(":", 2);
            String type = nameType.length > 1 ? nameType[1] : "text";
            int eq = type.indexOf('=');
            if (eq >= 0) {
                defaults.put(defaultPrefix + nameType[0], type.substring(eq + 1));
                type = type.substring(0, eq);
            }
            into.put(nameType[0], type);
        }
    }

    private static List<String> listOf(String s) {
        List<String> list = new ArrayList<>();
        split(s, list);
        return list;
    }

    private static void split(String s, List<String> into) {
        if (s == null) {
            return;
        }
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) {
                into.add(part.trim());
            }
        }
    }

    /** The entry that holds this field, or null for a header field. */
    public String entryOf(String field) {
        for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
            if (e.getValue().containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    public String typeOf(String entry, String field) {
        Map<String, String> f = entry == null ? fields : entries.getOrDefault(entry, Collections.emptyMap());
        return f.get(field);
    }

    public Map<String, String> combo(String field) {
        return combos.getOrDefault(field, Collections.emptyMap());
    }

    /** Gives a new record (or entry row) the defaults of its declared fields. */
    public void applyDefaults(String entry, DynamicObject obj) {
        Map<String, String> f = entry == null ? fields : entries.get(entry);
        if (f == null) {
            return;
        }
        for (Map.Entry<String, String> e : f.entrySet()) {
            String explicit = defaults.get(entry == null ? e.getKey() : entry + "." + e.getKey());
            Object v = defaultValue(e.getValue(), explicit);
            if ("mulbasedata".equals(e.getValue())) {
                obj.getDynamicObjectCollection(e.getKey());
            } else if (v != null || !isReference(e.getValue())) {
                obj.set(e.getKey(), v);
            }
        }
    }

    public static boolean isReference(String type) {
        return "basedata".equals(type);
    }

    static Object defaultValue(String type, String explicit) {
        switch (type) {
            case "int":
                return explicit == null ? 0 : Integer.valueOf(explicit);
            case "long":
                return explicit == null ? 0L : Long.valueOf(explicit);
            case "decimal":
                return explicit == null ? BigDecimal.ZERO : new BigDecimal(explicit);
            case "boolean":
                return explicit != null && Boolean.parseBoolean(explicit);
            case "text":
            case "combo":
                return explicit == null ? "" : explicit;
            default:
                return null;
        }
    }
}
