/*
 * Keeps manual cell edits on two paged report entries, resentryentitydetail and
 * orderloadentryentity, across page changes by holding them in the page cache. For each column it
 * keeps a JSON list of edited absolute rows and one cached string per cell. The restore methods
 * write these values into the model rows of the page being shown. The style methods then colour
 * the same cells green or yellow, skipping cells whose change rows all have status B. The detail
 * styles also add red font to F-row values over 100 and re-lock non-A rows, while clearAllEdits
 * drops all this state and deleteDraftRecord removes the cached draft.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * All edit state of this plugin lives in the page cache under string keys rather than in fields.
 */
public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener,
        TreeNodeClickListener {

    /**
     * Every message logged here starts with rccp_detarpt.
     */
    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    /**
     * Replays cached manual edits of the detail entry into the model for one page.
     * currentPageIndex is 1-based: page 3 of size 20 covers absolute rows 40..59, so cached row 45
     * lands on model row 5, and rows outside that window wait for their own page.
     */
    public void restoreDetaEditedValues(int currentPageIndex, int currentPageSize) {
        // Compute the absolute row range for the current page
        int pageStart = (currentPageIndex - 1) * currentPageSize;
        int pageEnd = pageStart + currentPageSize;

        // Read the caplist from cache
        String capListStr = getPageCache().get("deta_caplist");
        // With no caption list, no column was ever edited, so nothing is restored.
        if (StringUtils.isEmpty(capListStr)) {
            return;
        }

        // Parse caplist JSON array
        List<String> capSuffixList;
        try {
            // deta_caplist is a JSON array of cache-key suffixes, one per edited column. A
            // malformed list ends the whole restore without logging.
            JSONArray capArr = JSONArray.parseArray(capListStr);
            capSuffixList = new ArrayList<>(capArr.size());
            for (int i = 0; i < capArr.size(); i++) {
                capSuffixList.add(capArr.getString(i));
            }
        } catch (Exception ex) {
            return;
        }

        // Iterate every column and restore the manually edited values for the current page
        for (String cacheKeySuffix : capSuffixList) {
            // deta_edited_<suffix> holds a JSON array of absolute row numbers edited in that
            // column. A missing or empty list skips the column.
            String cacheKey = "deta_edited_" + cacheKeySuffix;
            String existingCache = getPageCache().get(cacheKey);
            if (StringUtils.isEmpty(existingCache)) {
                continue;
            }

            // Resolve the actual field ID from the cap name
            String actualField = null;
            // Only suffixes starting with cap_ are mapped, and the remainder goes to the caption
            // lookup unchanged. Any other suffix, or a caption with no matching field, leaves
            // actualField null and the column is skipped.
            if (cacheKeySuffix.startsWith("cap_")) {
                String cap = cacheKeySuffix.substring("cap_".length());
                actualField = resolveDetaFieldByCaption(cap);
            }
            if (actualField == null) {
                continue;
            }

            // Write the manually edited cell values back from cache into the model
            try {
                JSONArray arr = JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    int absoluteRow = arr.getIntValue(i);
                    // Only restore cells on the current page
                    if (absoluteRow < pageStart || absoluteRow >= pageEnd) {
                        continue;
                    }
                    int relativeRow = absoluteRow - pageStart;

                    // Each cell is cached separately under deta_value_<absoluteRow>_<suffix>. A
                    // missing key (null) skips the cell, while an empty string is written back as
                    // null.
                    String valueCacheKey = "deta_value_" + absoluteRow + "_" + cacheKeySuffix;
                    String cachedValue = getPageCache().get(valueCacheKey);
                    if (cachedValue == null) {
                        continue;
                    }

                    // Try to parse as a number; otherwise store as a string
                    Object valueToSet;
                    // Worked cases: "" becomes null, "12.50" becomes BigDecimal 12.50, and "abc"
                    // fails BigDecimal parsing and is set as the string itself.
                    if (cachedValue.isEmpty()) {
                        valueToSet = null;
                    } else {
                        try {
                            valueToSet = new BigDecimal(cachedValue);
                        } catch (NumberFormatException nfe) {
                            valueToSet = cachedValue;
                        }
                    }

                    // On the last page the model may hold fewer rows than pageSize, so a relative
                    // row beyond the loaded rows is skipped instead of written.
                    int entryRowCount = getModel().getEntryRowCount("resentryentitydetail");
                    if (relativeRow < entryRowCount) {
                        getModel().setValue(actualField, valueToSet, relativeRow);
                    }
                }
            } catch (Exception ex) {
                // A malformed row list abandons only this column; the loop goes on with the next
                // suffix.
                logger.error("rccp_detarpt Failed to restore resentryentitydetail manually edited values", ex);
            }
        }
    }

    /**
     * Rebuilds every cell style of the detail grid for the current page, then re-locks non-A rows
     * and refreshes the entry. The page comes from the model fields pageindexdeta and
     * pagesizedeta, not from parameters.
     */
    public void applyDetaEditedStyles() {
        AbstractGrid grid = (AbstractGrid) getView().getControl("resentryentitydetail");
        // Without the grid control nothing is styled, and row locking and the refresh are skipped
        // too.
        if (grid == null) {
            return;
        }

        // Compute the absolute row range for the current page
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexVal = getModel().getValue("pageindexdeta");
        Object pageSizeVal = getModel().getValue("pagesizedeta");
        // pageindexdeta is used only when it is already an Integer; any other type leaves page 1.
        // pagesizedeta goes through toString, so "50" gives 50 and a non-numeric value falls back
        // to 20.
        if (pageIndexVal instanceof Integer) {
            pageIndex = (Integer) pageIndexVal;
        }
        if (pageSizeVal != null) {
            try {
                pageSize = Integer.parseInt(pageSizeVal.toString());
            } catch (Exception ex) {
                pageSize = 20;
            }
        }
        // Example: page 2 with size 50 gives absolute rows 50..99.
        int pageStart = (pageIndex - 1) * pageSize;
        int pageEnd = pageStart + pageSize;

        // Read the yellow-cell list
        Set<String> yellowCells = new HashSet<>();
        // deta_yellow_cells entries are "<suffix>:<absoluteRow>", keyed on cache suffix and
        // absolute row, unlike the red-font map, which uses field key and relative row. An
        // unparsable list is ignored and every edited cell turns green.
        String yellowStr = getPageCache().get("deta_yellow_cells");
        if (StringUtils.isNotEmpty(yellowStr)) {
            try {
                JSONArray ya = JSONArray.parseArray(yellowStr);
                for (int i = 0; i < ya.size(); i++) {
                    yellowCells.add(ya.getString(i));
                }
            } catch (Exception ignore) {
            }
        }

        ArrayList<CellStyle> csList = new ArrayList<>(120);
        // Pre-load red-font cell styles
        Map<String, CellStyle> redFontMap = buildDetaRedFontStyles();

        // A missing caption list means no edit backgrounds, but red font, row locks and the
        // refresh below still run.
        String capListStr = getPageCache().get("deta_caplist");
        if (StringUtils.isNotEmpty(capListStr)) {
            try {
                JSONArray capArr = JSONArray.parseArray(capListStr);
                for (int ci = 0; ci < capArr.size(); ci++) {
                    String cacheKeySuffix = capArr.getString(ci);
                    String cacheKey = "deta_edited_" + cacheKeySuffix;
                    String existingCache = getPageCache().get(cacheKey);
                    if (StringUtils.isEmpty(existingCache)) {
                        continue;
                    }
                    String actualField = null;
                    if (cacheKeySuffix.startsWith("cap_")) {
                        // Underscores in the caption part become spaces for the first lookup; if
                        // that finds no field, the raw caption is tried. For cap_A_B, "A B" is
                        // tried first, then "A_B".
                        String cap = cacheKeySuffix.substring("cap_".length()).replaceAll("_", " ");
                        actualField = resolveDetaFieldByCaption(cap);
                        if (actualField == null) {
                            actualField = resolveDetaFieldByCaption(cacheKeySuffix.substring("cap_".length()));
                        }
                    }
                    if (actualField == null) {
                        continue;
                    }
                    // Compute sourceField first, then use it for isSyncedRow
                    String sourceFieldForSync = actualField;
                    if (cacheKeySuffix.startsWith("cap_")) {
                        sourceFieldForSync = cacheKeySuffix.substring("cap_".length()).replaceAll("_", " ");
                        if (resolveDetaFieldByCaption(sourceFieldForSync) == null) {
                            String rawCap = cacheKeySuffix.substring("cap_".length());
                            if (resolveDetaFieldByCaption(rawCap) != null) {
                                sourceFieldForSync = rawCap;
                            }
                        }
                    }
                    try {
                        JSONArray arr = JSONArray.parseArray(existingCache);
                        for (int i = 0; i < arr.size(); i++) {
                            int absoluteRow = arr.getIntValue(i);
                            if (absoluteRow < pageStart || absoluteRow >= pageEnd) {
                                continue;
                            }
                            // A cell whose change rows all have status B gets no edit background.
                            // It can still show red font, because its entry stays in redFontMap
                            // and is added after the loop.
                            if (isSyncedRow("resentryentitydetail", sourceFieldForSync, absoluteRow)) {
                                continue;
                            }
                            int relativeRow = absoluteRow - pageStart;
                            // If this cell has red font, reuse that style so the cell is added only once
                            String cellKey = actualField + ":" + relativeRow;
                            // Keys must match the num<i>:<relativeRow> form built in
                            // buildDetaRedFontStyles, such as num3:2. A field id outside
                            // num1..num120 never matches and always gets a fresh style.
                            CellStyle cs = redFontMap.remove(cellKey);
                            if (cs == null) {
                                cs = new CellStyle();
                                cs.setFieldKey(actualField);
                                cs.setRow(relativeRow);
                            }
                            // Yellow for cells in the yellow-cell list, green otherwise
                            boolean isYellow = yellowCells.contains(cacheKeySuffix + ":" + absoluteRow);
                            cs.setBackColor(isYellow ? "#fef3e7" : "#e6f9ec");
                            csList.add(cs);
                        }
                    } catch (Exception ex) {
                        // A failure on one column's row list is logged, and the remaining columns
                        // are still styled.
                        logger.error("rccp_detarpt Failed to apply resentryentitydetail edit styles", ex);
                    }
                }
            } catch (Exception ignore) {
            }
        }

        // Add the red-font styles not covered by edits too
        csList.addAll(redFontMap.values());

        // Set all styles in one call
        grid.setCellStyle(csList);

        // Re-apply row lock for non-A scheme rows
        reapplyDetaRowLock((EntryGrid) grid);

        // Refresh the view so the styles take effect
        getView().updateView("resentryentitydetail");
    }

    /**
     * Lock every row of the detail entry whose staquota is not A.
     */
    private void reapplyDetaRowLock(EntryGrid grid) {
        // Row indexes are positions in the model's entry collection, so they are rows of the
        // current page. A staquota that is null or anything but A locks the row: values A, F, null
        // lock rows 1 and 2.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("resentryentitydetail");
        List<Integer> lockedRows = new ArrayList<>(entryEntity.size());
        int idx = 0;
        for (DynamicObject row : entryEntity) {
            String staQuota = row.getString("staquota");
            if (!"A".equals(staQuota)) {
                lockedRows.add(idx);
            }
            idx++;
        }
        // When every row is on A, setRowLock is not called at all.
        if (!lockedRows.isEmpty()) {
            int[] lockedArr = lockedRows.stream().mapToInt(Integer::intValue).toArray();
            grid.setRowLock(true, lockedArr);
        }
    }

    /**
     * Build red-font styles for num1..num120 cells above 100, keyed by "field:row"
     */
    private Map<String, CellStyle> buildDetaRedFontStyles() {
        // The relative row counts every model row, F or not, so it lines up with the grid rows
        // that the edit styles use.
        Map<String, CellStyle> map = new HashMap<>(120);
        DynamicObjectCollection entryData = getModel().getEntryEntity("resentryentitydetail");
        if (entryData == null || entryData.isEmpty()) {
            return map;
        }
        int relativeRow = 0;
        for (DynamicObject row : entryData) {
            String staQuota = row.getString("staquota");
            // Only F rows are checked
            if ("F".equals(staQuota)) {
                for (int i = 1; i <= 120; i++) {
                    String fieldKey = "num" + i;
                    Object valObj = row.get(fieldKey);
                    BigDecimal val = null;
                    // Other Number types go through double, so an Integer 150 becomes 150.0. Null
                    // or non-numeric values are skipped.
                    if (valObj instanceof BigDecimal) {
                        val = (BigDecimal) valObj;
                    } else if (valObj instanceof Number) {
                        val = BigDecimal.valueOf(((Number) valObj).doubleValue());
                    }
                    // The test is strictly greater than 100: 100 gets no style, and 100.01 turns
                    // red.
                    if (val != null && val.compareTo(BigDecimal.valueOf(100)) > 0) {
                        CellStyle cs = new CellStyle();
                        cs.setFieldKey(fieldKey);
                        cs.setRow(relativeRow);
                        cs.setForeColor("#ff0000");
                        map.put(fieldKey + ":" + relativeRow, cs);
                    }
                }
            }
            relativeRow++;
        }
        return map;
    }

    /**
     * Restore edited values for the 3 editable fields on the order-load tab
     */
    public void restoreOrlEditedValues(int currentPageIndex, int currentPageSize) {
        // Uses the same page window as the detail restore. The order-load tab has a fixed list of
        // three editable fields instead of a cached caption list, and each value is cached under
        // orl_value_<absoluteRow>_<field>.
        int pageStart = (currentPageIndex - 1) * currentPageSize;
        int pageEnd = pageStart + currentPageSize;
        // Date values are cached as yyyy-MM-dd strings, and the formatter is created anew on each
        // call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        List<String> orlFields = new ArrayList<>(5);
        orlFields.add("orloadoriginorderqty");
        orlFields.add("orloadplanstartdate");
        orlFields.add("orloadplanenddate");

        for (String fieldName : orlFields) {
            String cacheKey = "orl_edited_" + fieldName;
            String existingCache = getPageCache().get(cacheKey);
            if (StringUtils.isEmpty(existingCache)) {
                continue;
            }
            try {
                JSONArray arr = JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    int absoluteRow = arr.getIntValue(i);
                    if (absoluteRow < pageStart || absoluteRow >= pageEnd) {
                        continue;
                    }
                    int relativeRow = absoluteRow - pageStart;
                    String valueCacheKey = "orl_value_" + absoluteRow + "_" + fieldName;
                    String cachedValue = getPageCache().get(valueCacheKey);
                    if (cachedValue == null) {
                        continue;
                    }
                    // Distinguish date fields from numeric fields
                    if ("orloadplanstartdate".equals(fieldName) || "orloadplanenddate".equals(fieldName)) {
                        try {
                            // An empty string clears the date. A string that does not parse is
                            // skipped without logging, and the model keeps its current value.
                            Date dateVal = cachedValue.isEmpty() ? null : sdf.parse(cachedValue);
                            getModel().setValue(fieldName, dateVal, relativeRow);
                        } catch (Exception ignore) {
                        }
                    } else {
                        // The quantity is written as the cached string itself, with an empty
                        // string meaning null; no BigDecimal parsing happens on this tab.
                        getModel().setValue(fieldName, cachedValue.isEmpty() ? null : cachedValue, relativeRow);
                    }
                }
            } catch (Exception ex) {
                // Only the field whose row list fails to parse is abandoned; the other fields are
                // still restored.
                logger.error("rccp_detarpt Failed to restore orderloadentryentity manually edited values, field=" + fieldName, ex);
            }
        }
    }

    /**
     * Apply green/yellow background to the edited cells in orderloadentryentity after paging
     */
    public void applyOrlEditedStyles() {
        // Uses the same page window as the detail tab, read from pageindexorl and pagesizeorl,
        // with the same defaults of page 1 and size 20.
        AbstractGrid grid = (AbstractGrid) getView().getControl("orderloadentryentity");
        if (grid == null) {
            return;
        }

        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexVal = getModel().getValue("pageindexorl");
        Object pageSizeVal = getModel().getValue("pagesizeorl");
        if (pageIndexVal instanceof Integer) {
            pageIndex = (Integer) pageIndexVal;
        }
        if (pageSizeVal != null) {
            try {
                pageSize = Integer.parseInt(pageSizeVal.toString());
            } catch (Exception ex) {
                pageSize = 20;
            }
        }
        int pageStart = (pageIndex - 1) * pageSize;
        int pageEnd = pageStart + pageSize;

        Set<String> yellowCells = new HashSet<>();
        // orl_yellow_cells entries are "<field>:<absoluteRow>", such as orloadplanenddate:45.
        String yellowStr = getPageCache().get("orl_yellow_cells");
        if (StringUtils.isNotEmpty(yellowStr)) {
            try {
                JSONArray ya = JSONArray.parseArray(yellowStr);
                for (int i = 0; i < ya.size(); i++) {
                    yellowCells.add(ya.getString(i));
                }
            } catch (Exception ignore) {
            }
        }

        ArrayList<CellStyle> csList = new ArrayList<>(3);
        List<String> orlFields = new ArrayList<>(3);
        orlFields.add("orloadoriginorderqty");
        orlFields.add("orloadplanstartdate");
        orlFields.add("orloadplanenddate");

        for (String fieldName : orlFields) {
            String cacheKey = "orl_edited_" + fieldName;
            String existingCache = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(existingCache)) {
                try {
                    JSONArray arr = JSONArray.parseArray(existingCache);
                    for (int i = 0; i < arr.size(); i++) {
                        int absoluteRow = arr.getIntValue(i);
                        if (absoluteRow < pageStart || absoluteRow >= pageEnd) {
                            continue;
                        }
                        // Skip synced rows; don't add green/yellow for them
                        if (isSyncedRow("orderloadentryentity", fieldName, absoluteRow)) {
                            continue;
                        }
                        int relativeRow = absoluteRow - pageStart;
                        CellStyle cs = new CellStyle();
                        cs.setFieldKey(fieldName);
                        cs.setRow(relativeRow);
                        boolean isYellow = yellowCells.contains(fieldName + ":" + absoluteRow);
                        cs.setBackColor(isYellow ? "#fef3e7" : "#e6f9ec");
                        csList.add(cs);
                    }
                } catch (Exception ex) {
                    logger.error("rccp_detarpt Failed to apply orderloadentryentity edit styles, field=" + fieldName, ex);
                }
            }
        }

        // Unlike the detail grid, styles are set and the entry refreshed only when at least one
        // cell needs a background.
        if (!csList.isEmpty()) {
            grid.setCellStyle(csList);
            getView().updateView("orderloadentryentity");
        }
    }

    /**
     * Checks the cached change rows (changedata_cache) for this cell.
     * Returns true if at least one matching row exists and every matching row has status B.
     *
     * @param entryKey     entry key (resentryentitydetail / orderloadentryentity)
     * @param fieldName    column name
     * @param absoluteRow  absolute row number
     */
    private boolean isSyncedRow(String entryKey, String fieldName, int absoluteRow) {
        // The whole JSON change list is parsed on every call, once per edited cell in view.
        // Example: two matching rows with status B and B give true, B and A give false at the
        // first non-B match, and no match gives false.
        try {
            String changeCacheStr = getPageCache().get("changedata_cache");
            if (changeCacheStr == null || changeCacheStr.isEmpty()) {
                return false;
            }
            JSONArray changeRows = JSONArray.parseArray(changeCacheStr);
            if (changeRows == null) {
                return false;
            }
            boolean foundAny = false;
            for (int i = 0; i < changeRows.size(); i++) {
                JSONObject row = changeRows.getJSONObject(i);
                if (entryKey.equals(row.getString("sourceentrykey"))
                        && fieldName.equals(row.getString("sourcefield"))) {
                    // A missing sourceabsoluterow never matches; otherwise the value is unboxed
                    // and compared as an int.
                    Integer rowNum = row.getInteger("sourceabsoluterow");
                    if (rowNum != null && rowNum == absoluteRow) {
                        foundAny = true;
                        if (!"B".equals(row.getString("changestat"))) {
                            return false;
                        }
                    }
                }
            }
            return foundAny;
        } catch (Exception ex) {
            logger.error("rccp_detarpt isSyncedRow failed entryKey=" + entryKey + " field=" + fieldName + " absRow=" + absoluteRow, ex);
            return false;
        }
    }

    /**
     * Per-cell value and origin keys can only be found through the edited-row lists, so they are
     * removed before each list, and the caption list goes last.
     */
    private void clearAllEdits() {
        try {
            IPageCache pageCache = getPageCache();

            // ===== Clear manually edited values + tracking lists on both tabs =====
            // detail tab
            String capListStr = pageCache.get("deta_caplist");
            if (StringUtils.isNotEmpty(capListStr)) {
                try {
                    JSONArray capArr = JSONArray.parseArray(capListStr);
                    for (int ci = 0; ci < capArr.size(); ci++) {
                        String fn = capArr.getString(ci);
                        String editedCache = pageCache.get("deta_edited_" + fn);
                        if (editedCache != null) {
                            try {
                                JSONArray arr = JSONArray.parseArray(editedCache);
                                for (int j = 0; j < arr.size(); j++) {
                                    int absRow = arr.getIntValue(j);
                                    pageCache.remove("deta_value_" + absRow + "_" + fn);
                                    pageCache.remove("deta_origin_" + absRow + "_" + fn);
                                }
                            } catch (Exception ignore) {
                            }
                            // The edited list is removed even when its content failed to parse,
                            // but then its per-cell keys stay in the cache.
                            pageCache.remove("deta_edited_" + fn);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
            // The caption list is removed in every case, including when parsing it failed.
            pageCache.remove("deta_caplist");
            // order-load tab
            List<String> orlClearFields = Arrays.asList(
                    "orloadoriginorderqty", "orloadplanstartdate", "orloadplanenddate");
            // Order-load keys come from the fixed field list, so they are cleared even when no
            // detail caption list exists.
            for (String fn : orlClearFields) {
                String editedCache = pageCache.get("orl_edited_" + fn);
                if (editedCache == null) {
                    continue;
                }
                try {
                    JSONArray arr = JSONArray.parseArray(editedCache);
                    for (int j = 0; j < arr.size(); j++) {
                        int absRow = arr.getIntValue(j);
                        pageCache.remove("orl_value_" + absRow + "_" + fn);
                        pageCache.remove("orl_origin_" + absRow + "_" + fn);
                    }
                } catch (Exception ignore) {
                }
                pageCache.remove("orl_edited_" + fn);
            }

            // ===== Clear the change-detail entry area =====
            getModel().deleteEntryData("changeentity");
            // Resetting changedata_cache to an empty array makes isSyncedRow return false for
            // every cell afterwards.
            pageCache.put("changedata_cache", "[]");

            // ===== Reset the tree label and view =====
            updateAdjustNodeCount();
            getView().updateView("changeentity");

            // ===== Invoke the clearalledits operation =====
            getView().invokeOperation("clearalledits");
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to clear all edits", ex);
            getView().showErrorNotification(ResManager.loadKDString("还原失败，请联系管理员", "RccpdetaRptPlugin_22", "mmc-rccp-formplugin"));
        }
    }

    private void deleteDraftRecord() {
        // current_draft_id holds the draft record id as a decimal string. Without it, a tip is
        // shown and nothing is deleted.
        String draftIdStr = getPageCache().get("current_draft_id");
        if (draftIdStr == null || draftIdStr.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要删除的草稿", "RccpdetaRptPlugin_16", "mmc-rccp-formplugin"));
            return;
        }
        try {
            long recordId = Long.parseLong(draftIdStr);
            DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "rccp_adjustdeta");
            // When the id points to a record that no longer loads, the id is dropped from the
            // cache and the draft nodes are reloaded.
            if (record == null) {
                getView().showTipNotification(ResManager.loadKDString("草稿记录不存在或已被删除", "RccpdetaRptPlugin_17", "mmc-rccp-formplugin"));
                getPageCache().remove("current_draft_id");
                reloadDraftNodes();
                return;
            }
            // Deletes by id filter on rccp_adjustdeta. Afterwards the cached id, the change entry
            // and the draft nodes are reset in that order.
            DeleteServiceHelper.delete("rccp_adjustdeta", new QFilter[]{new QFilter("id", "=", recordId)}, 1);
            getPageCache().remove("current_draft_id");
            getModel().deleteEntryData("changeentity");
            getView().updateView("changeentity");
            reloadDraftNodes();
            setTreeButtonVisible(true, false, false);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RccpdetaRptPlugin_18", "mmc-rccp-formplugin"));
        } catch (NumberFormatException ex) {
            logger.error("rccp_detarpt Invalid current_draft_id in pageCache: " + draftIdStr, ex);
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to delete draft record, id=" + draftIdStr, ex);
            getView().showErrorNotification(ResManager.loadKDString("删除失败，请联系管理员", "RccpdetaRptPlugin_19", "mmc-rccp-formplugin"));
        }
    }
}
