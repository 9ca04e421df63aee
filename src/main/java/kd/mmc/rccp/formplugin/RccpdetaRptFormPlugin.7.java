/*
 * Records, replays and persists cell edits made in a report form that has several paged entry
 * grids. Each edit is a JSON row in the page cache under "changedata_cache", and
 * upsertChangeEntryToCache merges edits to the same cell. Rows in the "changeentity" grid can be
 * replayed into per-cell page-cache entries (edited-row lists, new values, original values), so
 * re-rendered cells keep their pending-adjustment marking. The same rows can also be saved as an
 * "rccp_adjustdeta" draft. A cell is addressed by entry key, field and absolute row, which is
 * (page index − 1) × page size + row on the current page. Helpers convert date fields to
 * "yyyy-MM-dd" strings and back.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Report plugin that also listens for search-enter and tree-node clicks; the methods shown share
 * state only through the page cache and the form model.
 */
public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener , TreeNodeClickListener {

    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    /**
     * Replays every changeentity row into its source grid, then rebuilds the edit caches, then
     * refreshes each affected entry; any exception is logged and the replay stops without
     * rethrowing.
     */
    private void replayLoadedChangesToSource() {
        try {
            int rowCount = getModel().getEntryRowCount("changeentity");
            if (rowCount <= 0) {
                return;
            }
            // 回放期间打标记，结束后移除
            getPageCache().put("replaying_changes", "1");
            // A set, so an entry touched by many rows is refreshed only once.
            Set<String> affectedEntryKeys = new HashSet<String>(8);
            try {
                for (int i = 0; i < rowCount; i++) {
                    // 回写源缓存：不标记同步缓存，忽略已同步状态
                    boolean synced = syncChangeRowToSource(i, "changevalue", false, true);
                    if (synced) {
                        String targetEntryKey = strVal(safeGetModelValue("sourceentrykey", i));
                        if (StringUtils.isNotEmpty(targetEntryKey)) {
                            affectedEntryKeys.add(targetEntryKey);
                        }
                    }
                }
            } finally {
                // Removed in finally, so the replay flag is cleared even when a row throws.
                getPageCache().remove("replaying_changes");
            }
            // 将变更行写入编辑变更缓存（黄色标记待应用调整）
            syncChangeEntryToEditCache();
            // 按受影响实体逐个触发 refresh，并带上 refresh_entry_key
            for (String entryKey : affectedEntryKeys) {
                // The single cache key is overwritten before each operation, so each refresh sees
                // only its own entry key; the order follows HashSet iteration, not row order.
                getPageCache().put("refresh_entry_key", entryKey);
                getView().invokeOperation("refreshcurrentpage");
            }
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to replay loaded changes to source", ex);
        }
    }

    /**
     * 把 changeentity 中的变更行写入 xxx_edited_xxx、value、origin 等编辑变更缓存，
     * 让刷新后单元格保持黄色标记（待应用调整）。
     *
     * changevalue 为"旧值->新值"复合串时取后段作为新值，写入 value_行_字段 供重渲染读取；
     * origin 缓存不存在时写入原值。
     */
    private void syncChangeEntryToEditCache() {
        // One exception anywhere in the loop skips all remaining rows, because the try wraps the
        // whole loop.
        try {
            int rowCount = getModel().getEntryRowCount("changeentity");
            for (int i = 0; i < rowCount; i++) {
                String targetEntryKey = strVal(safeGetModelValue("sourceentrykey", i));
                String targetField = strVal(safeGetModelValue("sourcefield", i));
                // resentryentitydetail：用持久化的 changedate（列头标题）反查当前动态字段名，纠正 sourcefield
                if ("resentryentitydetail".equals(targetEntryKey)) {
                    String changeDate = strVal(safeGetModelValue("changedate", i));
                    if (StringUtils.isNotEmpty(changeDate)) {
                        String resolved = resolveDetaFieldByCaption(changeDate);
                        if (StringUtils.isNotEmpty(resolved)) {
                            targetField = resolved;
                        }
                    }
                }
                Integer absoluteRow = parseIntegerSafely(safeGetModelValue("sourceabsoluterow", i));
                String cachePrefix = strVal(safeGetModelValue("sourcecacheprefix", i));
                // changevalue 可能是 "旧->新" 复合串，解析为新的具体值再落编辑缓存
                String changeValueStr = strVal(safeGetModelValue("changevalue", i));
                String newValStr = extractNewValue(changeValueStr);
                String oldValStr = strVal(safeGetModelValue("sourceoldvalue", i));

                // A row is skipped if it cannot address a cell: an empty key or field, or an
                // absolute row that is missing, unparseable or negative.
                if (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField)
                        || absoluteRow == null || absoluteRow < 0) {
                    continue;
                }
                if (StringUtils.isEmpty(cachePrefix)) {
                    // Falls back to the prefix derived from the entry key when the row stored
                    // none.
                    cachePrefix = resolveCachePrefixByEntryKey(targetEntryKey);
                }
                // 明细分录有 changedate 时以 "cap_" + 列头标题 作为缓存 key 后缀
                String cacheKeySuffix = targetField;
                // The detail branch always uses the fixed "deta" prefix and ignores cachePrefix.
                // The suffix is "cap_" plus the caption when one is present. Example: caption W3
                // at row 12 gives the keys deta_edited_cap_W3 and deta_value_12_cap_W3.
                if ("resentryentitydetail".equals(targetEntryKey)) {
                    String changeDate = strVal(safeGetModelValue("changedate", i));
                    if (StringUtils.isNotEmpty(changeDate)) {
                        cacheKeySuffix = "cap_" + changeDate;
                    }
                    String cacheKey = "deta_edited_" + cacheKeySuffix;
                    String existingCache = getPageCache().get(cacheKey);
                    // Existing row numbers are merged into a set so duplicates collapse; cache
                    // content that cannot be parsed is dropped and then overwritten.
                    java.util.Set<Integer> editedRows = new java.util.HashSet<Integer>(16);
                    if (StringUtils.isNotEmpty(existingCache)) {
                        try {
                            JSONArray arr = JSONArray.parseArray(existingCache);
                            for (int j = 0; j < arr.size(); j++) {
                                editedRows.add(arr.getIntValue(j));
                            }
                        } catch (Exception ignore) { }
                    }
                    editedRows.add(absoluteRow);
                    getPageCache().put(cacheKey, JSONArray.toJSONString(new ArrayList<Integer>(editedRows)));
                    addDetaCapList(cacheKeySuffix);
                    addDetaYellowCell(cacheKeySuffix, absoluteRow);
                    getPageCache().put("deta_value_" + absoluteRow + "_" + cacheKeySuffix, newValStr);
                    String originKey = "deta_origin_" + absoluteRow + "_" + cacheKeySuffix;
                    // The original value is written only once, so the first old value survives
                    // repeated replays.
                    if (getPageCache().get(originKey) == null) {
                        getPageCache().put(originKey, oldValStr);
                    }
                } else {
                    // For other entries the keys are prefix_edited_field, prefix_value_row_field
                    // and prefix_origin_row_field. Example: prefix p, field qty, row 5 gives
                    // p_edited_qty and p_value_5_qty.
                    String cacheKey = cachePrefix + "_edited_" + targetField;
                    String existingCache = getPageCache().get(cacheKey);
                    java.util.Set<Integer> editedRows = new java.util.HashSet<Integer>(16);
                    if (StringUtils.isNotEmpty(existingCache)) {
                        try {
                            JSONArray arr = JSONArray.parseArray(existingCache);
                            for (int j = 0; j < arr.size(); j++) {
                                editedRows.add(arr.getIntValue(j));
                            }
                        } catch (Exception ignore) { }
                    }
                    editedRows.add(absoluteRow);
                    getPageCache().put(cacheKey, JSONArray.toJSONString(new ArrayList<Integer>(editedRows)));
                    // Of the non-detail entries, only orderloadentryentity also gets an
                    // addOrlYellowCell call.
                    if ("orderloadentryentity".equals(targetEntryKey)) {
                        addOrlYellowCell(targetField, absoluteRow);
                    }
                    // 写入新值，供重渲染时恢复字段值 + 黄色标记（待应用调整）
                    getPageCache().put(cachePrefix + "_value_" + absoluteRow + "_" + targetField, newValStr);
                    String originKey = cachePrefix + "_origin_" + absoluteRow + "_" + targetField;
                    if (getPageCache().get(originKey) == null) {
                        getPageCache().put(originKey, oldValStr);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to sync change entry to edit cache", ex);
        }
    }

    /**
     * Validates, then saves every changeentity row as one new rccp_adjustdeta bill. It returns
     * true only after a successful save; every refusal or failure shows a notification and returns
     * false.
     */
    private boolean saveAdjustDeta() {
        try {
            int rowCount = getModel().getEntryRowCount("changeentity");
            if (rowCount == 0) {
                getView().showTipNotification(ResManager.loadKDString("暂无可保存的调整记录", "RccpdetaRptPlugin_11", "mmc-rccp-formplugin", new Object[0]));
                return false;
            }

            // 检查当前用户草稿数量
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            // A draft is a record created by the current user whose logid is 0, which matches the
            // logid set on new bills below.
            DynamicObjectCollection allADL = QueryServiceHelper.query("rccp_adjustdeta",
                    "id",
                    new QFilter[]{
                            new QFilter("creator", "=", Long.valueOf(currUserId)),
                            new QFilter("logid", "=", Long.valueOf(0))
                    });
            int existDraftCount = (allADL == null) ? 0 : allADL.size();
            // The limit is 20. With 20 existing drafts, the message is filled with 20 and 20 and
            // nothing is saved.
            if (existDraftCount >= 20) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                        "您已保存%1$s条未应用草稿，超出上限%2$s条，请删除多余条数后再保存。",
                                        "RccpdetaRptPlugin_35", "mmc-rccp-formplugin", new Object[0]),
                                existDraftCount, 20));
                return false;
            }

            Object planNameObj = getModel().getValue("txtplan");
            // A null plan name becomes "", and names are trimmed before the uniqueness check.
            String planName = planNameObj == null ? "" : planNameObj.toString().trim();

            // The uniqueness check covers all rccp_adjustdeta records, not only the current user's
            // drafts.
            DynamicObject existing = QueryServiceHelper.queryOne("rccp_adjustdeta", "id",
                    new QFilter[] { new QFilter("name", "=", planName) });
            if (existing != null) {
                getView().showTipNotification(ResManager.loadKDString("该名称已存在，请重新输入", "RccpdetaRptPlugin_14", "mmc-rccp-formplugin", new Object[0]));
                return false;
            }

            // The bill number is the current time to the millisecond.
            String billNo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            DynamicObject adjustDeta = BusinessDataServiceHelper.newDynamicObject("rccp_adjustdeta");
            adjustDeta.set("number", billNo);
            adjustDeta.set("name", planName);
            adjustDeta.set("creator", RequestContext.getOrCreate().getCurrUserId());
            adjustDeta.set("enable", "1");
            adjustDeta.set("status", "A");
            // A logid of 0 marks the new bill as a draft, which the count query above relies on.
            adjustDeta.set("logid", 0L);

            DynamicObjectCollection entryCollection = adjustDeta.getDynamicObjectCollection("changeentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject entryRow = entryCollection.addNew();

                entryRow.set("changetime",   getModel().getValue("changetime",   i));
                entryRow.set("changetype",   getModel().getValue("changetype",   i));
                entryRow.set("changeobject", getModel().getValue("changeobject", i));
                entryRow.set("changefiled",  getModel().getValue("changefiled",  i));
                entryRow.set("changevalue",  getModel().getValue("changevalue",  i));
                entryRow.set("changestat",   getModel().getValue("changestat",   i));
                entryRow.set("changedate",   getModel().getValue("changedate",   i));

                entryRow.set("synctime",   getModel().getValue("synctime",   i));
                entryRow.set("syncuserid", getModel().getValue("syncuserid", i));
                entryRow.set("syncdesc",   getModel().getValue("syncdesc",   i));
                // 来源字段使用 safe set 写入
                safeSetDynamicValue(entryRow, "sourceentrykey",     safeGetModelValue("sourceentrykey", i));
                safeSetDynamicValue(entryRow, "sourcefield",        safeGetModelValue("sourcefield", i));
                safeSetDynamicValue(entryRow, "sourceabsoluterow",  safeGetModelValue("sourceabsoluterow", i));
                safeSetDynamicValue(entryRow, "sourcecacheprefix",  safeGetModelValue("sourcecacheprefix", i));
                safeSetDynamicValue(entryRow, "sourceoldvalue",     safeGetModelValue("sourceoldvalue", i));
                safeSetDynamicValue(entryRow, "sourcenewvalue",     safeGetModelValue("sourcenewvalue", i));
                safeSetDynamicValue(entryRow, "sourcepkfield",      safeGetModelValue("sourcepkfield", i));
                safeSetDynamicValue(entryRow, "sourcepkvalue",      safeGetModelValue("sourcepkvalue", i));
                safeSetDynamicValue(entryRow, "mainobjid",          safeGetModelValue("mainobjid", i));
            }

            SaveServiceHelper.save(new DynamicObject[] { adjustDeta });
            // The draft tree is reloaded after the save so the new draft appears.
            reloadDraftNodes();
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "RccpdetaRptPlugin_12", "mmc-rccp-formplugin", new Object[0]));
            return true;

        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to save adjustdeta record", ex);
            getView().showErrorNotification(
                    ResManager.loadKDString("保存失败，请联系管理员", "RccpdetaRptPlugin_13", "mmc-rccp-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * 写入 changedata_cache：同一单元格已有状态不是 B 的记录时合并更新该记录，
     * 否则追加新行。
     *
     * @return 被更新/插入的行索引；失败返回 -1
     */
    private int upsertChangeEntryToCache(String changeObject, String changeType,
                                          String changeFiled, String changeValue,
                                          String changestat, String changeDate,
                                          String sourceEntryKey, String sourceField,
                                          Integer sourceAbsoluteRow, String sourceCachePrefix,
                                          String sourceOldValue, String sourcePkField,
                                          String sourcePkValue, String newStr,
                                          String mainObjId) {
        try {
            String cacheStr = getPageCache().get("changedata_cache");
            // A missing or empty cache starts a new array.
            JSONArray arr = (cacheStr != null && !cacheStr.isEmpty()) ? JSONArray.parseArray(cacheStr) : new JSONArray();
            String nowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // 只合并状态不是 B 的行，B 状态的行不参与
            int statAIndex = -1;
            // A match needs the same entry key, field and a non-null absolute row. A null
            // sourceAbsoluteRow therefore always appends, and a null sourceEntryKey or sourceField
            // throws and returns -1.
            for (int i = 0; i < arr.size(); i++) {
                JSONObject existing = arr.getJSONObject(i);
                if (sourceEntryKey.equals(existing.getString("sourceentrykey"))
                        && sourceField.equals(existing.getString("sourcefield"))
                        && sourceAbsoluteRow != null && sourceAbsoluteRow.equals(existing.getInteger("sourceabsoluterow"))) {
                    // 找到相同单元格的记录，检查状态
                    String existStat = existing.getString("changestat");
                    if (!"B".equals(existStat)) {
                        statAIndex = i;
                        break;
                    }
                }
            }

            // On a merge only changevalue, sourcenewvalue and changetime change. changestat and
            // the other parameters are ignored.
            if (statAIndex >= 0) {
                // 命中同单元格的行：保留旧->新格式，更新 sourcenewvalue 和 changevalue
                JSONObject existing = arr.getJSONObject(statAIndex);
                String cachedOldValue = existing.getString("sourceoldvalue");
                if (cachedOldValue == null) {
                    cachedOldValue = "";
                }
                // 用最新的 newStr 和缓存中的原始 oldValue 拼接
                existing.put("changevalue", cachedOldValue + "->" + newStr);
                existing.put("sourcenewvalue", newStr);
                existing.put("changetime", nowStr);
                getPageCache().put("changedata_cache", arr.toJSONString());
                updateAdjustNodeCount();
                return statAIndex;
            }

            // 未命中：构建新行 JSON
            JSONObject row = new JSONObject();
            row.put("changeobject",     changeObject);
            row.put("changetype",       changeType);
            row.put("changefiled",      changeFiled);
            row.put("changevalue",      changeValue);
            row.put("changestat",       changestat);
            row.put("changedate",       changeDate);
            row.put("changetime",       nowStr);
            row.put("synctime",         "");
            row.put("syncuserid",       "");
            row.put("syncdesc",         "");
            row.put("changeentryid",    "");
            row.put("sourceentrykey",   sourceEntryKey);
            row.put("sourcefield",      sourceField);
            row.put("sourceabsoluterow", sourceAbsoluteRow);
            row.put("sourcecacheprefix", sourceCachePrefix);
            row.put("sourceoldvalue",   sourceOldValue);
            row.put("sourcenewvalue",   newStr);
            row.put("sourcepkfield",    sourcePkField);
            row.put("sourcepkvalue",    sourcePkValue);
            row.put("mainobjid",        mainObjId);
            // The returned index is the array size before the append, which is the new row's
            // position.
            int newIdx = arr.size();
            arr.add(row);

            // Both paths write the whole array back and update the adjust-node count before
            // returning.
            getPageCache().put("changedata_cache", arr.toJSONString());
            updateAdjustNodeCount();
            return newIdx;
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to upsert change entry to cache", ex);
            return -1;
        }
    }

    /* ================= 判断字段是否为日期类型 ================= */
    private boolean isDateField(String fieldName) {
        // Exactly these six field names are treated as dates.
        return "orloadplanstartdate".equals(fieldName) || "orloadplanenddate".equals(fieldName)
                || "orcycleplanstartdate".equals(fieldName) || "orcycleplanenddate".equals(fieldName)
                || "startdate".equals(fieldName) || "enddate".equals(fieldName);
    }

    /**
     * 格式化变更值（changevalue 用）
     */
    private String formatChangeValue(String fieldName, Object value) {
        // Null gives "". A Date in a date field gives yyyy-MM-dd. Any other value gives toString,
        // including a Date in a non-date field.
        if (value == null) {
            return "";
        }
        if (isDateField(fieldName) && value instanceof java.util.Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        return value.toString();
    }

    /**
     * 格式化同步单元格的值
     */
    private String formatSyncCellValue(String fieldName, Object value) {
        // For every input this returns the same string as formatChangeValue.
        if (value == null) {
            return "";
        }
        if (isDateField(fieldName)) {
            if (value instanceof java.util.Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
            }
            return value.toString();
        }
        return value.toString();
    }

    /**
     * 将格式化字符串转回实体字段可 setValue 的类型
     */
    private Object parseSyncFieldValue(String fieldName, String value) {
        // Inverse of formatSyncCellValue: null or empty gives null.
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (isDateField(fieldName)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            } catch (Exception ex) {
                logger.error("rccp_detarpt Failed to parse date value for field=" + fieldName + ", value=" + value, ex);
                // A date that does not parse is logged and returned as the raw String, so callers
                // may get a String instead of a Date.
                return value;
            }
        }
        return value;
    }

    /**
     * 通过列头标题（displayName）反查 num1 ~ num120 中对应的动态字段名，未找到返回 null。
     */
    private String resolveDetaFieldByCaption(String columnCaption) {
        // Scans num1 to num120 in order and returns the first field whose locale display name
        // equals the caption. A field that throws is logged and skipped.
        if (StringUtils.isEmpty(columnCaption)) {
            return null;
        }
        // 遍历 num1 ~ num120
        for (int i = 1; i <= 120; i++) {
            String fieldName = "num" + i;
            try {
                TextEdit textField = getControl(fieldName);
                if (textField == null || textField.getDisplayName() == null) {
                    continue;
                }
                String localeValue = textField.getDisplayName().getLocaleValue();
                if (columnCaption.equals(localeValue)) {
                    return fieldName;
                }
            } catch (Exception ex) {
                logger.error("rccp_detarpt Failed to resolve deta field by caption: " + columnCaption, ex);
            }
        }
        return null;
    }

    /**
     * Returns the input only for these three names and null for anything else, so it acts as a
     * whitelist for order-load fields.
     */
    private String resolveOrlFieldByName(String changeFiled) {
        if ("orloadplanstartdate".equals(changeFiled)) {
            return "orloadplanstartdate";
        }
        if ("orloadplanenddate".equals(changeFiled)) {
            return "orloadplanenddate";
        }
        if ("orloadoriginorderqty".equals(changeFiled)) {
            return "orloadoriginorderqty";
        }
        return null;
    }

    /**
     * 从 changevalue 的"旧->新"复合串中提取新值字符串。没有分隔符时原样返回。
     */
    private String extractNewValue(String changeValue) {
        // Null gives "".
        if (changeValue == null) {
            return "";
        }
        // 分隔符优先取 →，其次 ->，按第一个出现的位置切
        int arrowIdx = changeValue.indexOf("→");
        int arrowLen = 1;
        if (arrowIdx < 0) {
            arrowIdx = changeValue.indexOf("->");
            arrowLen = 2;
        }
        if (arrowIdx < 0) {
            // 无分隔符：原样作新值
            return changeValue;
        }
        return changeValue.substring(arrowIdx + arrowLen).trim();
    }

    private static String strVal(Object value) {
        // Null gives "", otherwise toString.
        return value == null ? "" : value.toString();
    }

    /**
     * 按主键字段在目标分录当前页中查找匹配行，并按页码与每页行数换算为绝对行号。
     * 多个主键字段与主键值均以 "+" 连接，数量不一致或未命中时返回 null。
     *
     * @param entryKey      目标分录 Key
     * @param sourcePkField 主键字段（多个以 + 连接）
     * @param sourcePkValue 主键值（多个以 + 连接）
     * @return 命中的绝对行号，未命中返回 null
     */
    private Integer findAbsoluteRowByPk(String entryKey, String sourcePkField, String sourcePkValue) {
        // Any empty argument gives null.
        if (StringUtils.isEmpty(entryKey) || StringUtils.isEmpty(sourcePkField) || StringUtils.isEmpty(sourcePkValue)) {
            return null;
        }
        // Entries other than the detail and order-load grids read the orc pagination fields.
        String pageIndexKey = "pageindexorc";
        String pageSizeKey = "pagesizeorc";
        if ("resentryentitydetail".equals(entryKey)) {
            pageIndexKey = "pageindexdeta";
            pageSizeKey = "pagesizedeta";
        } else if ("orderloadentryentity".equals(entryKey)) {
            pageIndexKey = "pageindexorl";
            pageSizeKey = "pagesizeorl";
        }
        // The defaults are page 1 and size 20. The page index is used only when the model value is
        // an Integer, while the size is parsed from its string and falls back to 20.
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexVal = getModel().getValue(pageIndexKey);
        Object pageSizeVal = getModel().getValue(pageSizeKey);
        if (pageIndexVal instanceof Integer) {
            pageIndex = (Integer) pageIndexVal;
        }
        if (pageSizeVal != null) {
            try {
                pageSize = Integer.parseInt(pageSizeVal.toString());
            } catch (Exception e) {
                pageSize = 20;
            }
        }
        int rowCount = getModel().getEntryRowCount(entryKey);
        String[] pkFields = sourcePkField.split("\\+");
        // Values are split with limit -1 so an empty trailing key part still counts; fields are
        // split without it, so trailing empty field names are dropped.
        String[] pkValues = sourcePkValue.split("\\+", -1);
        for (int i = 0; i < rowCount; i++) {
            // With one key field, the whole sourcePkValue is compared as is. Example: a match on
            // row 4 of page 3 with size 20 returns 44.
            if (pkFields.length == 1) {
                Object pkVal = getModel().getValue(sourcePkField, i);
                String pkStr = pkVal == null ? "" : pkVal.toString();
                if (sourcePkValue.equals(pkStr)) {
                    return (pageIndex - 1) * pageSize + i;
                }
            } else if (pkFields.length == pkValues.length) {
                boolean matched = true;
                for (int j = 0; j < pkFields.length; j++) {
                    String fieldKey = pkFields[j] == null ? "" : pkFields[j].trim();
                    Object pkVal = getModel().getValue(fieldKey, i);
                    String pkStr = pkVal == null ? "" : pkVal.toString();
                    if (!pkValues[j].equals(pkStr)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    return (pageIndex - 1) * pageSize + i;
                }
            }
        }
        return null;
    }

}
