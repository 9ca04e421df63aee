/*
 * Stand-in of the kd.bos platform: a query condition on a property path, with the operators the
 * code uses (=, !=, in) and or-ed alternatives. A referenced record compares as its id.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this condition or one of its or-ed alternatives. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        boolean hit;
        switch (cp.trim().toLowerCase()) {
            case "=":
                hit = same(actual, value);
                break;
            case "!=":
                hit = !same(actual, value);
                break;
            case "in":
                hit = values().stream().anyMatch(v -> same(actual, v));
                break;
            default:
                // Any operator other than =, != and in throws here, while the platform's QFilter
                // also accepts others, such as > and like.
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
        return hit || ors.stream().anyMatch(f -> f.test(record));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (QFilter or : ors) {
            text += " or " + or;
        }
        return text;
    }
}
