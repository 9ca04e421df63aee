/*
 * Stand-in of the kd.bos platform: one row of a data set, read by column name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String name);

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    default Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    default BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default Date getDate(String name) {
        return (Date) get(name);
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null || v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }
}
