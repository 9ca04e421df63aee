/*
 * Report form plugin logic that undoes selected adjustment records listed in the changeentity
 * grid, puts old values back into the detail or order-load entries, and clears the page-cache
 * bookkeeping kept for those edits. undoSelectedRows reads each selected change row and resolves
 * its target entry, field and absolute row. It writes the old value into the model only when that
 * row is on the current page, and calls clearEditCacheForChangeRow for every resolved row. It then
 * drops the undone rows from the changedata_cache JSON array and refreshes the affected entries
 * and the change list. revertChangeToAllocationDetail writes the same old values into the stored
 * rccp_allocation_detail record and saves it; it shares the page cache key calculatelogNumber and
 * the change-row fields with the undo path.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * Shared logger for the warn and error messages below; every message is prefixed with
     * rccp_detarpt so the lines can be searched together.
     */
    private Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);

    // ================= 操作点还原 =================

    private void undoSelectedRows(boolean skipStatB) {
        try {
            EntryGrid changeGrid = this.getControl("changeentity");
            // A missing grid is treated like an empty selection, so the user gets the same
            // select-first tip rather than a null pointer failure.
            int[] selectRows = changeGrid == null ? new int[0] : changeGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要还原的记录", "RccpdetaRptPlugin_40", "mmc-rccp-formplugin", new Object[0]));
                return;
            }

            // skipStatB 为 true 时跳过状态为 B 的行
            if (skipStatB) {
                List<Integer> filteredList = new ArrayList<>();
                for (int rowIndex : selectRows) {
                    Object statObj = this.getModel().getValue("changestat", rowIndex);
                    String statVal = statObj == null ? null : statObj.toString();
                    // A null status is kept, because only the exact string B is filtered out; if
                    // every selected row is B the same select-first tip is shown and nothing is
                    // touched.
                    if (!"B".equals(statVal)) {
                        filteredList.add(rowIndex);
                    }
                }
                if (filteredList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中要还原的记录", "RccpdetaRptPlugin_40", "mmc-rccp-formplugin", new Object[0]));
                    return;
                }
                // From here on selectRows holds only the kept rows, and the cache removal after
                // the loop uses this filtered set too.
                selectRows = filteredList.stream().mapToInt(Integer::intValue).toArray();
            }

            // 收集所有受影响的 entryKey，用于最后刷新分录
            Set<String> affectedEntryKeys = new HashSet<>(8);

            // 标记撤销操作进行中
            this.getPageCache().put("replaying_changes", "1");
            try {
                for (int rowIndex : selectRows) {
                    Object oldValObj = this.safeGetModelValue("sourceoldvalue", rowIndex);
                    String oldValStr = oldValObj == null ? "" : oldValObj.toString().trim();
                    // A row without an old value has nothing to restore and is skipped with a
                    // warning, but it is still removed from changedata_cache after the loop.
                    if (oldValStr.isEmpty()) {
                        logger.warn("rccp_detarpt undo: sourceoldvalue is empty for changeentity row=" + rowIndex + ", skipped");
                        continue;
                    }

                    String targetEntryKey = strVal(this.safeGetModelValue("sourceentrykey", rowIndex));
                    String targetField = strVal(this.safeGetModelValue("sourcefield", rowIndex));
                    Integer absoluteRow = parseIntegerSafely(this.safeGetModelValue("sourceabsoluterow", rowIndex));
                    String cachePrefix = strVal(this.safeGetModelValue("sourcecacheprefix", rowIndex));

                    // 若 sourceentrykey / sourcefield 为空，从 changetype + changefiled 推断
                    if (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField)) {
                        String changetype = strVal(this.getModel().getValue("changetype", rowIndex));
                        String changeFiled = strVal(this.getModel().getValue("changefiled", rowIndex));
                        String changeDate = strVal(this.getModel().getValue("changedate", rowIndex));

                        String targetPkField = strVal(this.safeGetModelValue("sourcepkfield", rowIndex));
                        String targetPkValue = strVal(this.safeGetModelValue("sourcepkvalue", rowIndex));

                        if ("A".equals(changetype)) {
                            targetEntryKey = "resentryentitydetail";
                            targetField = resolveDetaFieldByCaption(changeDate);
                            cachePrefix = "deta";
                        } else {
                            String orlField = resolveOrlFieldByName(changeFiled);
                            if (orlField != null) {
                                targetEntryKey = "orderloadentryentity";
                                targetField = orlField;
                                cachePrefix = "orl";
                            }
                        }
                        // The primary-key lookup runs only when a pk field name was stored; if it
                        // still finds no row, the change object is used as the last locator.
                        if ((absoluteRow == null || absoluteRow < 0) && StringUtils.isNotEmpty(targetPkField)) {
                            absoluteRow = findAbsoluteRowByPk(targetEntryKey, targetPkField, targetPkValue);
                        }

                        if (absoluteRow == null || absoluteRow < 0) {
                            String changeObject = strVal(this.getModel().getValue("changeobject", rowIndex));
                            absoluteRow = findAbsoluteRowByObject(targetEntryKey, changetype, changeObject);
                        }
                    }

                    // cachePrefix 为空时按 entryKey 推断
                    if (StringUtils.isEmpty(cachePrefix)) {
                        cachePrefix = resolveCachePrefixByEntryKey(targetEntryKey);
                    }

                    // A row is skipped with a warning unless all three are known: entry key, field
                    // and a non-negative absolute row. Without them no model cell or cache key can
                    // be built.
                    if (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField) || absoluteRow == null || absoluteRow < 0) {
                        logger.warn("rccp_detarpt undo: cannot resolve target for changeentity row=" + rowIndex
                                + ", entryKey=" + targetEntryKey + ", field=" + targetField + ", absRow=" + absoluteRow);
                        continue;
                    }
                    // ① 分页计算：根据 entryKey 获取当前页参数
                    int currentPageIndex = 1;
                    int currentPageSize = 20;
                    if ("resentryentitydetail".equals(targetEntryKey)) {
                        Object piv = this.getModel().getValue("pageindexdeta");
                        Object psv = this.getModel().getValue("pagesizedeta");
                        if (piv instanceof Integer) currentPageIndex = (Integer) piv;
                        if (psv != null) {
                            try { currentPageSize = Integer.parseInt(psv.toString()); } catch (Exception ignored) {}
                        }
                    } else if ("orderloadentryentity".equals(targetEntryKey)) {
                        Object piv = this.getModel().getValue("pageindexorl");
                        Object psv = this.getModel().getValue("pagesizeorl");
                        if (piv instanceof Integer) currentPageIndex = (Integer) piv;
                        if (psv != null) {
                            try { currentPageSize = Integer.parseInt(psv.toString()); } catch (Exception ignored) {}
                        }
                    } else {
                        Object piv = this.getModel().getValue("pageindexorc");
                        Object psv = this.getModel().getValue("pagesizeorc");
                        if (piv instanceof Integer) currentPageIndex = (Integer) piv;
                        if (psv != null) {
                            try { currentPageSize = Integer.parseInt(psv.toString()); } catch (Exception ignored) {}
                        }
                    }

                    // The absolute row is counted across all pages. For example, page 3 with size
                    // 20 gives pageStart 40 and pageEnd 60, so absolute row 45 lands on relative
                    // row 5.
                    int pageStart = (currentPageIndex - 1) * currentPageSize;
                    int pageEnd = pageStart + currentPageSize;

                    // ③ 类型转换：将缓存字符串值转换回字段实际类型
                    Object restoreValue = parseSyncFieldValue(targetField, oldValStr);
                    String actualTargetField = targetField;

                    // DETA 还原时：根据 changedate caption（日期字符串）转换为实际字段
                    if ("resentryentitydetail".equals(targetEntryKey)) {
                        String changeDate = strVal(this.getModel().getValue("changedate", rowIndex));
                        if (StringUtils.isNotEmpty(changeDate)) {
                            String resolved = resolveDetaFieldByCaption(changeDate);
                            if (StringUtils.isNotEmpty(resolved)) {
                                actualTargetField = resolved;
                            }
                        }
                        // 按实际字段取类型重新解析值
                        restoreValue = parseSyncFieldValue(actualTargetField, oldValStr);
                    }

                    // 目标行不在当前页 → 只清缓存，不操作 model
                    if (absoluteRow < pageStart || absoluteRow >= pageEnd) {
                        clearEditCacheForChangeRow(rowIndex, affectedEntryKeys);
                        continue;
                    }

                    // 目标行在当前页 → 同步写入 model
                    // 计算相对行号
                    int relativeRow = absoluteRow - pageStart;

                    // ② 边界检查：防止 relativeRow 超出当前分录行数导致 IndexOutOfBounds
                    int entryRowCount = this.getModel().getEntryRowCount(targetEntryKey);
                    // The entry can hold fewer rows than the page size, for example on the last
                    // page, so a relative row past the end is only cleared from the cache.
                    if (relativeRow >= entryRowCount) {
                        logger.warn("rccp_detarpt undo: relativeRow=" + relativeRow + " >= entryRowCount=" + entryRowCount
                                + " for entryKey=" + targetEntryKey + ", field=" + actualTargetField + ", absRow=" + absoluteRow + ", skipped");
                        clearEditCacheForChangeRow(rowIndex, affectedEntryKeys);
                        continue;
                    }

                    // Runs while replaying_changes is set, and before changedata_cache is trimmed,
                    // so the change-row index used by clearEditCacheForChangeRow still matches its
                    // JSON entry.
                    this.getModel().setValue(actualTargetField, restoreValue, relativeRow);

                    // 记录受影响的 entryKey，后续统一刷新
                    affectedEntryKeys.add(targetEntryKey);

                    // ③ 清理编辑缓存（_edited_ 列表、value 缓存等）
                    clearEditCacheForChangeRow(rowIndex, affectedEntryKeys);
                }
            } finally {
                this.getPageCache().remove("replaying_changes");
            }

            // ⑤ 从 changedata_cache JSON 中移除已撤销的行（一次性 bulk 处理）
            int[] sortedRows = selectRows.clone();
            Arrays.sort(sortedRows);
            String cacheStr = this.getPageCache().get("changedata_cache");
            // When there is no change cache, the removal step is skipped and only the refresh and
            // reload steps run.
            if (cacheStr != null && !cacheStr.isEmpty()) {
                try {
                    JSONArray arr = JSONArray.parseArray(cacheStr);
                    Set<Integer> toRemove = new HashSet<>(sortedRows.length * 2);
                    for (int ri : sortedRows) toRemove.add(ri);
                    JSONArray newArr = new JSONArray();
                    for (int i = 0; i < arr.size(); i++) {
                        if (!toRemove.contains(i)) {
                            newArr.add(arr.getJSONObject(i));
                        }
                    }
                    this.getPageCache().put("changedata_cache", newArr.toJSONString());
                    // The orl_change_override key is dropped whenever the change cache is
                    // rewritten. A parse failure is only logged, and the undo still counts as
                    // done.
                    this.getPageCache().remove("orl_change_override");
                } catch (Exception e) {
                    logger.warn("rccp_detarpt Failed to remove undo rows from changedata_cache", e);
                }
            }

            // refresh_entry_key is rewritten before each refreshcurrentpage call, so every call
            // carries exactly one affected entry key.
            for (String entryKey : affectedEntryKeys) {
                this.getPageCache().put("refresh_entry_key", entryKey);
                this.getView().invokeOperation("refreshcurrentpage");
            }
            // The change list is rebuilt from the trimmed cache and the node count updated before
            // the success message is shown.
            loadCacheToChangeEntry();
            updateAdjustNodeCount();
            this.getView().showSuccessNotification(ResManager.loadKDString("已撤销调整", "RccpdetaRptPlugin_41", "mmc-rccp-formplugin", new Object[0]));

        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to undo selected rows", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("还原失败，请联系管理员", "RccpdetaRptPlugin_42", "mmc-rccp-formplugin", new Object[0]));
        }
    }

    /**
     * 将变更行的旧值写回 rccp_allocation_detail 并保存。
     */
    private void revertChangeToAllocationDetail(int[] selectedRows) {
        try {
            String calculatelogNumber = this.getPageCache().get("calculatelogNumber");
            if (calculatelogNumber == null || calculatelogNumber.isEmpty()) return;

            // One yyyy-MM-dd format does two jobs: it parses the old plan dates, and it formats
            // evaldate into the same text form as the changedate keys collected below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // 聚合：按 changeobject→{字段名→旧值字符串}，changeobject→{日期→旧产能字符串}
            Map<String, Map<String, String>> orlMap = new HashMap<>(16);
            Map<String, Map<String, String>> detaMap = new HashMap<>(16);

            // When several selected rows share the same object and field or date, the later row's
            // old value replaces the earlier one in the map.
            for (int rowIndex : selectedRows) {
                String sourceentrykey = strVal(this.safeGetModelValue("sourceentrykey", rowIndex));
                String sourceoldvalue = strVal(this.safeGetModelValue("sourceoldvalue", rowIndex));
                if (sourceoldvalue.isEmpty()) continue;

                if ("orderloadentryentity".equals(sourceentrykey)) {
                    String changeObject = strVal(this.getModel().getValue("changeobject", rowIndex));
                    String sourcefield = strVal(this.safeGetModelValue("sourcefield", rowIndex));
                    if (!changeObject.isEmpty() && !sourcefield.isEmpty()) {
                        orlMap.computeIfAbsent(changeObject, k -> new HashMap<>(4)).put(sourcefield, sourceoldvalue);
                    }
                } else if ("resentryentitydetail".equals(sourceentrykey)) {
                    String changeObject = strVal(this.getModel().getValue("changeobject", rowIndex));
                    String changedate = strVal(this.getModel().getValue("changedate", rowIndex));
                    if (!changeObject.isEmpty() && !changedate.isEmpty()) {
                        detaMap.computeIfAbsent(changeObject, k -> new HashMap<>(4)).put(changedate, sourceoldvalue);
                    }
                }
            }

            // Returning before the load avoids a database read when no selected row targets either
            // entry.
            if (orlMap.isEmpty() && detaMap.isEmpty()) return;

            // 加载明细表 DynamicObject
            QFilter qf = new QFilter("billno", "=", calculatelogNumber);
            // The record is looked up by billno equal to the calculate log number; a missing
            // record is logged and nothing is written.
            DynamicObject allocationDetail = BusinessDataServiceHelper.loadSingle("rccp_allocation_detail", new QFilter[]{qf});
            if (allocationDetail == null) {
                logger.warn("rccp_detarpt revertChangeToAllocationDetail: no record for billno=" + calculatelogNumber);
                return;
            }
            DynamicObjectCollection entries = allocationDetail.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) return;

            boolean changed = false;
            List<String> warnList = new ArrayList<>();

            // Each stored entry line is checked against both maps, so one line can receive
            // order-load and detail restores in the same pass.
            for (DynamicObject entry : entries) {
                // ① ORL还原：orloadoriginorderqty → originorderqty，orloadplanstartdate → planstartdate，orloadplanenddate → planenddate
                if (!orlMap.isEmpty()) {
                    String orderbillno = entry.getString("orderbillno");
                    Map<String, String> fieldMap = orlMap.get(orderbillno);
                    if (fieldMap != null) {
                        for (Map.Entry<String, String> fe : fieldMap.entrySet()) {
                            String sourcefield = fe.getKey();
                            String oldValueStr = fe.getValue();
                            // Each field has its own try, so a value that fails to parse is
                            // recorded in warnList and the other fields of the same order are
                            // still restored.
                            try {
                                if ("orloadoriginorderqty".equals(sourcefield)) {
                                    // orloadoriginorderqty 旧值(原始值) → originorderqty
                                    entry.set("originorderqty",
                                            oldValueStr.isEmpty() ? null : new BigDecimal(oldValueStr));
                                    changed = true;
                                } else if ("orloadplanstartdate".equals(sourcefield)) {
                                    // orloadplanstartdate 旧值(调整前) → planstartdate
                                    entry.set("planstartdate",
                                            oldValueStr.isEmpty() ? null : new Timestamp(sdf.parse(oldValueStr).getTime()));
                                    changed = true;
                                } else if ("orloadplanenddate".equals(sourcefield)) {
                                    // orloadplanenddate 旧值(调整前) → planenddate
                                    entry.set("planenddate",
                                            oldValueStr.isEmpty() ? null : new Timestamp(sdf.parse(oldValueStr).getTime()));
                                    changed = true;
                                }
                            } catch (Exception ex) {
                                warnList.add("orl revert orderbillno=" + orderbillno + " field=" + sourcefield + " value=" + oldValueStr);
                            }
                        }
                    }
                }

                // ② DETA还原：cap旧值(工时) → rescapacity_total（秒），用 resnumber+evaldate 精确定位
                if (!detaMap.isEmpty()) {
                    // Any failure for a detail line, such as a bad number, is ignored and only
                    // that line is skipped.
                    try {
                        String entryResnumber = entry.getString("resnumber");
                        Date entryEvaldate = (Date) entry.get("evaldate");
                        String entryEvaldateStr = entryEvaldate != null ? sdf.format(entryEvaldate) : null;
                        // Lines without a resnumber or evaldate cannot form a lookup key and are
                        // left unchanged.
                        if (entryResnumber != null && entryEvaldateStr != null) {
                            Map<String, String> dateMap = detaMap.get(entryResnumber);
                            if (dateMap != null && dateMap.containsKey(entryEvaldateStr)) {
                                String oldCapStr = dateMap.get(entryEvaldateStr);
                                if (oldCapStr != null && !oldCapStr.isEmpty()) {
                                    // The old value is converted from hours to seconds, for
                                    // example 2.5 becomes 9000.
                                    BigDecimal secVal = new BigDecimal(oldCapStr).multiply(new BigDecimal("3600"));
                                    entry.set("rescapacity_total", secVal);
                                    changed = true;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            if (!warnList.isEmpty()) {
                logger.warn("rccp_detarpt revertChangeToAllocationDetail warnings: " + warnList);
            }

            // Saves only when at least one field was set; a save failure is logged with the billno
            // and is not rethrown.
            if (changed) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{allocationDetail});
                } catch (Exception e) {
                    logger.error("rccp_detarpt revertChangeToAllocationDetail save failed, billno=" + calculatelogNumber, e);
                }
            }
        } catch (Exception ex) {
            logger.error("rccp_detarpt revertChangeToAllocationDetail failed", ex);
        }
    }

    // ================= 已处理的调整 =================

    /**
     * 清理某变更行对应的编辑缓存。
     * 源信息优先取自 changedata_cache 中对应的 JSON 行，否则取自 changeentity 当前行；
     * entryKey 为空时由 changetype + changefiled / changedate 推断。
     */
    private void clearEditCacheForChangeRow(int changeRowIndex, Set<String> affectedEntryKeys) {
        try {
            // 优先从缓存 JSON 拿源信息
            JSONObject cacheRow = getChangeCacheRow(changeRowIndex);
            String targetEntryKey = cacheRow != null
                    ? strVal(cacheRow.getString("sourceentrykey"))
                    : strVal(this.safeGetModelValue("sourceentrykey", changeRowIndex));
            String targetField = cacheRow != null
                    ? strVal(cacheRow.getString("sourcefield"))
                    : strVal(this.safeGetModelValue("sourcefield", changeRowIndex));
            // The absolute row from the cache JSON is used only when that key exists; otherwise it
            // is parsed from the model row.
            Integer absoluteRow = cacheRow != null && cacheRow.containsKey("sourceabsoluterow")
                    ? cacheRow.getInteger("sourceabsoluterow")
                    : parseIntegerSafely(this.safeGetModelValue("sourceabsoluterow", changeRowIndex));

            // The fallback runs only on a missing entry key. Unlike the undo path, a present key
            // with an empty field is not re-derived and leads to the early return below.
            if (StringUtils.isEmpty(targetEntryKey)) {
                // fallback：changetype 判断方向，再用 changefiled→orl 字段名 或 changedate→detail cap 名定位叶子字段
                String changetype = cacheRow != null
                        ? strVal(cacheRow.getString("changetype"))
                        : strVal(this.getModel().getValue("changetype", changeRowIndex));
                String changeFiled = cacheRow != null
                        ? strVal(cacheRow.getString("changefiled"))
                        : strVal(this.getModel().getValue("changefiled", changeRowIndex));
                String changeDate = cacheRow != null
                        ? strVal(cacheRow.getString("changedate"))
                        : strVal(this.getModel().getValue("changedate", changeRowIndex));
                if ("A".equals(changetype)) {
                    targetEntryKey = "resentryentitydetail";
                    targetField = resolveDetaFieldByCaption(changeDate);
                } else {
                    // 其他类型按 orl 字段名解析
                    String orlField = resolveOrlFieldByName(changeFiled);
                    if (orlField != null) {
                        targetEntryKey = "orderloadentryentity";
                        targetField = orlField;
                    }
                }
            }
            if (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField) || absoluteRow == null || absoluteRow < 0) {
                return;
            }

            // Unlike the undo path, the prefix always comes from the entry key here and never from
            // a stored source prefix.
            String cachePrefix = resolveCachePrefixByEntryKey(targetEntryKey);

            // 计算缓存 key 的 suffix（与写入缓存时保持一致）
            String detaCacheKeySuffix = targetField;  // 默认值
            // Detail cache keys use the suffix cap_ plus the change date instead of the field
            // name. The field's caption is used only when no changedate is stored, and the field
            // name itself when neither is available.
            if ("resentryentitydetail".equals(targetEntryKey)) {
                // detail 分录：重新计算 suffix = "cap_" + changedate
                String changeDate = cacheRow != null
                        ? strVal(cacheRow.getString("changedate"))
                        : strVal(this.getModel().getValue("changedate", changeRowIndex));
                if (StringUtils.isNotEmpty(changeDate)) {
                    detaCacheKeySuffix = "cap_" + changeDate;
                } else if (StringUtils.isNotEmpty(targetField)) {
                    // 兜底：从 targetField 查 caption
                    String cap = getDetaFieldCaption(targetField);
                    if (cap != null) detaCacheKeySuffix = "cap_" + cap;
                }
            }
            // _edited_ key 也要用新 suffix
            String editedKey;
            // For example, an order-load field orloadplanstartdate with prefix orl gives the key
            // orl_edited_orloadplanstartdate, while a detail change on a given date gives
            // deta_edited_cap_ followed by that date.
            if ("resentryentitydetail".equals(targetEntryKey)) {
                editedKey = "deta_edited_" + detaCacheKeySuffix;
            } else {
                editedKey = cachePrefix + "_edited_" + targetField;
            }
            String existingCache = this.getPageCache().get(editedKey);
            if (StringUtils.isNotEmpty(existingCache)) {
                try {
                    // The edited list is a JSON array of absolute row numbers. Every occurrence of
                    // this row is removed, and the key is deleted rather than left holding an
                    // empty array.
                    JSONArray arr = JSONArray.parseArray(existingCache);
                    JSONArray newArr = new JSONArray();
                    for (int i = 0; i < arr.size(); i++) {
                        if (arr.getIntValue(i) != absoluteRow) newArr.add(arr.getIntValue(i));
                    }
                    if (newArr.isEmpty()) this.getPageCache().remove(editedKey);
                    else this.getPageCache().put(editedKey, newArr.toJSONString());
                } catch (Exception e) {
                    logger.warn("rccp_detarpt Failed to remove from edited cache, key=" + editedKey, e);
                }
            }

            if ("resentryentitydetail".equals(targetEntryKey)) {
                // detail 分录清除 value / origin 缓存
                this.getPageCache().remove("deta_value_" + absoluteRow + "_" + detaCacheKeySuffix);
                this.getPageCache().remove("deta_origin_" + absoluteRow + "_" + detaCacheKeySuffix);
                // edited 列表已清空时移除对应 cap 列表缓存
                if (this.getPageCache().get(editedKey) == null) {
                    removeDetaCapList(detaCacheKeySuffix);
                }
            } else {
                this.getPageCache().remove(cachePrefix + "_value_" + absoluteRow + "_" + targetField);
                this.getPageCache().remove(cachePrefix + "_origin_" + absoluteRow + "_" + targetField);
            }

            // The key is added even when the row is not on the current page, so the caller still
            // refreshes that entry.
            affectedEntryKeys.add(targetEntryKey);
        } catch (Exception ex) {
            logger.warn("rccp_detarpt Failed to clear edit cache for change row=" + changeRowIndex, ex);
        }
    }

}
