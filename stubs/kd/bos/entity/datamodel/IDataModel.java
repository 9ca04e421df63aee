/*
 * Stand-in of the kd.bos platform: the data model of a form, its header fields and entries.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    int insertEntryRow(String entryKey, int row);

    int[] appendEntryRow(String entryKey, int afterRow, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setDataChanged(boolean changed);
}
