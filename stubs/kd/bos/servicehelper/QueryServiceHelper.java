/*
 * Stand-in of the kd.bos platform: queries flat rows of the selected properties from the store. A
 * reference is selected as its id; the order is "property [asc|desc], ...".
 */
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> hits = DataStore.find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> by = Comparator.comparing(r -> (Comparable) r.get(words[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                by = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by;
                order = order == null ? by : order.thenComparing(by);
            }
            hits.sort(order);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject hit : hits) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = hit.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }
}
