// Stand-in for the host platform's query filter: evaluated for real against Store records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Adds the field paths this filter reads (for the stand-in's query planning). */
    public void collectFields(List<String> into) {
        into.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectFields(into);
        }
    }

    /** Evaluates the filter; {@code values} gives the candidate values of a field path. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testSelf(values.apply(property));
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(values);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(List<Object> candidates) {
        if ("not in".equals(cp)) {
            for (Object c : candidates) {
                if (Store.in(c, value)) {
                    return false;
                }
            }
            return true;
        }
        for (Object c : candidates) {
            if (testOne(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object c) {
        switch (cp) {
            case "in":
                return Store.in(c, value);
            case "=":
                return value instanceof Boolean ? Boolean.valueOf(Boolean.TRUE.equals(c) || "true".equals(String.valueOf(c))).equals(value)
                        : c != null && value != null && Store.compare(c, value) == 0;
            case "!=":
            case "<>":
                return c == null || value == null ? c != value : Store.compare(c, value) != 0;
            case "<":
                return c != null && Store.compare(c, value) < 0;
            case "<=":
                return c != null && Store.compare(c, value) <= 0;
            case ">":
                return c != null && Store.compare(c, value) > 0;
            case ">=":
                return c != null && Store.compare(c, value) >= 0;
            default:
                // Operators not listed here, such as "like", throw, unlike the platform's QFilter,
                // which supports them.
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }
}
