/*
 * Stand-in of the kd.bos platform: deletes the records that meet the filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters, int mode) {
        return DataStore.delete(entity, filters);
    }
}
