/*
 * Checks that EmptyDataQueryPlugin returns an empty data set with the single long field "maid" and
 * writes to the custom parameter "error" whether the calculation log named by "logId" ended badly.
 * Status "C" gives false and "D" gives true. A log that stays at "B" gives true once the time
 * limit in the system property rccp.analyze.timeout.ms has passed.
 */
package kd.mmc.rccp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EmptyDataQueryPluginTest {

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    @AfterEach
    void resetTimeout() {
        // Removes the property so that the short limit set by one test does not carry over to
        // later tests.
        System.clearProperty("rccp.analyze.timeout.ms");
    }

    /**
     * Saves a log with the given status, runs the query on its key, checks the empty one-column
     * result, and returns what the query wrote to "error".
     */
    private Object queryWithLogStatus(String status) throws Throwable {
        DynamicObject log = new DynamicObject("rccp_calculate_log");
        log.set("calculatestatus", status);
        SaveServiceHelper.save(new DynamicObject[] {log});
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("logId", log.getPkValue());
        DataSet result = new EmptyDataQueryPlugin().query(param, null);
        assertEquals(1, result.getRowMeta().getFields().length);
        assertEquals("maid", result.getRowMeta().getFields()[0].getName());
        assertEquals(DataType.LongType, result.getRowMeta().getFields()[0].getDataType());
        assertFalse(result.iterator().hasNext());
        return param.getCustomParam().get("error");
    }

    @Test
    void finishedLogGivesEmptyDataSetWithoutError() throws Throwable {
        assertEquals(false, queryWithLogStatus("C"));
    }

    @Test
    void failedLogSetsError() throws Throwable {
        assertEquals(true, queryWithLogStatus("D"));
    }

    @Test
    void logStillRunningPastTheTimeoutSetsError() throws Throwable {
        // With a 600 ms limit, a log that never leaves "B" must end with error set to true.
        System.setProperty("rccp.analyze.timeout.ms", "600");
        assertEquals(true, queryWithLogStatus("B"));
    }
}
