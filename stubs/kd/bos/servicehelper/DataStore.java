/*
 * Stand-in of the kd.bos platform: the database, one in-memory store of records by entity name,
 * shared by the service helpers. Saving gives new records and entry rows ids, numbers entry rows
 * 1..n in seq and stamps a new record's createtime; the store keeps copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();
    private static long nextId = 100001L;
    private static long lastTime;

    private DataStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        RECORDS.clear();
    }

    /** The stored records (not copies) of the entity that meet every filter, in saving order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, new ArrayList<>())) {
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(record);
            }
            if (ok) {
                hits.add(record);
            }
        }
        return hits;
    }

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveId(object);
            List<DynamicObject> records = RECORDS.computeIfAbsent(object.getDataEntityType().getName(), k -> new ArrayList<>());
            int at = 0;
            while (at < records.size() && records.get(at).getLong("id") != object.getLong("id")) {
                at++;
            }
            if (at == records.size() && object.get("createtime") == null) {
                lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
                object.set("createtime", new Date(lastTime));
            }
            for (Object value : object.values().values()) {
                if (value instanceof DynamicObjectCollection) {
                    int seq = 1;
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        giveId(row);
                        row.set("seq", seq++);
                    }
                }
            }
            if (at < records.size()) {
                records.set(at, object.copy());
            } else {
                records.add(object.copy());
            }
        }
        return objects;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hits = find(entity, filters);
        RECORDS.getOrDefault(entity, new ArrayList<>()).removeAll(hits);
        return hits.size();
    }

    private static void giveId(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId++);
        }
    }
}
