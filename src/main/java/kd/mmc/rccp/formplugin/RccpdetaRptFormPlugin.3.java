/*
 * Tracks user edits to two report grids, the order-load grid (orderloadentryentity) and the
 * resource detail grid (resentryentitydetail), so the edits survive paging and can be reviewed.
 * Each edit is keyed by an absolute row number, computed from the page index and page size, and
 * stored in the page cache as JSON strings: the rows that were edited, the current value, the
 * first original value and the cells to paint yellow. Each edit is also mirrored as a row in the
 * change record grid (changeentity), and that row is deleted again when the value returns to its
 * original. For the order-load grid, markOrlEditedCell fills the cache, then calls
 * recordOrlChangeEntry, then marks the yellow cell and repaints. Edits to the plan start and end
 * dates are first checked by validateAndAdjustOrlDate.
 */
package kd.mmc.rccp.formplugin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Report form plugin that also listens for search-enter and tree-node clicks; all edit state it
 * keeps lives in the page cache under the orl_ and deta_ key prefixes.
 */
public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * Used only to log failures that the methods below swallow, so a failed edit leaves a log
     * entry but never an error for the user.
     */
    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    /** 取字段控件的显示名称 */
    private String getDetaFieldCaption(String fieldName) {
        // Returns null instead of throwing when the control is missing, is not a TextEdit (the
        // cast fails and is caught), or has no display name.
        try {
            kd.bos.form.field.TextEdit textField = (kd.bos.form.field.TextEdit) this.getControl(fieldName);
            if (textField != null && textField.getDisplayName() != null) {
                return textField.getDisplayName().getLocaleValue();
            }
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }

    /** 将 key 加入 deta_caplist 缓存列表 */
    private void addDetaCapList(String cacheKeySuffix) {
        String listStr = this.getPageCache().get("deta_caplist");
        // LinkedHashSet keeps list order and drops duplicates, so adding a key that is already
        // listed leaves the list unchanged.
        java.util.Set<String> set = new java.util.LinkedHashSet<>();
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(listStr)) {
            try {
                com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSONArray.parseArray(listStr);
                for (int i = 0; i < arr.size(); i++) {
                    set.add(arr.getString(i));
                }
            } catch (Exception ignored) {}
        }
        // If the cached JSON cannot be parsed, the set stays empty and the list is rebuilt holding
        // only this key.
        set.add(cacheKeySuffix);
        this.getPageCache().put("deta_caplist", com.alibaba.fastjson.JSONArray.toJSONString(new java.util.ArrayList<>(set)));
    }

    /** 从 deta_caplist 缓存列表中移除 key */
    private void removeDetaCapList(String cacheKeySuffix) {
        String listStr = this.getPageCache().get("deta_caplist");
        // Nothing is cached, so there is nothing to remove.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(listStr)) return;
        try {
            com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSONArray.parseArray(listStr);
            com.alibaba.fastjson.JSONArray newArr = new com.alibaba.fastjson.JSONArray();
            for (int i = 0; i < arr.size(); i++) {
                if (!cacheKeySuffix.equals(arr.getString(i))) {
                    newArr.add(arr.getString(i));
                }
            }
            // The key is removed outright rather than storing an empty array, which keeps the
            // isEmpty checks elsewhere meaningful.
            if (newArr.isEmpty()) {
                this.getPageCache().remove("deta_caplist");
            } else {
                this.getPageCache().put("deta_caplist", newArr.toJSONString());
            }
        } catch (Exception ignored) {}
    }

    /** 判断字段是否为可编辑字段 */
    private boolean isOrlEditableField(String fieldName) {
        // Only these three order-load columns count as editable; every other field name returns
        // false.
        return "orloadoriginorderqty".equals(fieldName)
                || "orloadplanstartdate".equals(fieldName)
                || "orloadplanenddate".equals(fieldName);
    }

    /** 校验日期约束 + 周末调整 */
    private boolean validateAndAdjustOrlDate(String fieldName, int rowIndex, Object oldValue) {
        // Returns false only when the start/end rule fails and the edit is reverted. A thrown
        // exception is logged and still returns true, and so does a row where either date is
        // missing or cannot be parsed.
        try {
            java.util.Date startDate = null;
            java.util.Date endDate = null;

            // When this runs, the model already holds the new value, so both branches read the
            // same two cells; the branch only decides which read counts as the new value.
            if ("orloadplanstartdate".equals(fieldName)) {
                Object newVal = this.getModel().getValue("orloadplanstartdate", rowIndex);
                startDate = toDate(newVal);
                Object endVal = this.getModel().getValue("orloadplanenddate", rowIndex);
                endDate = toDate(endVal);
            } else { // orloadplanenddate
                Object startVal = this.getModel().getValue("orloadplanstartdate", rowIndex);
                startDate = toDate(startVal);
                Object newVal = this.getModel().getValue("orloadplanenddate", rowIndex);
                endDate = toDate(newVal);
            }

            // 校验：计划开工日期不能大于等于计划完工日期
            if (startDate != null && endDate != null && !startDate.before(endDate)) {
                // 丢弃非法编辑
                getPageCache().put("orl_date_validating", "1");
                // The orl_date_validating flag put just above exists only while the revert runs;
                // the finally block removes it even if setValue or the repaint throws.
                try {
                    // Puts oldValue back into the edited cell. Because before() is strict, equal
                    // start and end dates are rejected too, and a start equal to the end is
                    // reverted just like a start after it.
                    this.getModel().setValue(fieldName, oldValue, rowIndex);
                    this.getView().updateView("orderloadentryentity");
                    applyOrlEditedStyles();
                } finally {
                    getPageCache().remove("orl_date_validating");
                }
                this.getView().showTipNotification(
                        ResManager.loadKDString("计划订单的计划开工日期不能大于等于计划完工日期", "RccpdetaRptPlugin_ValidOrlDate01",
                                "mmc-rccp-formplugin", new Object[0]));
                return false;
            }

            // 周末调整：计划完工日期为周末时自动调整到下周一
            if ("orloadplanenddate".equals(fieldName) && endDate != null) {
                // Only the end date is shifted. Saturday plus two days and Sunday plus one day
                // both land on Monday. Moving the end later cannot break the start-before-end rule
                // that was just checked.
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                if (dow == Calendar.SATURDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, 2);
                    this.getModel().setValue("orloadplanenddate", cal.getTime(), rowIndex);
                } else if (dow == Calendar.SUNDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    this.getModel().setValue("orloadplanenddate", cal.getTime(), rowIndex);
                }
            }
        } catch (Exception ex) {
            // The error is logged and the method falls through to return true, so the caller
            // treats the edit as accepted.
            logger.error("rccp_detarpt validateAndAdjustOrlDate error, field=" + fieldName, ex);
        }
        return true;
    }

    /** 将任意日期值转为 Date */
    private java.util.Date toDate(Object val) {
        // A Long is taken as epoch milliseconds. Any type other than Date, Long or String gives
        // null.
        if (val instanceof java.util.Date) return (java.util.Date) val;
        if (val instanceof Long) return new java.util.Date((Long) val);
        if (val instanceof String) {
            String str = ((String) val).trim();
            if (!str.isEmpty()) {
                // The patterns are tried from longest to shortest. SimpleDateFormat.parse accepts
                // text left over after a match, so trying yyyy-MM-dd first would silently drop the
                // time from a date-time string. A compact eight-digit string fails both dashed
                // patterns and is caught by yyyyMMdd.
                for (String pattern : Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd")) {
                    try {
                        return new SimpleDateFormat(pattern).parse(str);
                    } catch (Exception ignore) {}
                }
            }
        }
        return null;
    }

    /**
     * Records one accepted order-load edit. The order matters: the absolute row must be known
     * before any cache key is built, and the change entry and yellow cell must be stored before
     * applyOrlEditedStyles repaints from them.
     */
    private void markOrlEditedCell(String fieldName, int rowIndex, Object oldValue) {
        // 1. 获取分页信息
        int pageIndex = 1, pageSize = 20;
        // The page index is used only when it is an Integer; otherwise it stays at 1. The page
        // size is parsed from any value's text and falls back to 20 when parsing fails.
        Object pageIndexVal = this.getModel().getValue("pageindexorl");
        Object pageSizeVal = this.getModel().getValue("pagesizeorl");
        if (pageIndexVal instanceof Integer) pageIndex = (Integer) pageIndexVal;
        if (pageSizeVal != null) try { pageSize = Integer.parseInt(pageSizeVal.toString()); } catch (Exception ignored) { pageSize = 20; }
        // Example: page 3, size 20, visible row 4 gives (3-1)*20+4 = 44. This number identifies
        // the cell on every page, which is why it is used instead of rowIndex.
        int absoluteRow = (pageIndex - 1) * pageSize + rowIndex;

        // 2. 将绝对行号存入 pageCache（确保分页切换后不丢失）
        String cacheKey = "orl_edited_" + fieldName;
        // Each column has its own JSON list of absolute rows (orl_edited_<field>); the HashSet
        // ignores a row that is already listed.
        String existingCache = this.getPageCache().get(cacheKey);
        java.util.Set<Integer> editedRows = new java.util.HashSet<>(16);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(existingCache)) {
            try {
                com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    editedRows.add(arr.getIntValue(i));
                }
            } catch (Exception ignored) {
                // A corrupt cached list is dropped and the list restarts with only this row.
                editedRows = new java.util.HashSet<>(16);
            }
        }
        editedRows.add(absoluteRow);
        this.getPageCache().put(cacheKey, com.alibaba.fastjson.JSONArray.toJSONString(new java.util.ArrayList<>(editedRows)));

        // 3. 存储当前值到 pageCache
        Object newValue = this.getModel().getValue(fieldName, rowIndex);
        // The latest value is overwritten on every edit. Dates are stored as yyyy-MM-dd, so any
        // time of day is lost.
        String valueCacheKey = "orl_value_" + absoluteRow + "_" + fieldName;
        String valueStr;
        if (newValue instanceof Date) {
            valueStr = new SimpleDateFormat("yyyy-MM-dd").format((Date) newValue);
        } else {
            valueStr = newValue == null ? "" : newValue.toString();
        }
        this.getPageCache().put(valueCacheKey, valueStr);

        // 4. 存储原始值到 pageCache（仅首次存储）
        String originKey = "orl_origin_" + absoluteRow + "_" + fieldName;
        // The original value is written only on the first edit of a cell, so after edits A→B→C the
        // cache still holds A, the value a later revert is checked against.
        if (this.getPageCache().get(originKey) == null) {
            String originStr;
            if (oldValue instanceof Date) {
                originStr = new SimpleDateFormat("yyyy-MM-dd").format((Date) oldValue);
            } else {
                originStr = oldValue == null ? "" : oldValue.toString();
            }
            this.getPageCache().put(originKey, originStr);
        }

        // 5. 记录到变更记录表 + pageCache 中间缓存
        recordOrlChangeEntry(fieldName, rowIndex, absoluteRow, oldValue, newValue);

        // 6. 标记黄色单元格
        addOrlYellowCell(fieldName, absoluteRow);

        // 7. 重新应用样式
        applyOrlEditedStyles();
    }

    /** 标记一个 orderloadentryentity 列为黄色单元格（用于查询/分页后重建） */
    private void addOrlYellowCell(String fieldName, int absoluteRow) {
        // Cells are stored as "field:absoluteRow" strings, for example "orloadplanenddate:44", in
        // one list shared by all order-load columns and kept in insertion order without
        // duplicates.
        String orl_yellow_cells = "orl_yellow_cells";
        String existing = this.getPageCache().get(orl_yellow_cells);
        java.util.Set<String> cells = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(existing)) {
            try {
                com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSONArray.parseArray(existing);
                for (int i = 0; i < arr.size(); i++) {
                    cells.add(arr.getString(i));
                }
            } catch (Exception ignored) {}
        }
        cells.add(fieldName + ":" + absoluteRow);
        this.getPageCache().put(orl_yellow_cells, com.alibaba.fastjson.JSONArray.toJSONString(new java.util.ArrayList<>(cells)));
    }

    /** 记录订单装入编辑变更到变更记录表 + pageCache 中间缓存
     * <p>当新值恢复为原始值时删除已存在的变更行</p>
     */
    private void recordOrlChangeEntry(String fieldName, int rowIndex, int absoluteRow,
                                       Object oldValue, Object newValue) {
        // Called by markOrlEditedCell after the cache has been updated. It either updates the
        // existing change row for this cell, deletes it when the value is back at its original, or
        // appends a new row.
        try {
            Object billNoObj = this.getModel().getValue("orloadbillno", rowIndex);
            String billNo = billNoObj == null ? "" : billNoObj.toString();
            Object proNumberObj = this.getModel().getValue("pronumber", rowIndex);
            String proNumber = proNumberObj == null ? "" : proNumberObj.toString();
            // 记录变更行的业务主键 ID
            Object proIdObj = this.getModel().getValue("productid", rowIndex);
            // The product id is stored on the change row as mainobjid, in both the update branch
            // and the insert branch.
            String mainObjId = proIdObj == null ? "" : proIdObj.toString();

            String oldStr = formatChangeValue(fieldName, oldValue);
            String newStr = formatChangeValue(fieldName, newValue);
            // The value is shown as "old->new"; the insert branch uses this text directly, while
            // the update branch rebuilds it from the stored original.
            String changeValue = oldStr + "->" + newStr;

            // Any field other than the two plan dates is labelled as order quantity.
            String changeFiled;
            if ("orloadplanstartdate".equals(fieldName)) {
                changeFiled = ResManager.loadKDString("计划开工日期", "RccpdetaRptPlugin_20", "mmc-rccp-formplugin", new Object[0]);
            } else if ("orloadplanenddate".equals(fieldName)) {
                changeFiled = ResManager.loadKDString("计划完工日期", "RccpdetaRptPlugin_21", "mmc-rccp-formplugin", new Object[0]);
            } else {
                changeFiled = ResManager.loadKDString("订单数量", "RccpdetaRptPlugin_06", "mmc-rccp-formplugin", new Object[0]);
            }

            // 写入 pageCache，传入 pkField + pkValue
            String sourcePkField = "orloadbillno+pronumber";
            // The source key joins bill number and product number with "+"; for example "B1" and
            // "P9" give "B1+P9".
            String sourcePkValue = billNo + "+" + proNumber;
            // The cache copy is upserted before the grid is touched, so it holds the new values
            // even on the path where the grid row is later deleted.
            upsertChangeEntryToCache(
                    billNo, "B", changeFiled, changeValue, "A", "",
                    "orderloadentryentity", fieldName, absoluteRow, "orl",
                    formatChangeValue(fieldName, oldValue), sourcePkField, sourcePkValue,
                    newStr, mainObjId);

            // 刷新变更记录单据体
            int existModelRow = findChangeEntryModelRow("orderloadentryentity", fieldName, absoluteRow);
            // This beginInit is paired with endInit on both ways out: the early-return revert path
            // and the normal end of the try block.
            this.getModel().beginInit();
            if (existModelRow >= 0) {
                // 取已记录的原始值以便比较
                Object cachedOld = safeGetModelValue("sourceoldvalue", existModelRow);
                String cachedOldStr = cachedOld == null ? "" : cachedOld.toString();
                // The stored sourceoldvalue is used instead of oldValue, so a chain of edits A→B→C
                // is shown as A->C.
                this.getModel().setValue("changevalue", cachedOldStr + "->" + newStr, existModelRow);
                this.getModel().setValue("changetime", new java.util.Date(), existModelRow);
                safeSetModelValue("sourcenewvalue", newStr, existModelRow);
                safeSetModelValue("mainobjid", mainObjId, existModelRow);

                // 新旧值相等则删除该行 + 清理 pageCache 中间缓存
                boolean backToOrigin = false;
                try {
                    // Values are compared as numbers when both parse, so "10" and "10.00" match,
                    // and an empty string counts as zero. Dates and other non-numeric text fall
                    // back to exact string equality.
                    java.math.BigDecimal bdNew = newStr.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(newStr);
                    java.math.BigDecimal bdOld = cachedOldStr.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(cachedOldStr);
                    backToOrigin = bdNew.compareTo(bdOld) == 0;
                } catch (NumberFormatException ignore) {
                    backToOrigin = newStr.equals(cachedOldStr);
                }
                if (backToOrigin) {
                    // When the value is back at its original, the change row is removed and every
                    // cache entry for the cell is cleared, so the cell no longer counts as edited.
                    this.getModel().deleteEntryRow("changeentity", existModelRow);
                    this.getModel().endInit();
                    lockChangeEntryFields();
                    this.getView().updateView("changeentity");
                    // 清理对应 pageCache 中间缓存：当前值、原始值与已编辑行
                    this.getPageCache().remove("orl_value_" + absoluteRow + "_" + fieldName);
                    this.getPageCache().remove("orl_origin_" + absoluteRow + "_" + fieldName);
                    String editedCacheKey = "orl_edited_" + fieldName;
                    // The row is removed from the column's edited list, for example [3,44,7]
                    // becomes [3,7]; if the list ends up empty, the key itself is removed.
                    String existingEdited = this.getPageCache().get(editedCacheKey);
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(existingEdited)) {
                        try {
                            com.alibaba.fastjson.JSONArray eArr = com.alibaba.fastjson.JSONArray.parseArray(existingEdited);
                            com.alibaba.fastjson.JSONArray eNew = new com.alibaba.fastjson.JSONArray();
                            for (int k = 0; k < eArr.size(); k++) {
                                if (eArr.getIntValue(k) != absoluteRow) {
                                    eNew.add(eArr.getIntValue(k));
                                }
                            }
                            if (eNew.isEmpty()) {
                                this.getPageCache().remove(editedCacheKey);
                            } else {
                                this.getPageCache().put(editedCacheKey, eNew.toJSONString());
                            }
                        } catch (Exception ignored) {}
                    }
                    // 清理 changeData 单据体对应行
                    removeChangeDataCacheRow("orderloadentryentity", fieldName, absoluteRow);
                    // 重新应用涂色
                    applyOrlEditedStyles();
                    updateAdjustNodeCount();
                    // This return skips the shared endInit below, since endInit already ran before
                    // the revert cleanup.
                    return;
                }
            } else {
                // 如果仅有默认空行，插入前先清理
                int rowCount = this.getModel().getEntryRowCount("changeentity");
                // A single row with an empty value and time is treated as the grid's placeholder
                // and removed, so the first real change takes row 0.
                if (rowCount == 1) {
                    Object existVal = this.getModel().getValue("changevalue", 0);
                    Object existTime = this.getModel().getValue("changetime", 0);
                    if ((existVal == null || existVal.toString().isEmpty())
                            && (existTime == null || existTime.toString().isEmpty())) {
                        this.getModel().deleteEntryRow("changeentity", 0);
                    }
                }
                // The row count is read again after any placeholder was deleted, so the new row is
                // always appended at the end.
                int newRowIdx = this.getModel().getEntryRowCount("changeentity");
                this.getModel().insertEntryRow("changeentity", newRowIdx);
                this.getModel().setValue("changetime", new java.util.Date(), newRowIdx);
                this.getModel().setValue("changetype", "B", newRowIdx);
                this.getModel().setValue("changeobject", billNo, newRowIdx);
                this.getModel().setValue("changefiled", changeFiled, newRowIdx);
                this.getModel().setValue("changevalue", changeValue, newRowIdx);
                this.getModel().setValue("changestat", "A", newRowIdx);
                // Order-load changes leave changedate empty; the resource grid writes its column
                // caption there instead.
                this.getModel().setValue("changedate", "", newRowIdx);
                // 设置扩展字段
                setChangeSourceFields(newRowIdx, "orderloadentryentity", fieldName,
                        absoluteRow, "orl", formatChangeValue(fieldName, oldValue),
                        newStr, sourcePkField, sourcePkValue);
                // 设置变更源单据产品 ID
                safeSetModelValue("mainobjid", mainObjId, newRowIdx);
            }
            this.getModel().endInit();
            lockChangeEntryFields();
            this.getView().updateView("changeentity");

        } catch (Exception ex) {
            // Any failure is logged, and the change grid may then be left part-way updated.
            logger.error("rccp_detarpt Failed to record orderload change entry, field=" + fieldName, ex);
        }
    }

    /**
     * Same update, revert or insert flow as recordOrlChangeEntry, applied to the resource detail
     * grid. Here the change type is "A", the object is the resource number, the label is capacity
     * and the column caption identifies the cell.
     */
    private void recordDetaChangeEntry(String fieldName, int rowIndex, int absoluteRow,
                                       Object oldValue, Object newValue) {
        try {
            Object resNoObj = this.getModel().getValue("resnumberdetail", rowIndex);
            String resNo = resNoObj == null ? "" : resNoObj.toString();
            Object staQuotaObj = this.getModel().getValue("staquota", rowIndex);
            String staQuota = staQuotaObj == null ? "" : staQuotaObj.toString();
            // 记录变更行的业务主键 ID
            Object resIdObj = this.getModel().getValue("resourceid", rowIndex);
            String mainObjId = resIdObj == null ? "" : resIdObj.toString();

            // The display text uses plain toString, while sourceoldvalue still goes through
            // formatChangeValue, so the two can differ for values such as dates.
            String oldStr = oldValue == null ? "" : oldValue.toString();
            String newStr = newValue == null ? "" : newValue.toString();
            String changeValue = oldStr + "->" + newStr;

            // 从列控件动态获取标题
            String columnCaption = fieldName;
            // The caption comes from the column control's display name; fieldName is kept when the
            // control is missing or is not a TextEdit.
            try {
                kd.bos.form.field.TextEdit textField = (kd.bos.form.field.TextEdit) this.getControl(fieldName);
                if (textField != null && textField.getDisplayName() != null) {
                    columnCaption = textField.getDisplayName().getLocaleValue();
                }
            } catch (Exception ex) {
                columnCaption = fieldName;
            }

            // 写入 pageCache，传入 pkField + pkValue
            String sourcePkField = "resnumberdetail+staquota";
            String sourcePkValue = resNo + "+" + staQuota;
            String changeFiledLabel = ResManager.loadKDString("产能(h)", "RccpdetaRptPlugin_07", "mmc-rccp-formplugin", new Object[0]);
            upsertChangeEntryToCache(
                    resNo, "A", changeFiledLabel,
                    changeValue, "A", columnCaption,
                    "resentryentitydetail", columnCaption, absoluteRow, "deta",
                    formatChangeValue(fieldName, oldValue), sourcePkField, sourcePkValue,
                    newStr, mainObjId);

            // 刷新变更记录单据体
            int existModelRow = findChangeEntryModelRow("resentryentitydetail", columnCaption, absoluteRow);
            // As in the order-load method, endInit runs on both the revert return path and the
            // normal path.
            this.getModel().beginInit();
            if (existModelRow >= 0) {
                // 取已记录的原始值以便比较
                Object cachedOld = safeGetModelValue("sourceoldvalue", existModelRow);
                String cachedOldStr = cachedOld == null ? "" : cachedOld.toString();
                this.getModel().setValue("changevalue", cachedOldStr + "->" + newStr, existModelRow);
                this.getModel().setValue("changetime", new java.util.Date(), existModelRow);
                safeSetModelValue("sourcenewvalue", newStr, existModelRow);
                safeSetModelValue("mainobjid", mainObjId, existModelRow);

                // 新旧值相等则删除该行 + 清理 pageCache 中间缓存
                boolean backToOrigin = false;
                try {
                    java.math.BigDecimal bdNew = newStr.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(newStr);
                    java.math.BigDecimal bdOld = cachedOldStr.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(cachedOldStr);
                    // Same numeric-then-text comparison as the order-load method, with empty text
                    // counted as zero.
                    backToOrigin = bdNew.compareTo(bdOld) == 0;
                } catch (NumberFormatException ignore) {
                    backToOrigin = newStr.equals(cachedOldStr);
                }
                if (backToOrigin) {
                    this.getModel().deleteEntryRow("changeentity", existModelRow);
                    this.getModel().endInit();
                    lockChangeEntryFields();
                    this.getView().updateView("changeentity");
                    // 清理对应 pageCache 中间缓存
                    this.getPageCache().remove("deta_value_" + absoluteRow + "_" + fieldName);
                    this.getPageCache().remove("deta_origin_" + absoluteRow + "_" + fieldName);
                    String editedCacheKey = "deta_edited_" + fieldName;
                    String existingEdited = this.getPageCache().get(editedCacheKey);
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(existingEdited)) {
                        try {
                            com.alibaba.fastjson.JSONArray eArr = com.alibaba.fastjson.JSONArray.parseArray(existingEdited);
                            com.alibaba.fastjson.JSONArray eNew = new com.alibaba.fastjson.JSONArray();
                            for (int k = 0; k < eArr.size(); k++) {
                                if (eArr.getIntValue(k) != absoluteRow) {
                                    eNew.add(eArr.getIntValue(k));
                                }
                            }
                            if (eNew.isEmpty()) {
                                this.getPageCache().remove(editedCacheKey);
                            } else {
                                this.getPageCache().put(editedCacheKey, eNew.toJSONString());
                            }
                        } catch (Exception ignored) {}
                    }
                    // 清理 changeData 单据体对应行
                    removeChangeDataCacheRow("resentryentitydetail", columnCaption, absoluteRow);
                    // 重新应用涂色
                    applyDetaEditedStyles();
                    updateAdjustNodeCount();
                    return;
                }
            } else {
                // 如果仅有默认空行，插入前先清理
                int rowCount = this.getModel().getEntryRowCount("changeentity");
                // The empty placeholder row is removed here for the same reason as in the
                // order-load method.
                if (rowCount == 1) {
                    Object existVal = this.getModel().getValue("changevalue", 0);
                    Object existTime = this.getModel().getValue("changetime", 0);
                    if ((existVal == null || existVal.toString().isEmpty())
                            && (existTime == null || existTime.toString().isEmpty())) {
                        this.getModel().deleteEntryRow("changeentity", 0);
                    }
                }
                int newRowIdx = this.getModel().getEntryRowCount("changeentity");
                this.getModel().insertEntryRow("changeentity", newRowIdx);
                this.getModel().setValue("changetime", new java.util.Date(), newRowIdx);
                this.getModel().setValue("changetype", "A", newRowIdx);
                this.getModel().setValue("changeobject", resNo, newRowIdx);
                this.getModel().setValue("changefiled", changeFiledLabel, newRowIdx);
                this.getModel().setValue("changevalue", changeValue, newRowIdx);
                this.getModel().setValue("changestat", "A", newRowIdx);
                // changedate carries the column caption, which tells apart the change rows for
                // different columns of the same resource.
                this.getModel().setValue("changedate", columnCaption, newRowIdx);
                // 设置扩展字段
                setChangeSourceFields(newRowIdx, "resentryentitydetail", columnCaption,
                        absoluteRow, "deta", formatChangeValue(fieldName, oldValue),
                        newStr, sourcePkField, sourcePkValue);
                // 设置变更源单据资源 ID
                safeSetModelValue("mainobjid", mainObjId, newRowIdx);
            }
            this.getModel().endInit();
            lockChangeEntryFields();
            this.getView().updateView("changeentity");

        } catch (Exception ex) {
            // Failures are logged without the field name, unlike the order-load method.
            logger.error("rccp_detarpt Failed to record resentryentitydetail change entry", ex);
        }
    }

}
