/*
 * Stand-in of the kd.bos platform: loads whole records (copies) from the store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * selectFields is ignored here, so whole records come back; the platform loads only the listed
     * properties.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.find(entity, filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> hits = DataStore.find(entity, filters);
        return hits.isEmpty() ? null : hits.get(0).copy();
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
