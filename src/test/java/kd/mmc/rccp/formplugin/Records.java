package kd.mmc.rccp.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: puts records into the stand-in's store, as the host's data would be. */
public final class Records {

    public static final long USER = 1001L;

    private Records() {
    }

    /** Empties the store and signs in the test user. */
    public static void reset() {
        DataStore.clear();
        RequestContext.getOrCreate().setCurrUserId(USER);
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }
}
