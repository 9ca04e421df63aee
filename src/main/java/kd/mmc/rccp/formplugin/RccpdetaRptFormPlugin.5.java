/*
 * Pushes adjustments selected in the changeentity grid back into business data, then records which
 * rows went through. syncAllRows drives the process: it drops rows already at status B, clears
 * their syncdesc, and hands the same row indexes to syncOrderLoadToMrpPlanOrder and
 * syncResCapacityDefEntries. Those two methods report a failed row only by writing text into its
 * syncdesc. Afterwards every row whose syncdesc is still empty is stamped as synced in three
 * places that must agree: the grid model, the JSON array in the page cache under changedata_cache,
 * and the rccp_adjustdeta record named by current_draft_id.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener,
    TreeNodeClickListener {

  /** 日志对象 */
  private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

  /**
   * 按选中行同步数据到业务系统
   * <p>
   * 对changeentity分录中选中且changestat不为B的行，同步到计划订单（mrp_planorder）和资源产能定义（rccp_rescapacitydef）；
   * 同步说明为空的行标记为已同步（changestat=B），并更新缓存数据和草稿单据rccp_adjustdeta中对应分录。
   */
  private void syncAllRows() {
    // One outer catch turns any unexpected failure into a logged error and an error notification,
    // so the success message appears only when every step below finished without throwing.
    try {
      EntryGrid grid = this.getControl("changeentity");
      // A missing grid is treated like an empty selection, so the user gets the same prompt.
      int[] selectRows = grid == null ? new int[0] : grid.getSelectRows();
      if (selectRows == null || selectRows.length == 0) {
        getView().showTipNotification(ResManager.loadKDString("请先选中要同步的记录", "RccpdetaRptPlugin_33",
            "mmc-rccp-formplugin", new Object[0]));
        return;
      }
      Date now = new Date();
      long currUserId = RequestContext.getOrCreate().getCurrUserId();

      // Selected indexes are relative to the current grid page, while the cached JSON array holds
      // every row; the offset built from page index and page size maps one to the other,
      // defaulting to page 1 of 20 when the model has no values.
      int pageIndex = 1;
      Object pageIdxVal = this.getModel().getValue("pageindexorl1");
      if (pageIdxVal != null) {
        pageIndex = (Integer) pageIdxVal;
      }
      int pageSize = 20;
      Object pageSizeVal = this.getModel().getValue("pagesizeorl1");
      if (pageSizeVal != null) {
        pageSize = Integer.parseInt(pageSizeVal.toString());
      }
      // For example, page 3 with size 20 gives offset 40, so grid row 5 corresponds to element 45
      // of the cached array.
      int pageOffset = (pageIndex - 1) * pageSize;

      // Rows already at status B are dropped so a row is never pushed twice; if nothing remains,
      // the user is told all selected rows are synced.
      List<Integer> pendingRowList = new ArrayList<>();
      for (int rowIndex : selectRows) {
        Object statObj = this.getModel().getValue("changestat", rowIndex);
        if (!"B".equals(statObj == null ? null : statObj.toString())) {
          pendingRowList.add(rowIndex);
        }
      }
      if (pendingRowList.isEmpty()) {
        getView().showTipNotification(ResManager.loadKDString("选中的记录均已同步", "RccpdetaRptPlugin_34",
            "mmc-rccp-formplugin", new Object[0]));
        return;
      }
      int[] pendingRows = pendingRowList.stream().mapToInt(Integer::intValue).toArray();

      // Clearing syncdesc first is required because the two sync calls below signal a failed row
      // only by writing a message there, so an empty value afterwards is read as success.
      this.getModel().beginInit();
      for (int rowIndex : pendingRows) {
        this.getModel().setValue("syncdesc", "", rowIndex);
      }
      this.getModel().endInit();

      // Both sync methods receive the same filtered rows and catch their own exceptions, so a
      // failure in the plan-order pass does not stop the capacity pass.
      syncOrderLoadToMrpPlanOrder(pendingRows);
      syncResCapacityDefEntries(pendingRows);

      this.getModel().beginInit();
      Set<Long> syncedEntryIds = new HashSet<>(16);
      Set<Integer> syncedRowIndexes = new HashSet<>(16);
      // A row counts as synced only if neither sync method left a message in its syncdesc; only
      // those rows get status B, the sync time and the current user id.
      for (int rowIndex : pendingRows) {
        String syncDesc = strVal(this.getModel().getValue("syncdesc", rowIndex));
        if (syncDesc.isEmpty()) {
          syncedRowIndexes.add(rowIndex);
          this.getModel().setValue("changestat", "B", rowIndex);
          this.getModel().setValue("synctime", now, rowIndex);
          this.getModel().setValue("syncuserid", Long.valueOf(currUserId), rowIndex);

          Object entryIdObj = this.getModel().getValue("changeentryid", rowIndex);
          if (entryIdObj != null) {
            try {
              syncedEntryIds.add(Long.parseLong(entryIdObj.toString()));
            } catch (Exception e) {
              // 非数字的分录id忽略
            }
          }
        }
      }
      this.getModel().endInit();
      getView().updateView("changeentity");

      // The cached copy is patched too, so reloading the grid from cache keeps the new status;
      // indexes past the end of the array are skipped.
      String cacheStr = this.getPageCache().get("changedata_cache");
      if (cacheStr != null && !cacheStr.isEmpty()) {
        // The cache stores time and user id as strings, so the date is formatted here, while the
        // model and the saved record get Date and Long values.
        String syncTimeStr =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        String syncUserIdStr = String.valueOf(currUserId);
        JSONArray arr = JSONArray.parseArray(cacheStr);
        for (int rowIndex : syncedRowIndexes) {
          int absIndex = pageOffset + rowIndex;
          if (absIndex < arr.size()) {
            JSONObject row = arr.getJSONObject(absIndex);
            row.put("changestat", "B");
            row.put("synctime", syncTimeStr);
            row.put("syncuserid", syncUserIdStr);
            row.put("syncdesc", "");
          }
        }
        this.getPageCache().put("changedata_cache", arr.toJSONString());
      }

      // The draft record is matched by entry id rather than row index, so it is only touched when
      // at least one synced row had a numeric changeentryid; a failure here is logged and the
      // success notice below is still shown.
      String draftIdStr = this.getPageCache().get("current_draft_id");
      if (draftIdStr != null && !draftIdStr.isEmpty() && !syncedEntryIds.isEmpty()) {
        try {
          long recordId = Long.parseLong(draftIdStr);
          DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.valueOf(recordId),
              "rccp_adjustdeta");
          if (record != null) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("changeentity");
            for (DynamicObject entry : entries) {
              if (syncedEntryIds.contains(entry.getLong("id"))) {
                entry.set("changestat", "B");
                entry.set("synctime", now);
                entry.set("syncuserid", Long.valueOf(currUserId));
                entry.set("syncdesc", "");
              }
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
          }
        } catch (Exception ex) {
          this.logger.error("rccp_detarpt Failed to sync rccp_adjustdeta entry, id=" + draftIdStr,
              ex);
        }
      }

      getView().showSuccessNotification(ResManager.loadKDString("同步完成", "RccpdetaRptPlugin_31",
          "mmc-rccp-formplugin", new Object[0]));
    } catch (Exception ex) {
      this.logger.error("rccp_detarpt Failed to sync selected rows", ex);
      getView().showErrorNotification(ResManager.loadKDString("同步失败，请联系管理员",
          "RccpdetaRptPlugin_32", "mmc-rccp-formplugin", new Object[0]));
    }
  }

  /**
   * 将订单负荷数据同步写回计划订单实体
   * <p>
   * 遍历选中行，对于sourceentrykey=orderloadentryentity的记录，从sourcepkvalue（“+”之前部分）取得计划订单单据编号并按其分组，
   * 将sourcenewvalue按sourcefield映射写入orderqty/startdate/enddate；校验开工日期须早于完工日期（否则回写同步说明），
   * 完工日期落在周末时顺延到周一，并同步设置orderdate和availabledate后保存。
   *
   * @param selectRows 选中行索引数组
   */
  private void syncOrderLoadToMrpPlanOrder(int[] selectRows) {
    try {
      // Rows are grouped by plan order bill number so each order is loaded and saved once;
      // billNoFieldMap holds the target field values and billNoRowsMap the grid rows that receive
      // a validation message.
      Map<String, Map<String, String>> billNoFieldMap = new HashMap<>(16);
      Map<String, List<Integer>> billNoRowsMap = new HashMap<>(16);

      for (int rowIndex : selectRows) {
        String sourceEntryKey = strVal(safeGetModelValue("sourceentrykey", rowIndex));
        if (!"orderloadentryentity".equals(sourceEntryKey)) {
          continue;
        }
        // Only these three source fields map to plan order fields; a row with any other
        // sourcefield is ignored by this pass.
        String sourceField = strVal(safeGetModelValue("sourcefield", rowIndex));
        String mrpField;
        if ("orloadoriginorderqty".equals(sourceField)) {
          mrpField = "orderqty";
        } else if ("orloadplanstartdate".equals(sourceField)) {
          mrpField = "startdate";
        } else if ("orloadplanenddate".equals(sourceField)) {
          mrpField = "enddate";
        } else {
          continue;
        }

        String sourcePkValue = strVal(safeGetModelValue("sourcepkvalue", rowIndex));
        // The bill number is the part of sourcepkvalue before the first plus sign, e.g. PO001+10
        // gives PO001; a value without a plus is used whole.
        String billNo = sourcePkValue.contains("+") ? sourcePkValue.split("\\+")[0] : sourcePkValue;
        if (StringUtils.isEmpty(billNo)) {
          continue;
        }

        String newValStr = strVal(safeGetModelValue("sourcenewvalue", rowIndex));

        // If two rows target the same field of the same order, the later row in the selection
        // overwrites the earlier value.
        billNoFieldMap.computeIfAbsent(billNo, k -> new HashMap<>(8)).put(mrpField, newValStr);
        billNoRowsMap.computeIfAbsent(billNo, k -> new ArrayList<>()).add(rowIndex);
      }
      if (billNoFieldMap.isEmpty()) {
        return;
      }

      for (Map.Entry<String, Map<String, String>> entry : billNoFieldMap.entrySet()) {
        String billNo = entry.getKey();
        Map<String, String> fieldValues = entry.getValue();
        List<Integer> billRows = billNoRowsMap.getOrDefault(billNo, Collections.emptyList());

        try {
          // This query supplies the id and the current dates so unchanged dates can be merged in
          // before validation; the full object is loaded separately further down for saving.
          DynamicObject planOrder = QueryServiceHelper.queryOne("mrp_planorder",
              "id,billno,orderqty,startdate,enddate",
              new QFilter[] {new QFilter("billno", "=", billNo)});
          if (planOrder == null) {
            this.logger.warn(
                "rccp_detarpt syncOrderLoadToMrpPlanOrder mrp_planorder not found, billno="
                    + billNo);
            continue;
          }

          String startValStr = fieldValues.get("startdate");
          String endValStr = fieldValues.get("enddate");
          // Each merged date is the new value when one was given, otherwise the order's stored
          // value, so the check below sees the dates the order would have after saving.
          Date mergedStartDate;
          if (startValStr != null && !startValStr.isEmpty()) {
            Object parsed = parseSyncFieldValue("startdate", startValStr);
            mergedStartDate = (parsed instanceof Date) ? (Date) parsed : null;
          } else {
            Object existing = planOrder.get("startdate");
            mergedStartDate = (existing instanceof Date) ? (Date) existing : null;
          }
          Date mergedEndDate;
          if (endValStr != null && !endValStr.isEmpty()) {
            Object parsed = parseSyncFieldValue("enddate", endValStr);
            mergedEndDate = (parsed instanceof Date) ? (Date) parsed : null;
          } else {
            Object existing = planOrder.get("enddate");
            mergedEndDate = (existing instanceof Date) ? (Date) existing : null;
          }

          boolean hasDateChange =
              fieldValues.containsKey("startdate") || fieldValues.containsKey("enddate");
          // The date check and the weekend shift run only when a date field was changed; a pure
          // quantity change skips both.
          if (hasDateChange) {
            // A start equal to the end also fails; every row grouped under this bill number gets
            // the message and the order is not saved, so none of those rows is marked synced.
            if (mergedStartDate != null && mergedEndDate != null
                && !mergedStartDate.before(mergedEndDate)) {
              String errTip = ResManager.loadKDString("计划订单的计划开工日期不能大于等于计划完工日期",
                  "RccpdetaRptPlugin_51", "mmc-rccp-formplugin", new Object[0]);
              writeSyncDescToRows(billRows, errTip);
              continue;
            }

            // 完工日期为周六、周日时顺延到周一
            if (mergedEndDate != null) {
              // Saturday moves forward two days and Sunday one, both landing on the following
              // Monday; the shifted date goes back into fieldValues as yyyy-MM-dd, which adds an
              // enddate entry even when only startdate was changed, so the order then also gets a
              // new end date and availabledate.
              java.util.Calendar cal = java.util.Calendar.getInstance();
              cal.setTime(mergedEndDate);
              int dayOfWeek = cal.get(java.util.Calendar.DAY_OF_WEEK);
              if (dayOfWeek == java.util.Calendar.SATURDAY) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, 2);
                mergedEndDate = cal.getTime();
                fieldValues.put("enddate", new SimpleDateFormat("yyyy-MM-dd").format(mergedEndDate));
              } else if (dayOfWeek == java.util.Calendar.SUNDAY) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
                mergedEndDate = cal.getTime();
                fieldValues.put("enddate", new SimpleDateFormat("yyyy-MM-dd").format(mergedEndDate));
              }
            }
          }

          long planOrderId = planOrder.getLong("id");
          DynamicObject planOrderToSave = BusinessDataServiceHelper.loadSingle(
              Long.valueOf(planOrderId), "mrp_planorder");
          if (planOrderToSave == null) {
            this.logger.warn(
                "rccp_detarpt syncOrderLoadToMrpPlanOrder loadSingle returned null, id="
                    + planOrderId);
            continue;
          }

          // Every collected value, including a shifted end date, goes through parseSyncFieldValue
          // before being set; a null value is passed on as an empty string.
          for (Map.Entry<String, String> fv : fieldValues.entrySet()) {
            String mrpField = fv.getKey();
            String newValStr = fv.getValue() == null ? "" : fv.getValue();
            Object parsedValue = parseSyncFieldValue(mrpField, newValStr);

            planOrderToSave.set(mrpField, parsedValue);
          }

          // orderdate follows the merged start date and availabledate the merged end date, each
          // only when that field is among the values to write.
          if (fieldValues.containsKey("startdate") && mergedStartDate != null) {
            planOrderToSave.set("orderdate", mergedStartDate);
          }

          if (fieldValues.containsKey("enddate") && mergedEndDate != null) {
            planOrderToSave.set("availabledate", mergedEndDate);
          }

          SaveServiceHelper.save(new DynamicObject[] {planOrderToSave});
        } catch (Exception ex) {
          // Errors are caught per bill number, so a failing order is logged and the loop moves on
          // to the next one.
          this.logger.error("rccp_detarpt syncOrderLoadToMrpPlanOrder failed for billno=" + billNo,
              ex);
        }
      }
    } catch (Exception ex) {
      this.logger.error("rccp_detarpt syncOrderLoadToMrpPlanOrder failed", ex);
    }
  }

  /**
   * 将资源产能数据同步写回资源产能定义实体（rccp_rescapacitydef）
   * <p>
   * 遍历行，对于changetype=A且changestat=A的记录，按changeobject（资源编码）找到对应的产能定义，
   * 以sourcenewvalue作为dayactualworkhours，按qty计算标准工时写入daystandworkhours，changedate作为生效日期（effectivedate_start/end为同一天）。
   * 若已存在相同生效日期的分录则修改并清空calsssystem，否则新增一行（seq为分录数+1，capacityfactor为100）。
   * 使用OperationServiceHelper执行保存，若保存失败将错误信息回写到同步说明syncdesc字段。
   *
   * @param pendingRows 待同步行索引数组
   */
  private void syncResCapacityDefEntries(int[] pendingRows) {
    try {
      for (int rowIndex : pendingRows) {
        Object changeTypeObj = this.getModel().getValue("changetype", rowIndex);
        Object changeStatObj = this.getModel().getValue("changestat", rowIndex);
        // Only rows with both changetype and changestat equal to A are handled, and changeobject
        // is used as the resource number to find the capacity definition.
        if (!"A".equals(changeTypeObj == null ? null : changeTypeObj.toString())) {
          continue;
        }
        if (!"A".equals(changeStatObj == null ? null : changeStatObj.toString())) {
          continue;
        }
        String changeObject = strVal(this.getModel().getValue("changeobject", rowIndex));
        if (changeObject.isEmpty()) {
          continue;
        }
        String sourceNewValue = strVal(safeGetModelValue("sourcenewvalue", rowIndex));
        Object changeDateObj = this.getModel().getValue("changedate", rowIndex);

        // Only the id is queried here; the full record with its capacityinfo entries is then
        // loaded so it can be edited and saved.
        DynamicObject resCap = QueryServiceHelper.queryOne("rccp_rescapacitydef", "id",
            new QFilter[] {new QFilter("resource.number", "=", changeObject)});
        if (resCap == null) {
          this.logger.warn(
              "rccp_detarpt syncResCapacityDefEntries: rccp_rescapacitydef not found for resource.number="
                  + changeObject);
          continue;
        }
        long resCapId = resCap.getLong("id");
        DynamicObject resCapFull = BusinessDataServiceHelper.loadSingle(Long.valueOf(resCapId),
            "rccp_rescapacitydef");
        if (resCapFull == null) {
          continue;
        }

        DynamicObjectCollection entries = resCapFull.getDynamicObjectCollection("capacityinfo");
        if (entries == null) {
          continue;
        }

        // An empty or non-numeric sourcenewvalue leaves the hours at zero rather than skipping the
        // row.
        BigDecimal hourVal = BigDecimal.ZERO;
        if (!sourceNewValue.isEmpty()) {
          try {
            hourVal = new BigDecimal(sourceNewValue);
          } catch (Exception e) {
            // 非数字值按0处理
          }
        }

        // Standard hours are the actual hours divided by qty to 10 decimal places, e.g. 16 hours
        // with qty 2 gives 8.0000000000; a qty of zero or less keeps the actual hours as they are.
        int qty = resCapFull.getInt("qty");
        BigDecimal standWorkHours = qty > 0
            ? hourVal.divide(new BigDecimal(String.valueOf(qty)), 10, RoundingMode.HALF_UP)
            : hourVal;

        // When toDate yields null, no entry can match, and a new entry is added with empty
        // effective dates.
        Date effectiveDateVal = toDate(changeDateObj);

        DynamicObject matchEntry = null;
        if (effectiveDateVal != null) {
          for (int ei = 0; ei < entries.size(); ei++) {
            DynamicObject entry = (DynamicObject) entries.get(ei);
            Date eStart = (Date) entry.get("effectivedate_start");
            Date eEnd = (Date) entry.get("effectivedate_end");
            // An entry matches only when both its start and end equal the change date; Date.equals
            // compares milliseconds, so the time parts must agree as well.
            if (effectiveDateVal.equals(eStart) && effectiveDateVal.equals(eEnd)) {
              matchEntry = entry;
              break;
            }
          }
        }

        if (matchEntry != null) {
          matchEntry.set("daystandworkhours", standWorkHours);
          matchEntry.set("dayactualworkhours", hourVal);
          matchEntry.set("calsssystem", null);
        } else {
          // seq is taken before addNew, so with three existing entries the new one gets 4.
          int newSeq = entries.size() + 1;
          DynamicObject newEntry = entries.addNew();
          newEntry.set("seq", newSeq);
          newEntry.set("daystandworkhours", standWorkHours);
          newEntry.set("capacityfactor", new BigDecimal("100"));
          newEntry.set("dayactualworkhours", hourVal);
          newEntry.set("effectivedate_start", effectiveDateVal);
          newEntry.set("effectivedate_end", effectiveDateVal);
        }

        // On failure the result's error and validation messages are joined with semicolons into
        // this row's syncdesc, which keeps syncAllRows from marking the row synced; an empty
        // message list still yields a fixed fallback text.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
            "rccp_rescapacitydef", new DynamicObject[] {resCapFull}, OperateOption.create());
        if (!operationResult.isSuccess()) {
          StringBuilder errMsg = new StringBuilder();
          List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
          for (IOperateInfo errInfo : allErrorOrValidateInfo) {
            if (errMsg.length() > 0) {
              errMsg.append("; ");
            }
            errMsg.append(errInfo.getMessage());
          }
          String errStr = errMsg.length() > 0 ? errMsg.toString() : "rccp_rescapacitydef save failed";
          this.getModel().setValue("syncdesc", errStr, rowIndex);
          this.logger.warn("rccp_detarpt syncResCapacityDefEntries save failed, resource="
              + changeObject + ", err=" + errStr);
        }
      }
    } catch (Exception ex) {
      // One catch covers the whole loop, so an exception ends processing of the remaining rows and
      // is logged here.
      this.logger.error("rccp_detarpt syncResCapacityDefEntries failed", ex);
    }
  }

  /**
   * Writes the same message into the syncdesc of every given row, which makes syncAllRows leave
   * those rows unsynced, then refreshes the grid; a null or empty list returns without refreshing.
   */
  private void writeSyncDescToRows(List<Integer> rowIndexes, String desc) {
    if (rowIndexes == null || rowIndexes.isEmpty()) {
      return;
    }
    for (int rowIndex : rowIndexes) {
      this.getModel().setValue("syncdesc", desc, rowIndex);
    }
    getView().updateView("changeentity");
  }

}
