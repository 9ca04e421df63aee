/*
 * Keeps an editable log of cell changes (the changeentity entry) for a report form, and lets the
 * user switch, through a tree, between the current unsaved adjustment and saved rccp_adjustdeta
 * records (drafts and version history). propertyChanged screens each edit and hands it to
 * per-entry marking methods. treeNodeClick and afterDoOperation decide which log is shown and
 * which buttons are visible. The current log lives in the page cache as a JSON array under
 * changedata_cache, rebuilt into the entry on demand. Other page-cache keys carry state between
 * calls: the selected node, the chosen record id, whether the draft-name panel is open, and two
 * "1" flags that silence propertyChanged.
 */
package kd.mmc.rccp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RccpdetaRptFormPlugin extends AbstractReportFormPlugin
	implements SearchEnterListener,TreeNodeClickListener {

	private static final String ORCYCLEENTRYENTITY="orcycleentryentity";
    /** 分页页号     */
    private static final String PAGEINDEXORC = "pageindexorc";
    /** 每页条数     */
    private static final String PAGESIZEORC = "pagesizeorc";
	private static final String RESENTRYENTITYDETAIL="resentryentitydetail";
    /** 分页页号     */
    private static final String PAGEINDEXDETA = "pageindexdeta";
    /** 每页条数     */
    private static final String PAGESIZEDETA = "pagesizedeta";
    private static final String ORDERLOADENTRYENTITY = "orderloadentryentity";
    /** 分页页号     */
    private static final String PAGEINDEXORL = "pageindexorl";
    /** 每页条数     */
    private static final String PAGESIZEORL = "pagesizeorl";

    /**
     * Page-cache keys; the sync_ prefix suggests a sync map per entry, though nothing shown here
     * reads them.
     */
    private static final String SYNC_DETA_MAP = "sync_deta_map";
    private static final String SYNC_ORL_MAP = "sync_orl_map";
    /**
     * Property keys on changeentity rows that point a log row back at its source: entry key,
     * field, absolute row number and cache prefix.
     */
    private static final String CHANGE_SOURCE_ENTRY  = "sourceentrykey";
    private static final String CHANGE_SOURCE_FIELD  = "sourcefield";
    private static final String CHANGE_SOURCE_ROW    = "sourceabsoluterow";
    private static final String CHANGE_SOURCE_CACHE  = "sourcecacheprefix";
    /** 支持的日期格式 */
    private static final List<String> DATE_PATTERNS = Arrays.asList(
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd");

    /**
     * Further changeentity properties that store the before and after values, the source row's
     * primary-key field and value, and a main object id, so a saved log row still carries its
     * source identity.
     */
    private static final String CHANGE_SOURCE_OLD_VALUE = "sourceoldvalue";
    private static final String CHANGE_SOURCE_NEW_VALUE = "sourcenewvalue";
    private static final String CHANGE_SOURCE_PK_FIELD  = "sourcepkfield";
    private static final String CHANGE_SOURCE_PK_VALUE  = "sourcepkvalue";
    private static final String CHANGE_MAIN_OBJ_ID      = "mainobjid";

    private static final int DRAFT_SAVE_MAX_COUNT = 20;

	private static final String RCCP_ALLOCATION_DETAIL = "rccp_allocation_detail";

	/**
	 * Every message logged by this class starts with "rccp_detarpt" so its lines can be grepped
	 * together.
	 */
	private  Log logger = LogFactory.getLog(RccpdetaRptFormPlugin.class);
	
	@Override
	public void initialize() {
		// The page cache outlives a single call, so this flag makes initTreePlan run only the
		// first time initialize runs for this page.
		if (getPageCache().get("treeplan_inited") == null) {
			getPageCache().put("treeplan_inited", "1");
			initTreePlan();
		}
		// The draft-name panel starts hidden unless flexplan_visible was set by saveplanbtn or a
		// failed btnsave, so an open panel is not closed by a later initialize.
		if (getPageCache().get("flexplan_visible") == null) {
			getView().setVisible(false, new String[]{"flexplan"});
		}
		// 修改记录实体字段始终锁定
		lockChangeEntryFields();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each listener is attached only if its control exists on the form, so a layout without
		// the search box or the tree still opens.
		Search searchap=(Search) this.getControl("searchap");
		if(null!=searchap){
			searchap.addEnterListener(this);
		}
		TreeView treeView = (TreeView) this.getControl("treeplan");
		if (treeView != null) {
			treeView.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = String.valueOf(e.getNodeId());
		if (nodeId == null) return;
		// The clicked node id is kept so later calls know which tree node is active.
		getPageCache().put("treeplan_selected", nodeId);

		// Three node kinds are told apart by id: "currentadjust" rebuilds the unsaved log from the
		// cache, while "draft_<id>" and "versionhistory_<id>" load a saved record; for example
		// "draft_1024" stores 1024 in current_draft_id and loads record 1024.
		if ("currentadjust".equals(nodeId)) {
			loadCacheToChangeEntry();
			setTreeButtonVisible(true, false, false);
		} else if (nodeId.startsWith("draft_")) {
			String idStr = nodeId.substring("draft_".length());
			try {
				long recordId = Long.parseLong(idStr);
				getPageCache().put("current_draft_id", String.valueOf(recordId));
				loadAdjustDetaToEntry(recordId);
			} catch (NumberFormatException ex) {
				// A suffix that is not a long is only logged, and the draft buttons are still
				// shown below.
				logger.error("rccp_detarpt Invalid draft node id: " + nodeId, ex);
			}
			setTreeButtonVisible(false, true, false);
		} else if (nodeId.startsWith("versionhistory_")) {
			String idStr = nodeId.substring("versionhistory_".length());
			try {
				long recordId = Long.parseLong(idStr);
				getPageCache().put("current_draft_id", String.valueOf(recordId));
				loadAdjustDetaToEntry(recordId);
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid versionhistory node id: " + nodeId, ex);
			}
			setTreeButtonVisible(false, false, true);
		}
	}

	/** 根据树节点类型设置按钮可见性 */
	private void setTreeButtonVisible(boolean showCurrentAdjust, boolean showDraft, boolean showHistory) {
		// Exactly one button group is shown per node kind: edit actions for the current
		// adjustment, delete and load for a draft, load for a history version.
		getView().setVisible(showCurrentAdjust, new String[]{"syncbtn", "clearbtn","saveplanbtn"});
		getView().setVisible(showDraft, new String[]{"deletedraft"});
		getView().setVisible(showDraft, new String[]{"loaddraft"});
		getView().setVisible(showHistory, new String[]{"loadver"});
		// 每次切换树节点时重置面板
		getView().setVisible(false, new String[]{"flexplan"});
		getPageCache().remove("flexplan_visible");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if ("saveplanbtn".equals(operateKey)) {
			// Clear the plan name field and make the panel visible
			getModel().setValue("txtplan", null);
			getView().setVisible(true, new String[]{"flexplan"});
			getPageCache().put("flexplan_visible", "1");

		} else if ("btnsave".equals(operateKey)) {
			// Validate required name field before saving
			Object planName = getModel().getValue("txtplan");
			// A null, empty or whitespace-only name stops the save with a tip, and the panel stays
			// as it was.
			if (planName == null || planName.toString().trim().isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请输入草稿名称", "RccpdetaRptPlugin_10", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			// saveAdjustDeta() returns true on success, false on failure.
			if (!saveAdjustDeta()) {
				// save failed: keep the panel visible so the user can retry
				getView().setVisible(true, new String[]{"flexplan"});
				getPageCache().put("flexplan_visible", "1");
			} else {
				// save succeeded: close the panel
				getView().setVisible(false, new String[]{"flexplan"});
				getPageCache().remove("flexplan_visible");
			}
		} else if ("btnclose".equals(operateKey)) {
			getView().setVisible(false, new String[]{"flexplan"});
			getPageCache().remove("flexplan_visible");
		} else if ("syncbtn".equals(operateKey)) {
			syncAllRows();
		} else if ("loadver".equals(operateKey)) {
			// current_draft_id is set only by clicking a draft or history node, so loading is
			// refused until such a node has been clicked.
			String draftIdStr = getPageCache().get("current_draft_id");
			if (draftIdStr == null || draftIdStr.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请先选中版本历史节点", "RccpdetaRptPlugin_34", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			try {
				// The order matters: edits are cleared before the load so old changes do not mix
				// with the record's, and the loaded log is cached before replay so it becomes the
				// current adjustment.
				long recordId = Long.parseLong(draftIdStr);
				// 1. 清空当前编辑
				clearAllEdits();
				// 2. 从数据库加载该版本记录
				loadAdjustDetaToEntry(recordId);
				// 3. 快照刚加载的 change 到 pageCache（内存态）
				snapshotCurrentChangeEntryToCache();
				// 4. 以 change 为准 replay 到 source
				replayLoadedChangesToSource();
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid loadver draft id: " + draftIdStr, ex);
				return;
			}
			// Switch focus to currentadjust node
			getPageCache().put("treeplan_selected", "currentadjust");
			setTreeButtonVisible(true, false, false);
			TreeView treeView = (TreeView) this.getControl("treeplan");
			if (treeView != null) {
				TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
				treeView.focusNodeWithoutChildren(focusNode);
			}
			updateAdjustNodeCount();
		} else if ("loaddraft".equals(operateKey)) {
			// Same sequence as loadver, differing only in the tip shown when no node has been
			// chosen.
			String draftIdStr = getPageCache().get("current_draft_id");
			if (draftIdStr == null || draftIdStr.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请先选中草稿节点", "RccpdetaRptPlugin_35", "mmc-rccp-formplugin", new Object[0]));
				return;
			}
			try {
				long recordId = Long.parseLong(draftIdStr);
				// 1. 清空当前编辑
				clearAllEdits();
				// 2. 从数据库加载该草稿记录
				loadAdjustDetaToEntry(recordId);
				// 3. 快照刚加载的 change 到 pageCache（内存态）
				snapshotCurrentChangeEntryToCache();
				// 4. 以 change 为准 replay 到 source
				replayLoadedChangesToSource();
			} catch (NumberFormatException ex) {
				logger.error("rccp_detarpt Invalid loaddraft draft id: " + draftIdStr, ex);
				return;
			}
			// Switch focus to currentadjust node
			getPageCache().put("treeplan_selected", "currentadjust");
			setTreeButtonVisible(true, false, false);
			TreeView treeView = (TreeView) this.getControl("treeplan");
			if (treeView != null) {
				TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
				treeView.focusNodeWithoutChildren(focusNode);
			}
			updateAdjustNodeCount();
		} else if ("clearbtn".equals(operateKey)) {
			undoSelectedRows(true);
		} else if ("deletedraft".equals(operateKey)) {
			deleteDraftRecord();
		} else if ("refreshcurrentpage".equals(operateKey)) {
			refreshCurrentPage(getPageCache().get("refresh_entry_key"));
		}
	}

	/** 刷新当前页后：把该分录当前页的手工编辑值写回，并重新涂色 */
	private void refreshCurrentPage(String entryKey) {
		boolean deta = RESENTRYENTITYDETAIL.equals(entryKey);
		if (!deta && !ORDERLOADENTRYENTITY.equals(entryKey)) {
			return;
		}
		// Same page window and defaults as the apply methods: page 1 unless the index is an
		// Integer, size 20 unless the size parses.
		Object pageIndexVal = getModel().getValue(deta ? PAGEINDEXDETA : PAGEINDEXORL);
		Object pageSizeVal = getModel().getValue(deta ? PAGESIZEDETA : PAGESIZEORL);
		int pageIndex = pageIndexVal instanceof Integer ? (Integer) pageIndexVal : 1;
		int pageSize = 20;
		try {
			pageSize = Integer.parseInt(String.valueOf(pageSizeVal));
		} catch (Exception ignore) {
		}
		if (deta) {
			restoreDetaEditedValues(pageIndex, pageSize);
			applyDetaEditedStyles();
		} else {
			restoreOrlEditedValues(pageIndex, pageSize);
			applyOrlEditedStyles();
		}
	}

	/** 回放模式下写入模型：写回的值不再当作新的编辑校验和记录 */
	private void setReplayedValue(String fieldName, Object value, int rowIndex) {
		getPageCache().put("replaying_changes", "1");
		try {
			getModel().setValue(fieldName, value, rowIndex);
		} finally {
			getPageCache().remove("replaying_changes");
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 回放模式下不处理任何属性变化事件
		if ("1".equals(getPageCache().get("replaying_changes"))) {
			return;
		}
		// 日期纠错模式下也不处理
		if ("1".equals(getPageCache().get("orl_date_validating"))) {
			return;
		}
		String name = e.getProperty().getName();
		ChangeData[] changeDatas = e.getChangeSet();
		for (ChangeData changeData: changeDatas) {
			int rowIndex = changeData.getRowIndex();
			// 值未真正变化（含 null 与 "" 等）时跳过

			Object oldVal = changeData.getOldValue();
			Object newVal = changeData.getNewValue();
			// Values are compared as strings with null taken as "", so null to "" is skipped, and
			// Integer 5 to String "5" also counts as unchanged.
			String oldStr = oldVal == null ? "" : oldVal.toString();
			String newStr = newVal == null ? "" : newVal.toString();
			if (oldStr.equals(newStr)) continue;
			// Detail fields are logged with both old and new values; order-load fields with only
			// the old value.
			if (isDetaEditableField(name)) {
				markDetaEditedCell(name, rowIndex, changeData.getOldValue(), changeData.getNewValue());
			} else if (isOrlEditableField(name)) {
				// An order-load start or end date is logged only if validateAndAdjustOrlDate
				// returns true; a false result drops this change.
				if ("orloadplanstartdate".equals(name) || "orloadplanenddate".equals(name)) {
					if (!validateAndAdjustOrlDate(name, rowIndex, changeData.getOldValue())) {
						continue;
					}
				}
				markOrlEditedCell(name, rowIndex, changeData.getOldValue());
			} else if (CHANGE_READONLY_FIELDS.contains(name)) {
				// Any other listed read-only field is written back to its old value on the same
				// row, undoing the edit; the write is replayed so it does not come back here.
				setReplayedValue(name, oldVal, rowIndex);
			}
		}
	}

	/** 从 pageCache 的 changedata_cache 恢复修改记录到 changeentity 实体 */
	private void loadCacheToChangeEntry() {
		try {
			// The entry is always emptied first, so calling this twice never duplicates rows.
			String cacheStr = getPageCache().get("changedata_cache");
			getModel().deleteEntryData("changeentity");
			// Rows are written between beginInit and endInit, that is, as model initialization
			// rather than as user edits.
			getModel().beginInit();
			// A null, empty or "[]" cache leaves the entry empty, but it is still locked and
			// refreshed below.
			if (cacheStr != null && !cacheStr.isEmpty() && !"[]".equals(cacheStr)) {
				JSONArray allRows = JSONArray.parseArray(cacheStr);

				for (int i = 0; i < allRows.size(); i++) {
					JSONObject row = allRows.getJSONObject(i);

					// Entry row i matches JSON array position i, so the on-screen order follows
					// the cached order.
					getModel().insertEntryRow("changeentity", i);

					// 基本字段
					getModel().setValue("changetime", row.getString("changetime"), i);
					getModel().setValue("changetype", row.getString("changetype"), i);
					getModel().setValue("changeobject", row.getString("changeobject"), i);
					getModel().setValue("changefiled", row.getString("changefiled"), i);
					getModel().setValue("changevalue", row.getString("changevalue"), i);
					getModel().setValue("changestat", row.getString("changestat"), i);
					getModel().setValue("changedate", row.getString("changedate"), i);
					getModel().setValue("synctime", row.getString("synctime"), i);
					getModel().setValue("syncuserid", row.getString("syncuserid"), i);
					getModel().setValue("syncdesc", row.getString("syncdesc"), i);
					getModel().setValue("changeentryid", row.getString("changeentryid"), i);
					getModel().setValue(CHANGE_SOURCE_ENTRY, row.getString(CHANGE_SOURCE_ENTRY), i);
					getModel().setValue(CHANGE_SOURCE_FIELD, row.getString(CHANGE_SOURCE_FIELD), i);
					// The source row is read as an Integer and the main object id as a BigInteger;
					// every other cached value is read as a string.
					getModel().setValue(CHANGE_SOURCE_ROW, row.getInteger(CHANGE_SOURCE_ROW), i);
					getModel().setValue(CHANGE_SOURCE_CACHE, row.getString(CHANGE_SOURCE_CACHE), i);
					getModel().setValue(CHANGE_SOURCE_OLD_VALUE, row.getString(CHANGE_SOURCE_OLD_VALUE), i);
					getModel().setValue(CHANGE_SOURCE_NEW_VALUE, row.getString(CHANGE_SOURCE_NEW_VALUE), i);
					getModel().setValue(CHANGE_SOURCE_PK_FIELD, row.getString(CHANGE_SOURCE_PK_FIELD), i);
					getModel().setValue(CHANGE_SOURCE_PK_VALUE, row.getString(CHANGE_SOURCE_PK_VALUE), i);
					getModel().setValue(CHANGE_MAIN_OBJ_ID, row.getBigInteger(CHANGE_MAIN_OBJ_ID), i);
				}
			}
			getModel().endInit();
			lockChangeEntryFields();
			getView().updateView("changeentity");
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to restore changeentity from cache", ex);
		}
	}
	/* ===================================================================
	 *  内部工具方法
	 * =================================================================== */

	/** 设置模型字段值，忽略异常 */
	private void safeSetModelValue(String fieldName, Object value, int rowIndex) {
		// A failure on one field is swallowed, so the remaining fields of the same row are still
		// written.
		try {
			getModel().setValue(fieldName, value, rowIndex);
		} catch (Exception ignore) {}
	}

	private Object safeGetModelValue(String fieldName, int rowIndex) {
		try {
			// Returns null on any failure, so callers cannot tell a missing field from an empty
			// one.
			return getModel().getValue(fieldName, rowIndex);
		} catch (Exception ex) {
			return null;
		}
	}

	private Object safeGetDynamicValue(DynamicObject row, String fieldName) {
		try {
			return row.get(fieldName);
		} catch (Exception ex) {
			return null;
		}
	}

	private Integer parseIntegerSafely(Object value) {
		// null, an empty string or non-integer text give null; for example "12" gives 12, but
		// "12.0" and "abc" give null.
		if (value == null) return null;
		String text = String.valueOf(value);
		if (StringUtils.isEmpty(text)) return null;
		try {
			return Integer.parseInt(text);
		} catch (Exception ex) {
			return null;
		}
	}

	private void safeSetDynamicValue(DynamicObject row, String fieldName, Object value) {
		try {
			row.set(fieldName, value);
		} catch (Exception ignore) {}
	}

	/** 设置修改记录实体的来源映射字段（含原值/新值/PK信息） */
	private void setChangeSourceFields(int rowIndex, String sourceEntryKey,
			String sourceField, Integer sourceAbsoluteRow, String sourceCachePrefix,
			String sourceOldValue, String sourceNewValue, String sourcePkField, String sourcePkValue) {
		// Each field is set on its own through safeSetModelValue, so a missing property skips only
		// that field.
		safeSetModelValue(CHANGE_SOURCE_ENTRY, sourceEntryKey, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_FIELD, sourceField, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_ROW, sourceAbsoluteRow, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_CACHE, sourceCachePrefix, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_OLD_VALUE, sourceOldValue, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_NEW_VALUE, sourceNewValue, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_PK_FIELD, sourcePkField, rowIndex);
		safeSetModelValue(CHANGE_SOURCE_PK_VALUE, sourcePkValue, rowIndex);
	}

	/** 根据来源 entry+field+row 查找 changeentity 中的行索引 */
	private int findChangeEntryModelRow(String sourceEntryKey, String sourceField, int sourceAbsoluteRow) {
		try {
			// A linear scan that returns the first row matching entry key, field and absolute row
			// whose changestat is not "B"; rows lacking any of the three keys are skipped, and -1
			// means no match or an error.
			int rowCount = getModel().getEntryRowCount("changeentity");
			for (int i = 0; i < rowCount; i++) {
				Object entryKeyObj = safeGetModelValue(CHANGE_SOURCE_ENTRY, i);
				Object fieldObj = safeGetModelValue(CHANGE_SOURCE_FIELD, i);
				Object rowObj = safeGetModelValue(CHANGE_SOURCE_ROW, i);
				if (entryKeyObj == null || fieldObj == null || rowObj == null) continue;
				if (sourceEntryKey.equals(entryKeyObj.toString())
						&& sourceField.equals(fieldObj.toString())
						&& sourceAbsoluteRow == parseIntOrNeg(rowObj)) {
					// 跳过状态为 B 的记录
					Object statObj = safeGetModelValue("changestat", i);
					if (!"B".equals(statObj == null ? null : statObj.toString())) {
						return i;
					}
				}
			}
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to find change entry model row", ex);
		}
		return -1;
	}

	/**
	 * null or unparsable text gives -1; for example "7" gives 7 and "x" gives -1.
	 */
	private int parseIntOrNeg(Object value) {
		if (value == null) return -1;
		try { return Integer.parseInt(value.toString()); } catch (Exception e) { return -1; }
	}

	/** 从 pageCache 的 changedata_cache 中删除指定来源的记录 */
	private void removeChangeDataCacheRow(String sourceEntryKey, String sourceField, int sourceAbsoluteRow) {
		try {
			String cacheStr = getPageCache().get("changedata_cache");
			if (cacheStr == null || cacheStr.isEmpty()) return;
			// The cache array is rebuilt keeping non-matching rows, so every matching row that is
			// not "B" is dropped, not just the first one.
			JSONArray arr = JSONArray.parseArray(cacheStr);
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < arr.size(); i++) {
				JSONObject row = arr.getJSONObject(i);
				String entryKey = row.getString(CHANGE_SOURCE_ENTRY);
				String field = row.getString(CHANGE_SOURCE_FIELD);
				// getIntValue returns 0 when the key is absent, so a cached row with no source row
				// number is treated as row 0.
				int absRow = row.getIntValue(CHANGE_SOURCE_ROW);
				String changestat = row.getString("changestat");
				boolean match = sourceEntryKey.equals(entryKey)
						&& sourceField.equals(field)
						&& sourceAbsoluteRow == absRow
						&& !"B".equals(changestat);  // B 记录保留
				if (!match) {
					newArr.add(row);
				}
			}
			getPageCache().put("changedata_cache", newArr.toJSONString());
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to remove changedata_cache row", ex);
		}
	}

	/** 将 rccp_adjustdeta 数据库记录加载到 changeentity 实体和草稿名称 txtplan */
	private void loadAdjustDetaToEntry(long recordId) {
		try {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(recordId), "rccp_adjustdeta");
			// An unknown id returns silently, leaving the name and the entry as they were.
			if (record == null) return;
			getModel().setValue("txtplan", record.getString("name"));

			DynamicObjectCollection srcEntries = record.getDynamicObjectCollection("changeentity");
			// The entry is emptied before the record's rows are copied in, so the shown log is
			// exactly the record's log.
			getModel().deleteEntryData("changeentity");
			getModel().beginInit();
			for (int i = 0; i < srcEntries.size(); i++) {
				DynamicObject srcRow = srcEntries.get(i);

				getModel().insertEntryRow("changeentity", i);

				// 基本字段
				getModel().setValue("changetime", srcRow.get("changetime"), i);
				getModel().setValue("changetype", srcRow.get("changetype"), i);
				getModel().setValue("changeobject", srcRow.get("changeobject"), i);
				getModel().setValue("changefiled", srcRow.get("changefiled"), i);
				getModel().setValue("changevalue", srcRow.get("changevalue"), i);
				getModel().setValue("changestat", srcRow.get("changestat"), i);
				getModel().setValue("changedate", srcRow.get("changedate"), i);
				getModel().setValue("synctime", srcRow.get("synctime"), i);
				// The user reference is copied from its syncuserid_id property, and changeentryid
				// takes the stored entry row's id, linking each log row to its persisted row.
				getModel().setValue("syncuserid", Long.valueOf(srcRow.getLong("syncuserid_id")), i);
				getModel().setValue("syncdesc", srcRow.getString("syncdesc"), i);
				getModel().setValue("changeentryid", Long.valueOf(srcRow.getLong("id")), i);

				// 映射字段（从数据库读取持久化值）
				safeSetModelValue(CHANGE_SOURCE_ENTRY, safeGetDynamicValue(srcRow, CHANGE_SOURCE_ENTRY), i);
				safeSetModelValue(CHANGE_SOURCE_FIELD, safeGetDynamicValue(srcRow, CHANGE_SOURCE_FIELD), i);
				safeSetModelValue(CHANGE_SOURCE_ROW,
						safeGetDynamicValue(srcRow, CHANGE_SOURCE_ROW), i);
				safeSetModelValue(CHANGE_SOURCE_CACHE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_CACHE), i);
				safeSetModelValue(CHANGE_SOURCE_OLD_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_OLD_VALUE), i);
				safeSetModelValue(CHANGE_SOURCE_NEW_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_NEW_VALUE), i);
				safeSetModelValue(CHANGE_SOURCE_PK_FIELD, safeGetDynamicValue(srcRow, CHANGE_SOURCE_PK_FIELD), i);
				safeSetModelValue(CHANGE_SOURCE_PK_VALUE, safeGetDynamicValue(srcRow, CHANGE_SOURCE_PK_VALUE), i);
				safeSetModelValue(CHANGE_MAIN_OBJ_ID, safeGetDynamicValue(srcRow, CHANGE_MAIN_OBJ_ID), i);
			}
			getModel().endInit();
			// This method never touches changedata_cache; loadver and loaddraft snapshot the
			// loaded log afterwards, while a tree click only displays it.
			lockChangeEntryFields();
			getView().updateView("changeentity");
			getView().updateView("txtplan");
		} catch (Exception ex) {
			logger.error("rccp_detarpt Failed to load rccp_adjustdeta entry, id=" + recordId, ex);
		}
	}

	/*
	 * Backs a report form that keeps an editable detail grid and a "changeentity" list of pending
	 * changes in step, with a tree that groups the current adjustment, saved drafts and history
	 * versions. Edits to detail cells are tracked in page-cache keys by absolute row and field. An
	 * edit that returns a cell to its first value removes that cell's change row and marker again. A
	 * JSON snapshot of the change rows under "changedata_cache" supplies the count shown on the
	 * current-adjustment node. Each tree rebuild also serializes the top nodes under a synthetic
	 * "_root_" node into "treeplan_cache", which the search handler walks to step through matches on
	 * repeated Enter presses.
	 */
	/*
	 * Per-instance logger; every message is prefixed with rccp_detarpt so entries from this form
	 * can be filtered together.
	 */

    /**
     * 将当前changeentity完整快照写入cache
     */
    private void snapshotCurrentChangeEntryToCache() {
        try {
            // The whole array is built before it is written, so an exception part way through
            // leaves the previously cached snapshot in place rather than a partial one.
            JSONArray arr = new JSONArray();
            int rowCount = getModel().getEntryRowCount("changeentity");
            for (int i = 0; i < rowCount; i++) {
                JSONObject row = new JSONObject();
                row.put("changetime",      strVal(getModel().getValue("changetime",      i)));
                row.put("changetype",      strVal(getModel().getValue("changetype",      i)));
                row.put("changeobject",    strVal(getModel().getValue("changeobject",    i)));
                row.put("changefiled",     strVal(getModel().getValue("changefiled",     i)));
                row.put("changevalue",     strVal(getModel().getValue("changevalue",     i)));
                row.put("changestat",      strVal(getModel().getValue("changestat",      i)));
                row.put("changedate",      strVal(getModel().getValue("changedate",      i)));
                row.put("synctime",        strVal(getModel().getValue("synctime",        i)));
                Object syncUser = getModel().getValue("syncuserid", i);
                row.put("syncuserid",      strVal(syncUser instanceof DynamicObject ? ((DynamicObject) syncUser).getPkValue() : syncUser));
                row.put("syncdesc",        strVal(getModel().getValue("syncdesc",        i)));
                row.put("changeentryid",   strVal(getModel().getValue("changeentryid",   i)));
                row.put("sourceentrykey",  strVal(safeGetModelValue("sourceentrykey",  i)));
                row.put("sourcefield",     strVal(safeGetModelValue("sourcefield",     i)));
                // The source row is stored as a number. A null or empty value becomes -1, while
                // non-numeric text makes parseInt throw and aborts the whole snapshot through the
                // catch below.
                Object sourceRowObj = safeGetModelValue("sourceabsoluterow", i);
                row.put("sourceabsoluterow",
                        sourceRowObj != null && !StringUtils.isEmpty(String.valueOf(sourceRowObj))
                                ? Integer.parseInt(String.valueOf(sourceRowObj)) : -1);
                row.put("sourcecacheprefix", strVal(safeGetModelValue("sourcecacheprefix", i)));
                row.put("sourceoldvalue",    strVal(safeGetModelValue("sourceoldvalue",    i)));
                row.put("sourcenewvalue",    strVal(safeGetModelValue("sourcenewvalue",    i)));
                row.put("sourcepkfield",     strVal(safeGetModelValue("sourcepkfield",     i)));
                row.put("sourcepkvalue",     strVal(safeGetModelValue("sourcepkvalue",     i)));
                row.put("mainobjid", strVal(safeGetModelValue("mainobjid", i)));
                arr.add(row);
            }
            // Readers of this key only parse the string and take its size, so the row count
            // written here becomes the N in the current-adjustment node text.
            getPageCache().put("changedata_cache", arr.toJSONString());
        } catch (Exception ex) {
            logger.error("rccp_detarpt Failed to snapshot current changeentity to cache", ex);
        }
    }

    private void initTreePlan() {
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        // Counts rows from the last snapshot; with no snapshot yet the label reads zero instead of
        // failing.
        int changeRowCount = (getPageCache().get("changedata_cache") != null)
                ? JSONArray.parseArray(getPageCache().get("changedata_cache")).size() : 0;
        TreeNode currentEditNode = new TreeNode("", "currentedit", ResManager.loadKDString("当前编辑", "RccpdetaRptPlugin_01", "mmc-rccp-formplugin", new Object[0]));
        currentEditNode.setIsOpened(true);
        currentEditNode.setDisabled(true);
        String adjustNodeText = String.format(ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]), new Object[]{Integer.valueOf(changeRowCount)});
        // The adjust node is set as the child of the current-edit node and is also added to the
        // view on its own below, carrying its parent id "currentedit".
        TreeNode currentAdjustNode = new TreeNode("currentedit", "currentadjust", adjustNodeText);
        List<TreeNode> children = new ArrayList<>(5);
        children.add(currentAdjustNode);
        currentEditNode.setChildren(children);
        TreeNode draftNode = new TreeNode("", "draft", ResManager.loadKDString("草稿", "RccpdetaRptPlugin_03", "mmc-rccp-formplugin", new Object[0]));
        draftNode.setDisabled(true);
        draftNode.setIsOpened(true);
        TreeNode historyNode = new TreeNode("", "versionhistory", ResManager.loadKDString("历史版本", "RccpdetaRptPlugin_15", "mmc-rccp-formplugin", new Object[0]));
        historyNode.setDisabled(true);
        historyNode.setIsOpened(true);
        // Clearing first keeps repeated calls from stacking duplicate nodes.
        treeView.deleteAllNodes();
        treeView.addNode(currentEditNode);
        treeView.addNode(currentAdjustNode);
        treeView.addNode(draftNode);
        treeView.addNode(historyNode);
        // Draft and history nodes have no children here, so until reloadDraftNodes runs, search
        // can match only the fixed group nodes and the adjust node.
        TreeNode rootForSearch = new TreeNode("", "_root_", "root");
        List<TreeNode> topNodes = new ArrayList<>(5);
        topNodes.add(currentEditNode);
        topNodes.add(draftNode);
        topNodes.add(historyNode);
        rootForSearch.setChildren(topNodes);
        getPageCache().put("treeplan_cache", SerializationUtils.toJsonString(rootForSearch));
    }

    private List<TreeNode> loadDraftChildren() {
        return loadAdjustDetaNodes("draft", true);
    }

    private List<TreeNode> loadHistoryChildren() {
        return loadAdjustDetaNodes("versionhistory", false);
    }

    /**
     * 查询 rccp_adjustdeta，根据 isDraft 过滤：
     * isDraft=true  → logid=0（草稿）
     * isDraft=false → logid非0（历史版本，logid 对应 rccp_calculate_log.id）
     */
    private List<TreeNode> loadAdjustDetaNodes(String parentId, boolean isDraft) {
        List<TreeNode> children = new ArrayList<>(5);
        try {
            // Only records created by the signed-in user are listed, newest first.
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            QFilter creatorFilter = new QFilter("creator", "=", Long.valueOf(currUserId));
            DynamicObjectCollection records = QueryServiceHelper.query("rccp_adjustdeta", "id,name,logid", new QFilter[]{creatorFilter}, "createtime desc");
            if (records != null) {
                for (DynamicObject record : records) {
                    long logid = record.getLong("logid");
                    // One query serves both groups: logid 0 keeps the record for drafts, any other
                    // logid keeps it for history, and the flag comparison skips the rest.
                    boolean isZero = (logid == 0L);
                    if (isDraft != isZero) {
                        continue;
                    }
                    String id = String.valueOf(record.getLong("id"));
                    String name = record.getString("name");
                    int entryCount = 0;
                    try {
                        // Loads the full record once per listed row just to count its change
                        // entries, so listing cost grows with the number of records. A failed load
                        // leaves the count at 0 but still adds the node.
                        DynamicObject fullRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(record.getLong("id")), "rccp_adjustdeta");
                        if (fullRecord != null) {
                            DynamicObjectCollection entries = fullRecord.getDynamicObjectCollection("changeentity");
                            entryCount = (entries == null) ? 0 : entries.size();
                        }
                    } catch (Exception ex2) {
                        this.logger.warn("rccp_detarpt Failed to load entry count for rccp_adjustdeta id=" + id, ex2);
                    }
                    String nodeText;
                    if (!isDraft) {
                        String calcNumber = "";
                        try {
                            // For history rows the label uses the number of the calculate log
                            // whose id equals logid. A missing log or a failed query leaves the
                            // number empty, giving a label such as "（3）".
                            DynamicObject calcLog = QueryServiceHelper.queryOne("rccp_calculate_log", "id,number", new QFilter[]{
                                    new QFilter("id", "=", Long.valueOf(logid))});
                            if (calcLog != null) {
                                calcNumber = calcLog.getString("number");
                                if (calcNumber == null) {
                                    calcNumber = "";
                                }
                            }
                        } catch (Exception ex3) {
                            this.logger.warn("rccp_detarpt Failed to load number for rccp_calculate_log id=" + logid, ex3);
                        }
                        nodeText = calcNumber + "（" + entryCount + "）";
                    } else {
                        nodeText = name + "（" + entryCount + "）";
                    }
                    // Node ids join the group and the record id, for example draft_1001 or
                    // versionhistory_1001, so ids stay distinct across the two groups.
                    TreeNode node = new TreeNode(parentId, parentId + "_" + id, nodeText);
                    children.add(node);
                }
            }
        } catch (Exception ex) {
            // An outer failure returns whatever nodes were built before it, possibly an empty
            // list.
            this.logger.error("rccp_detarpt Failed to load adjustdeta nodes, parentId=" + parentId, ex);
        }
        return children;
    }

    /**
     * 重新加载草稿及历史版本子节点并刷新树控件
     */
    private void reloadDraftNodes() {
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        // Both lists are fetched before the tree is cleared, so the queries finish before any node
        // is removed from the view.
        List<TreeNode> draftChildren = loadDraftChildren();
        List<TreeNode> historyChildren = loadHistoryChildren();
        int changeRowCount = (getPageCache().get("changedata_cache") != null)
                ? JSONArray.parseArray(getPageCache().get("changedata_cache")).size() : 0;
        TreeNode currentEditNode = new TreeNode("", "currentedit", ResManager.loadKDString("当前编辑", "RccpdetaRptPlugin_01", "mmc-rccp-formplugin", new Object[0]));
        currentEditNode.setIsOpened(true);
        currentEditNode.setDisabled(true);
        String adjustNodeText = String.format(ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]), new Object[]{Integer.valueOf(changeRowCount)});
        List<TreeNode> adjustChildren = new ArrayList<>(5);
        adjustChildren.add(new TreeNode("currentedit", "currentadjust", adjustNodeText));
        currentEditNode.setChildren(adjustChildren);
        TreeNode draftNode = new TreeNode("", "draft", ResManager.loadKDString("草稿", "RccpdetaRptPlugin_03", "mmc-rccp-formplugin", new Object[0]));
        draftNode.setDisabled(true);
        draftNode.setIsOpened(true);
        draftNode.setChildren(draftChildren);
        TreeNode historyNode = new TreeNode("", "versionhistory", ResManager.loadKDString("历史版本", "RccpdetaRptPlugin_15", "mmc-rccp-formplugin", new Object[0]));
        historyNode.setDisabled(true);
        historyNode.setIsOpened(true);
        historyNode.setChildren(historyChildren);
        treeView.deleteAllNodes();
        treeView.addNode(currentEditNode);
        // Each child is added to the view after its parent, so it appears under the node named by
        // its parentid.
        for (TreeNode child : adjustChildren) treeView.addNode(child);
        treeView.addNode(draftNode);
        for (TreeNode child : draftChildren) treeView.addNode(child);
        treeView.addNode(historyNode);
        for (TreeNode child : historyChildren) treeView.addNode(child);
        getView().updateView("treeplan");
        TreeNode rootForSearch = new TreeNode("", "_root_", "root");
        List<TreeNode> topNodes = new ArrayList<>(5);
        topNodes.add(currentEditNode);
        topNodes.add(draftNode);
        topNodes.add(historyNode);
        rootForSearch.setChildren(topNodes);
        // Replaces the search tree so later searches also match draft and history entries.
        getPageCache().put("treeplan_cache", SerializationUtils.toJsonString(rootForSearch));
    }

    /**
     * 搜索框回车事件：按节点名称搜索并依次定位
     */
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();
        String treeJson = getPageCache().get("treeplan_cache");
        if (StringUtils.isBlank(treeJson)) {
            return;
        }
        TreeNode rootNode;
        try {
            rootNode = SerializationUtils.fromJsonString(treeJson, TreeNode.class);
        } catch (Exception ex) {
            this.logger.error("rccp_detarpt Failed to parse treeplan tree node", ex);
            return;
        }
        TreeView treeView = (TreeView)getControl("treeplan");
        if (treeView == null) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String pageId = getView().getPageId();
        // Keys include the page id, tying the match list, the last search text and the cursor to
        // this page view.
        String matchNodesCacheKey = pageId + "_treeplan_matchNodes";
        String oldSearchTextCacheKey = pageId + "_treeplan_oldSearchText";
        String searchIndexCacheKey = pageId + "_treeplan_searchIndex";
        // The previous text is read before the new text overwrites it. The first search on a page
        // has no previous text, so it relies on the blank match cache to trigger fresh matching.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // New text or an empty match cache rebuilds the matches and resets the cursor; the same
        // text again reuses the stored list and advances. With three matches, Enter presses focus
        // matches 0, 1 and 2, the fourth press shows the finished tip and resets to 0, and the
        // fifth starts over.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
        } else {
            treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
        }
        if (treeNodes != null && !treeNodes.isEmpty()) {
            String indexStr = pageCache.get(searchIndexCacheKey);
            int index = StringUtils.isNotEmpty(indexStr) ? Integer.parseInt(indexStr) : 0;
            if (index < treeNodes.size()) {
                TreeNode target = treeNodes.get(index);
                // Expands the target's parent first so the focused node is visible even inside a
                // collapsed branch.
                treeView.showNode(target.getParentid());
                treeView.focusNode(target);
                index++;
                pageCache.put(searchIndexCacheKey, String.valueOf(index));
            } else {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索", "RccpdetaRptPlugin_05", "mmc-rccp-formplugin", new Object[0]));
                pageCache.put(searchIndexCacheKey, "0");
            }
        } else {
            // With no matches the empty list is still stored. The next Enter with the same text
            // therefore reads an empty list again and repeats this notice.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
            getView().showTipNotification(ResManager.loadKDString("未找到匹配节点", "RccpdetaRptPlugin_04", "mmc-rccp-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新"当前调整（N）"树节点的数量显示
     */
    private void updateAdjustNodeCount() {
        TreeView treeView = (TreeView) getControl("treeplan");
        if (treeView == null) {
            return;
        }
        String cacheStr = getPageCache().get("changedata_cache");
        // Treats both a missing and an empty cache as zero changes.
        int count = (cacheStr == null || cacheStr.isEmpty()) ? 0 : JSONArray.parseArray(cacheStr).size();
        String adjustNodeText = String.format(
                ResManager.loadKDString("当前调整（%s）", "RccpdetaRptPlugin_02", "mmc-rccp-formplugin", new Object[0]),
                Integer.valueOf(count));
        // Uses the same parent and node ids as the tree builders so updateNode targets the
        // existing adjust node.
        TreeNode adjustNode = new TreeNode("currentedit", "currentadjust", adjustNodeText);
        treeView.updateNode(adjustNode);
        getView().updateView("treeplan");
    }

    /**
     * 判断字段名是否为明细可编辑字段：num1~num120
     */
    private boolean isDetaEditableField(String fieldName) {
        // Example: num7 and num120 pass, while num0, num121 and numA fail. Because parseInt is
        // used, forms such as num007 or num+5 also pass.
        if (fieldName == null || !fieldName.startsWith("num")) {
            return false;
        }
        String suffix = fieldName.substring("num".length());
        try {
            int num = Integer.parseInt(suffix);
            return num >= 1 && num <= 120;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 标记明细分录编辑格：pageCache缓存 + 黄色背景 + 变更明细记录
     */
    private void markDetaEditedCell(String fieldName, int rowIndex, Object oldValue, Object newValue) {
        // The new value is trimmed, so " 12 " and "12" count as the same edit.
        String newValStr = (newValue == null) ? "" : newValue.toString().trim();
        int pageIndex = 1, pageSize = 20;
        // The page index is used only when the model returns an Integer; otherwise page 1 is
        // assumed. The page size falls back to 20 if it is missing or cannot be parsed.
        Object pageIndexVal = getModel().getValue("pageindexdeta");
        Object pageSizeVal = getModel().getValue("pagesizedeta");
        if (pageIndexVal instanceof Integer) {
            pageIndex = ((Integer) pageIndexVal).intValue();
        }
        if (pageSizeVal != null) {
            try {
                pageSize = Integer.parseInt(pageSizeVal.toString());
            } catch (Exception e) {
                pageSize = 20;
            }
        }
        // Turns a row on the current page into a row across all pages, so marks survive paging.
        // For example, page 3 with size 20 and row 5 gives 45.
        int absoluteRow = (pageIndex - 1) * pageSize + rowIndex;
        String caption = getDetaFieldCaption(fieldName);
        // The suffix is "cap_" plus the caption when getDetaFieldCaption returns one, and the raw
        // field name otherwise. All per-cell keys below share this suffix.
        String cacheKeySuffix = (caption != null) ? "cap_" + caption : fieldName;
        String cacheKey = "deta_edited_" + cacheKeySuffix;
        // The origin key holds the value from before the first edit of this cell and is written
        // only once, so later edits compare against that first value.
        String originKey = "deta_origin_" + absoluteRow + "_" + cacheKeySuffix;
        String originCacheVal = getPageCache().get(originKey);
        if (originCacheVal != null) {
            String originStr = originCacheVal.trim();
            boolean backToOrigin = false;
            try {
                // Values are compared as numbers, so 10, 10.0 and 10.00 match and an empty value
                // counts as zero. If either side is not numeric, the trimmed strings are compared
                // instead.
                BigDecimal bdNew = newValStr.isEmpty() ? BigDecimal.ZERO
                        : new BigDecimal(newValStr);
                BigDecimal bdOrigin = originStr.isEmpty() ? BigDecimal.ZERO
                        : new BigDecimal(originStr);
                backToOrigin = bdNew.compareTo(bdOrigin) == 0;
            } catch (NumberFormatException nfe) {
                backToOrigin = newValStr.equals(originStr);
            }
            // Undo path: the cell is back at its first value. Its value and origin entries, its
            // row in the edited list, its change-entry row and its cached change data are all
            // cleared.
            if (backToOrigin) {
                getPageCache().remove("deta_value_" + absoluteRow + "_" + cacheKeySuffix);
                getPageCache().remove(originKey);
                String existingCache = getPageCache().get(cacheKey);
                if (StringUtils.isNotEmpty(existingCache)) {
                    try {
                        JSONArray arr = JSONArray.parseArray(existingCache);
                        JSONArray newArr = new JSONArray();
                        for (int i = 0; i < arr.size(); i++) {
                            if (arr.getIntValue(i) != absoluteRow) {
                                newArr.add(arr.getIntValue(i));
                            }
                        }
                        // When no row of this suffix stays edited, the key is dropped and
                        // removeDetaCapList is called for the suffix.
                        if (newArr.isEmpty()) {
                            getPageCache().remove(cacheKey);
                            removeDetaCapList(cacheKeySuffix);
                        } else {
                            getPageCache().put(cacheKey, newArr.toJSONString());
                        }
                    } catch (Exception e) { }
                }
                int existModelRow = findChangeEntryModelRow("resentryentitydetail",
                        caption != null ? caption : fieldName, absoluteRow);
                if (existModelRow >= 0) {
                    // The row is deleted between beginInit and endInit, so the model treats the
                    // removal as initialization rather than as a user edit.
                    getModel().beginInit();
                    getModel().deleteEntryRow("changeentity", existModelRow);
                    getModel().endInit();
                    // lockChangeEntryFields is applied again after the deletion, then the change
                    // grid is refreshed.
                    lockChangeEntryFields();
                    getView().updateView("changeentity");
                }
                removeChangeDataCacheRow("resentryentitydetail",
                        caption != null ? caption : fieldName, absoluteRow);
                applyDetaEditedStyles();
                // Only this undo path calls updateAdjustNodeCount directly.
                updateAdjustNodeCount();
                return;
            }
        }
        String existingCache = getPageCache().get(cacheKey);
        // A set keeps each absolute row once, however often the cell is edited. If the stored list
        // cannot be parsed, the earlier rows are dropped and only this row is kept.
        Set<Integer> editedRows = new HashSet<>();
        if (StringUtils.isNotEmpty(existingCache)) {
            try {
                JSONArray arr = JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    editedRows.add(Integer.valueOf(arr.getIntValue(i)));
                }
            } catch (Exception ex) {
                editedRows = new HashSet<>();
            }
        }
        editedRows.add(Integer.valueOf(absoluteRow));
        getPageCache().put(cacheKey, JSONArray.toJSONString(new ArrayList<>(editedRows)));
        addDetaCapList(cacheKeySuffix);
        addDetaYellowCell(cacheKeySuffix, absoluteRow);
        String valueCacheKey = "deta_value_" + absoluteRow + "_" + cacheKeySuffix;
        getPageCache().put(valueCacheKey, newValStr);
        // Example: a first edit from 10 to 12 stores origin 10 and value 12. A second edit to 15
        // keeps origin 10, and a later edit back to 10 takes the undo path above.
        if (getPageCache().get(originKey) == null) {
            getPageCache().put(originKey, (oldValue == null) ? "" : oldValue.toString());
        }
        // The change entry receives both the row on the page and the absolute row, along with the
        // trimmed new value.
        recordDetaChangeEntry(fieldName, rowIndex, absoluteRow, oldValue, newValStr);
        applyDetaEditedStyles();
    }

    /**
     * 将编辑行加入黄色标记列表（pageCache: deta_yellow_cells）
     * 格式为 ["cacheKeySuffix:absoluteRow", ...]
     */
    private void addDetaYellowCell(String cacheKeySuffix, int absoluteRow) {
        String yellowCellsKey = "deta_yellow_cells";
        String existing = getPageCache().get(yellowCellsKey);
        // A LinkedHashSet drops repeats while keeping first-insertion order, so editing num5 on
        // row 45 twice leaves a single "num5:45" entry.
        Set<String> cells = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(existing)) {
            try {
                JSONArray arr = JSONArray.parseArray(existing);

                for (int i = 0; i < arr.size(); i++) {
                    cells.add(arr.getString(i));
                }

            } catch (Exception ignored) { }
        }
        cells.add(cacheKeySuffix + ":" + absoluteRow);
        getPageCache().put(yellowCellsKey, JSONArray.toJSONString(new ArrayList<>(cells)));
    }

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
	/*
	 * Report form plugin that also listens for search-enter and tree-node clicks; all edit state it
	 * keeps lives in the page cache under the orl_ and deta_ key prefixes.
	 */
	/*
	 * Used only to log failures that the methods below swallow, so a failed edit leaves a log
	 * entry but never an error for the user.
	 */

    /** 取字段控件的显示名称 */
    private String getDetaFieldCaption(String fieldName) {
        // Returns null instead of throwing when the control is missing, is not a TextEdit (the
        // cast fails and is caught), or has no display name.
        try {
            TextEdit textField = this.getControl(fieldName);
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
        Set<String> set = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(listStr)) {
            try {
                JSONArray arr = JSONArray.parseArray(listStr);
                for (int i = 0; i < arr.size(); i++) {
                    set.add(arr.getString(i));
                }
            } catch (Exception ignored) {}
        }
        // If the cached JSON cannot be parsed, the set stays empty and the list is rebuilt holding
        // only this key.
        set.add(cacheKeySuffix);
        this.getPageCache().put("deta_caplist", JSONArray.toJSONString(new ArrayList<>(set)));
    }

    /** 从 deta_caplist 缓存列表中移除 key */
    private void removeDetaCapList(String cacheKeySuffix) {
        String listStr = this.getPageCache().get("deta_caplist");
        // Nothing is cached, so there is nothing to remove.
        if (StringUtils.isEmpty(listStr)) return;
        try {
            JSONArray arr = JSONArray.parseArray(listStr);
            JSONArray newArr = new JSONArray();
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
            Date startDate = null;
            Date endDate = null;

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
    private Date toDate(Object val) {
        // A Long is taken as epoch milliseconds. Any type other than Date, Long or String gives
        // null.
        if (val instanceof Date) return (Date) val;
        if (val instanceof Long) return new Date((Long) val);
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
        Set<Integer> editedRows = new HashSet<>(16);
        if (StringUtils.isNotEmpty(existingCache)) {
            try {
                JSONArray arr = JSONArray.parseArray(existingCache);
                for (int i = 0; i < arr.size(); i++) {
                    editedRows.add(arr.getIntValue(i));
                }
            } catch (Exception ignored) {
                // A corrupt cached list is dropped and the list restarts with only this row.
                editedRows = new HashSet<>(16);
            }
        }
        editedRows.add(absoluteRow);
        this.getPageCache().put(cacheKey, JSONArray.toJSONString(new ArrayList<>(editedRows)));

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
        Set<String> cells = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(existing)) {
            try {
                JSONArray arr = JSONArray.parseArray(existing);
                for (int i = 0; i < arr.size(); i++) {
                    cells.add(arr.getString(i));
                }
            } catch (Exception ignored) {}
        }
        cells.add(fieldName + ":" + absoluteRow);
        this.getPageCache().put(orl_yellow_cells, JSONArray.toJSONString(new ArrayList<>(cells)));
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
            String changeField;
            if ("orloadplanstartdate".equals(fieldName)) {
                changeField = ResManager.loadKDString("计划开工日期", "RccpdetaRptPlugin_20", "mmc-rccp-formplugin", new Object[0]);
            } else if ("orloadplanenddate".equals(fieldName)) {
                changeField = ResManager.loadKDString("计划完工日期", "RccpdetaRptPlugin_21", "mmc-rccp-formplugin", new Object[0]);
            } else {
                changeField = ResManager.loadKDString("订单数量", "RccpdetaRptPlugin_06", "mmc-rccp-formplugin", new Object[0]);
            }

            // 写入 pageCache，传入 pkField + pkValue
            String sourcePkField = "orloadbillno+pronumber";
            // The source key joins bill number and product number with "+"; for example "B1" and
            // "P9" give "B1+P9".
            String sourcePkValue = billNo + "+" + proNumber;
            // The cache copy is upserted before the grid is touched, so it holds the new values
            // even on the path where the grid row is later deleted.
            upsertChangeEntryToCache(
                    billNo, "B", changeField, changeValue, "A", "",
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
                this.getModel().setValue("changetime", new Date(), existModelRow);
                safeSetModelValue("sourcenewvalue", newStr, existModelRow);
                safeSetModelValue("mainobjid", mainObjId, existModelRow);

                // 新旧值相等则删除该行 + 清理 pageCache 中间缓存
                boolean backToOrigin = false;
                try {
                    // Values are compared as numbers when both parse, so "10" and "10.00" match,
                    // and an empty string counts as zero. Dates and other non-numeric text fall
                    // back to exact string equality.
                    BigDecimal bdNew = newStr.isEmpty() ? BigDecimal.ZERO : new BigDecimal(newStr);
                    BigDecimal bdOld = cachedOldStr.isEmpty() ? BigDecimal.ZERO : new BigDecimal(cachedOldStr);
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
                    if (StringUtils.isNotEmpty(existingEdited)) {
                        try {
                            JSONArray eArr = JSONArray.parseArray(existingEdited);
                            JSONArray eNew = new JSONArray();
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
                this.getModel().setValue("changetime", new Date(), newRowIdx);
                this.getModel().setValue("changetype", "B", newRowIdx);
                this.getModel().setValue("changeobject", billNo, newRowIdx);
                this.getModel().setValue("changefiled", changeField, newRowIdx);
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
                TextEdit textField = this.getControl(fieldName);
                if (textField != null && textField.getDisplayName() != null) {
                    columnCaption = textField.getDisplayName().getLocaleValue();
                }
            } catch (Exception ex) {
                columnCaption = fieldName;
            }

            // 写入 pageCache，传入 pkField + pkValue
            String sourcePkField = "resnumberdetail+staquota";
            String sourcePkValue = resNo + "+" + staQuota;
            String changeFieldLabel = ResManager.loadKDString("产能(h)", "RccpdetaRptPlugin_07", "mmc-rccp-formplugin", new Object[0]);
            upsertChangeEntryToCache(
                    resNo, "A", changeFieldLabel,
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
                this.getModel().setValue("changetime", new Date(), existModelRow);
                safeSetModelValue("sourcenewvalue", newStr, existModelRow);
                safeSetModelValue("mainobjid", mainObjId, existModelRow);

                // 新旧值相等则删除该行 + 清理 pageCache 中间缓存
                boolean backToOrigin = false;
                try {
                    BigDecimal bdNew = newStr.isEmpty() ? BigDecimal.ZERO : new BigDecimal(newStr);
                    BigDecimal bdOld = cachedOldStr.isEmpty() ? BigDecimal.ZERO : new BigDecimal(cachedOldStr);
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
                    // 清理对应 pageCache 中间缓存，key 后缀与 markDetaEditedCell 写入时一致
                    String cacheKeySuffix = getDetaFieldCaption(fieldName) != null ? "cap_" + columnCaption : fieldName;
                    this.getPageCache().remove("deta_value_" + absoluteRow + "_" + cacheKeySuffix);
                    this.getPageCache().remove("deta_origin_" + absoluteRow + "_" + cacheKeySuffix);
                    String editedCacheKey = "deta_edited_" + cacheKeySuffix;
                    String existingEdited = this.getPageCache().get(editedCacheKey);
                    if (StringUtils.isNotEmpty(existingEdited)) {
                        try {
                            JSONArray eArr = JSONArray.parseArray(existingEdited);
                            JSONArray eNew = new JSONArray();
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
                this.getModel().setValue("changetime", new Date(), newRowIdx);
                this.getModel().setValue("changetype", "A", newRowIdx);
                this.getModel().setValue("changeobject", resNo, newRowIdx);
                this.getModel().setValue("changefiled", changeFieldLabel, newRowIdx);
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

	/*
	 * Keeps manual cell edits on two paged report entries, resentryentitydetail and
	 * orderloadentryentity, across page changes by holding them in the page cache. For each column it
	 * keeps a JSON list of edited absolute rows and one cached string per cell. The restore methods
	 * write these values into the model rows of the page being shown. The style methods then colour
	 * the same cells green or yellow, skipping cells whose change rows all have status B. The detail
	 * styles also add red font to F-row values over 100 and re-lock non-A rows, while clearAllEdits
	 * drops all this state and deleteDraftRecord removes the cached draft.
	 */
	/*
	 * All edit state of this plugin lives in the page cache under string keys rather than in fields.
	 */
	/*
	 * Every message logged here starts with rccp_detarpt.
	 */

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
                        setReplayedValue(actualField, valueToSet, relativeRow);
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
                            setReplayedValue(fieldName, dateVal, relativeRow);
                        } catch (Exception ignore) {
                        }
                    } else {
                        // The quantity is written as the cached string itself, with an empty
                        // string meaning null; no BigDecimal parsing happens on this tab.
                        setReplayedValue(fieldName, cachedValue.isEmpty() ? null : cachedValue, relativeRow);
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

        grid.setCellStyle(csList);
        getView().updateView("orderloadentryentity");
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
            // Deletes by id filter on rccp_adjustdeta. Afterwards the cached id is dropped, the
            // change entry shows the current adjustment again and the draft nodes are reloaded.
            DeleteServiceHelper.delete("rccp_adjustdeta", new QFilter[]{new QFilter("id", "=", recordId)}, 1);
            getPageCache().remove("current_draft_id");
            loadCacheToChangeEntry();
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

	/*
	 * Pushes adjustments selected in the changeentity grid back into business data, then records which
	 * rows went through. syncAllRows drives the process: it drops rows already at status B, clears
	 * their syncdesc, and hands the same row indexes to syncOrderLoadToMrpPlanOrder and
	 * syncResCapacityDefEntries. Those two methods report a failed row only by writing text into its
	 * syncdesc. Afterwards every row whose syncdesc is still empty is stamped as synced in three
	 * places that must agree: the grid model, the JSON array in the page cache under changedata_cache,
	 * and the rccp_adjustdeta record named by current_draft_id.
	 */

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
            writeSyncDescToRows(billRows, "mrp_planorder not found, billno=" + billNo);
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
              Calendar cal = Calendar.getInstance();
              cal.setTime(mergedEndDate);
              int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
              if (dayOfWeek == Calendar.SATURDAY) {
                cal.add(Calendar.DAY_OF_MONTH, 2);
                mergedEndDate = cal.getTime();
                fieldValues.put("enddate", new SimpleDateFormat("yyyy-MM-dd").format(mergedEndDate));
              } else if (dayOfWeek == Calendar.SUNDAY) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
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
          // Errors are caught per bill number, so a failing order is logged, its rows get the error
          // in syncdesc and stay unsynced, and the loop moves on to the next one.
          this.logger.error("rccp_detarpt syncOrderLoadToMrpPlanOrder failed for billno=" + billNo,
              ex);
          writeSyncDescToRows(billRows, ex.getMessage() != null ? ex.getMessage() : ex.toString());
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
        try {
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
            writeSyncDescToRows(Collections.singletonList(rowIndex),
                "rccp_rescapacitydef not found for resource.number=" + changeObject);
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
              DynamicObject entry = entries.get(ei);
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
            this.getModel().beginInit();
            this.getModel().setValue("syncdesc", errStr, rowIndex);
            this.getModel().endInit();
            this.logger.warn("rccp_detarpt syncResCapacityDefEntries save failed, resource="
                + changeObject + ", err=" + errStr);
          }
        } catch (Exception ex) {
          // A failing row gets the error in its syncdesc, so it stays unsynced, and the loop
          // goes on with the next row.
          writeSyncDescToRows(Collections.singletonList(rowIndex),
              ex.getMessage() != null ? ex.getMessage() : ex.toString());
          this.logger.error("rccp_detarpt syncResCapacityDefEntries failed, row=" + rowIndex, ex);
        }
      }
    } catch (Exception ex) {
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
    this.getModel().beginInit();
    for (int rowIndex : rowIndexes) {
      this.getModel().setValue("syncdesc", desc, rowIndex);
    }
    this.getModel().endInit();
    getView().updateView("changeentity");
  }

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
	/*
	 * Shared logger for the warn and error messages below; every message is prefixed with
	 * rccp_detarpt so the lines can be searched together.
	 */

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

            // Rows skipped for want of an old value stay in changedata_cache.
            Set<Integer> skippedRows = new HashSet<>(8);

            // 标记撤销操作进行中
            this.getPageCache().put("replaying_changes", "1");
            try {
                for (int rowIndex : selectRows) {
                    Object oldValObj = this.safeGetModelValue("sourceoldvalue", rowIndex);
                    String oldValStr = oldValObj == null ? "" : oldValObj.toString().trim();
                    // A row without an old value has nothing to restore and is skipped with a
                    // warning; it stays in changedata_cache, so the change is still listed.
                    if (oldValStr.isEmpty()) {
                        logger.warn("rccp_detarpt undo: sourceoldvalue is empty for changeentity row=" + rowIndex + ", skipped");
                        skippedRows.add(rowIndex);
                        continue;
                    }

                    String targetEntryKey = strVal(this.safeGetModelValue("sourceentrykey", rowIndex));
                    String targetField = strVal(this.safeGetModelValue("sourcefield", rowIndex));
                    Integer absoluteRow = parseIntegerSafely(this.safeGetModelValue("sourceabsoluterow", rowIndex));
                    String cachePrefix = strVal(this.safeGetModelValue("sourcecacheprefix", rowIndex));

                    // 若 sourceentrykey / sourcefield 为空，从 changetype + changefiled 推断
                    if (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField)) {
                        String changetype = strVal(this.getModel().getValue("changetype", rowIndex));
                        String changeField = strVal(this.getModel().getValue("changefiled", rowIndex));
                        String changeDate = strVal(this.getModel().getValue("changedate", rowIndex));

                        String targetPkField = strVal(this.safeGetModelValue("sourcepkfield", rowIndex));
                        String targetPkValue = strVal(this.safeGetModelValue("sourcepkvalue", rowIndex));

                        if ("A".equals(changetype)) {
                            targetEntryKey = "resentryentitydetail";
                            targetField = resolveDetaFieldByCaption(changeDate);
                            cachePrefix = "deta";
                        } else {
                            String orlField = resolveOrlFieldByName(changeField);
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
                    for (int ri : sortedRows) if (!skippedRows.contains(ri)) toRemove.add(ri);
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
                String changeField = cacheRow != null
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
                    String orlField = resolveOrlFieldByName(changeField);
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
	/*
	 * Report plugin that also listens for search-enter and tree-node clicks; the methods shown share
	 * state only through the page cache and the form model.
	 */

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
                    Set<Integer> editedRows = new HashSet<Integer>(16);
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
                    Set<Integer> editedRows = new HashSet<Integer>(16);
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
                                          String changeField, String changeValue,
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
            row.put("changefiled",      changeField);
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
        if (isDateField(fieldName) && value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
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
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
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
    private String resolveOrlFieldByName(String changeField) {
        if ("orloadplanstartdate".equals(changeField)) {
            return "orloadplanstartdate";
        }
        if ("orloadplanenddate".equals(changeField)) {
            return "orloadplanenddate";
        }
        if ("orloadoriginorderqty".equals(changeField)) {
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

	/*
	 * Drives a report form that pages several entry grids and a change-log grid, and writes change-log
	 * rows back into the grid cells they point at. Each change row is resolved to a target entry,
	 * field and absolute row (page offset plus row on the page). If that row is on the page shown, it
	 * is written at once; otherwise it is queued in the page cache under sync_deta_map or
	 * sync_orl_map. Every synced cell is recorded in page-cache keys built from a prefix (deta or orl)
	 * so styles can be reapplied and the first old value kept. afterBindData locks the log columns and
	 * drains the queues, so a queued write lands once its page is bound.
	 */
	/*
	 * Only the logger is held as a field; row sets, cell values and pending writes all live in the
	 * page cache under string keys built below, so they are shared between the separate event calls on
	 * this view.
	 */

    /**
     * Maps a change object to the absolute row of the matching entry row by scanning only the rows
     * loaded in the model, which is the current page, and adding the page offset. Returns null
     * when changeObject is empty or no row on this page matches, so a match on another page is not
     * found here. Example: page 3, size 20, match at row 5 gives (3-1)*20+5 = 45.
     */
    private Integer findAbsoluteRowByObject(String entryKey, String changetype, String changeObject) {
        if (StringUtils.isEmpty(changeObject)) return null;

        // 主页面 orcycleentryentity：字段是 orcyclebillno，变更对象是单据编号
        // A/B 明细实体：字段是 resnumberdetail/orloadbillno

        int entryRowCount = getModel().getEntryRowCount(entryKey);
        // The main-page entry matches on orcyclebillno and uses its own pageindexorc/pagesizeorc
        // pair whatever the changetype is.
        if ("orcycleentryentity".equals(entryKey)) {
            for (int i = 0; i < entryRowCount; i++) {
                Object bn = getModel().getValue("orcyclebillno", i);
                String billNo = bn == null ? "" : bn.toString();
                if (changeObject.equals(billNo)) {
                    int pageIndexOrc = 1;
                    int pageSizeOrc = 20;
                    Object pageIndexObjOrc = getModel().getValue("pageindexorc");
                    Object pageSizeObjOrc = getModel().getValue("pagesizeorc");
                    // The page index is used only when the model holds an Integer; any other type
                    // keeps 1. The page size is parsed from its text, so "50" works, and
                    // unparseable text falls back to 20.
                    if (pageIndexObjOrc instanceof Integer) pageIndexOrc = (Integer) pageIndexObjOrc;
                    if (pageSizeObjOrc != null) {
                        try {
                            pageSizeOrc = Integer.parseInt(pageSizeObjOrc.toString());
                        } catch (Exception ignore) {
                            pageSizeOrc = 20;
                        }
                    }
                    return (pageIndexOrc - 1) * pageSizeOrc + i;
                }
            }
            return null;
        }

        // Any changetype other than "A", including null, is treated as the order-load case and
        // reads the orl paging fields.
        String fieldKey = "A".equals(changetype) ? "resnumberdetail" : "orloadbillno"; // A=资源, B=订单
        String pageIndexKey = "A".equals(changetype) ? "pageindexdeta" : "pageindexorl";
        String pageSizeKey = "A".equals(changetype) ? "pagesizedeta" : "pagesizeorl";
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexObj = getModel().getValue(pageIndexKey);
        Object pageSizeObj = getModel().getValue(pageSizeKey);
        if (pageIndexObj instanceof Integer) pageIndex = (Integer) pageIndexObj;
        if (pageSizeObj != null) {
            try {
                pageSize = Integer.parseInt(pageSizeObj.toString());
            } catch (Exception ignore) {
                pageSize = 20;
            }
        }

        // The first match wins, so duplicate values on one page always map to the earliest row.
        for (int i = 0; i < entryRowCount; i++) {
            Object v = getModel().getValue(fieldKey, i);
            String rowVal = v == null ? "" : v.toString();
            if (changeObject.equals(rowVal)) {
                return (pageIndex - 1) * pageSize + i;
            }
        }
        return null;
    }

    /**
     * Records a synced cell under three kinds of page-cache keys per prefix:
     * <prefix>_edited_<field> holds a JSON array of absolute rows, <prefix>_value_<row>_<field>
     * the formatted new value, and <prefix>_origin_<row>_<field> the formatted original. Example:
     * prefix deta, field qty, row 45 gives deta_edited_qty, deta_value_45_qty and
     * deta_origin_45_qty.
     */
    private void cacheSyncedField(String cachePrefix, String fieldName, int absoluteRow, Object newValue, Object oldValue) {
        // 维护变更行缓存，供 applyDetaEditedStyles / applyOrlEditedStyles 应用样式使用
        String editedKey = cachePrefix + "_edited_" + fieldName;
        String editedCache = getPageCache().get(editedKey);
        Set<Integer> rowSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(editedCache)) {
            try {
                JSONArray arr = JSONArray.parseArray(editedCache);
                for (int i = 0; i < arr.size(); i++) {
                    rowSet.add(arr.getIntValue(i));
                }
            } catch (Exception ignore) {
                // A cached array that fails to parse is dropped and the set restarts empty, so
                // earlier row marks for this field are lost, but the new row is still stored.
                rowSet = new HashSet<>(16);
            }
        }
        // Using a set means a cell synced several times is listed once; the stored array follows
        // HashSet iteration order, not insertion order.
        rowSet.add(absoluteRow);
        getPageCache().put(editedKey, JSONArray.toJSONString(new ArrayList<>(rowSet)));
        // 存当前新值
        getPageCache().put(cachePrefix + "_value_" + absoluteRow + "_" + fieldName,
            newValue == null ? "" : formatSyncCellValue(fieldName, newValue));
        // 原值只在第一次记录（origin 必须是改变前的原始值）
        String originKey = cachePrefix + "_origin_" + absoluteRow + "_" + fieldName;
        // The origin is written only when the key is absent and the old value is known, so the
        // first known value is kept for good; a queued cross-page sync passes null and leaves the
        // origin to the value read when the queue is applied.
        if (oldValue != null && getPageCache().get(originKey) == null) {
            getPageCache().put(originKey, formatSyncCellValue(fieldName, oldValue));
        }
    }

    /**
     * Only the two detail entries are restyled; any other key is just refreshed on the view.
     */
    private void applySyncStyleAndRefresh(String entryKey) {
        if ("resentryentitydetail".equals(entryKey)) {
            applyDetaEditedStyles();
        } else if ("orderloadentryentity".equals(entryKey)) {
            applyOrlEditedStyles();
        }
        getView().updateView(entryKey);
    }

    /**
     * Returns an empty string for every other entry key, including the main page, which then
     * yields keys such as "_edited_<field>".
     */
    private String resolveCachePrefixByEntryKey(String entryKey) {
        if ("resentryentitydetail".equals(entryKey)) return "deta";
        if ("orderloadentryentity".equals(entryKey)) return "orl";
        return "";
    }

    /**
     * Reads the change row from the JSON array cached under changedata_cache rather than from the
     * model. It uses the change grid's own paging fields to turn the on-page row into an index
     * into the full array. Example: page 2, size 20, row 3 reads element 23. Returns null when the
     * cache is empty or the index falls outside the array.
     */
    private JSONObject getChangeCacheRow(int changeRowIndex) {
        String cache = getPageCache().get("changedata_cache");
        if (StringUtils.isEmpty(cache)) return null;
        int pageIndex = 1;
        int pageSize = 20;
        Object p = getModel().getValue("pageindexorl1");
        Object s = getModel().getValue("pagesizeorl1");
        if (p instanceof Integer) pageIndex = (Integer) p;
        if (s != null) {
            try { pageSize = Integer.parseInt(s.toString()); } catch (Exception ignore) { pageSize = 20; }
        }
        int absIndex = (pageIndex - 1) * pageSize + changeRowIndex;
        JSONArray arr = JSONArray.parseArray(cache);
        if (absIndex >= 0 && absIndex < arr.size()) {
            return arr.getJSONObject(absIndex);
        }
        return null;
    }

    /**
     * Takes the new value from the changevalue column and updates the sync cache.
     */
    private boolean syncChangeRowToSource(int changeRowIndex) {
        return syncChangeRowToSource(changeRowIndex, "changevalue", true);
    }

    private boolean syncChangeRowToSource(int changeRowIndex, String valueFieldName, boolean markSyncCache) {
        return syncChangeRowToSource(changeRowIndex, valueFieldName, markSyncCache, false);
    }

    /**
     * Returns false when the row already has status B (unless markSyncCache is off or the check is
     * bypassed), or when no target field or row can be found. Returns true otherwise, whether the
     * value was written now or queued. Without markSyncCache, an off-page target is neither
     * written nor queued.
     */
    private boolean syncChangeRowToSource(int changeRowIndex, String valueFieldName, boolean markSyncCache, boolean ignoreSyncedStatus) {
        Object syncStatObj = getModel().getValue("changestat", changeRowIndex);
        if (markSyncCache && !ignoreSyncedStatus && "B".equals(syncStatObj == null ? null : syncStatObj.toString())) {
            return false;
        }

        // Each attribute below prefers the cached change row and falls back to the model cell when
        // the cached value is missing or empty.
        JSONObject cacheRow = getChangeCacheRow(changeRowIndex);
        String changetype = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changetype"))
            ? cacheRow.getString("changetype") : strVal(getModel().getValue("changetype", changeRowIndex));
        String changeObject = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changeobject"))
            ? cacheRow.getString("changeobject") : strVal(getModel().getValue("changeobject", changeRowIndex));
        String changeField = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changefiled"))
            ? cacheRow.getString("changefiled") : strVal(getModel().getValue("changefiled", changeRowIndex));
        String changeDate = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("changedate"))
            ? cacheRow.getString("changedate") : strVal(getModel().getValue("changedate", changeRowIndex));
        String changeValue = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString(valueFieldName))
            ? cacheRow.getString(valueFieldName) : strVal(safeGetModelValue(valueFieldName, changeRowIndex));

        String targetEntryKey = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourceentrykey"))
            ? cacheRow.getString("sourceentrykey") : strVal(safeGetModelValue("sourceentrykey", changeRowIndex));
        String targetField = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcefield"))
            ? cacheRow.getString("sourcefield") : strVal(safeGetModelValue("sourcefield", changeRowIndex));
        Integer absoluteRow = null;
        String cachePrefix = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcecacheprefix"))
            ? cacheRow.getString("sourcecacheprefix") : strVal(safeGetModelValue("sourcecacheprefix", changeRowIndex));
        String targetPkField = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcepkfield"))
            ? cacheRow.getString("sourcepkfield") : strVal(safeGetModelValue("sourcepkfield", changeRowIndex));
        String targetPkValue = cacheRow != null && StringUtils.isNotEmpty(cacheRow.getString("sourcepkvalue"))
            ? cacheRow.getString("sourcepkvalue") : strVal(safeGetModelValue("sourcepkvalue", changeRowIndex));

        // 实时解析目标实体
        if ("A".equals(changetype)) {
            // 资源产能 -> 资源产能明细体（按变更日期列标题映射到字段）
            targetEntryKey = "resentryentitydetail";
            // For type A the entry, field and prefix are always overridden, whatever was cached;
            // the field is derived from the change date.
            targetField = resolveDetaFieldByCaption(changeDate);
            cachePrefix = "deta";
        }

        // absoluteRow starts as null, so the primary-key lookup always runs first.
        if (absoluteRow == null || absoluteRow < 0) {
            absoluteRow = findAbsoluteRowByPk(targetEntryKey, targetPkField, targetPkValue);
        }
        // Only when the key lookup fails and the entry or field is still unknown is the changed
        // field's name matched against order-load fields; a null match leaves the target as it
        // was.
        if ((absoluteRow == null || absoluteRow < 0) && (StringUtils.isEmpty(targetEntryKey) || StringUtils.isEmpty(targetField))) {
            // 未解析出目标时：按"订单装载"字段名匹配变更字段
            String orlField = resolveOrlFieldByName(changeField);
            if (orlField != null) {
                targetEntryKey = "orderloadentryentity";
                targetField = orlField;
                cachePrefix = "orl";
            }
        }
        if (absoluteRow == null || absoluteRow < 0) {
            // As a last resort, matches by change object on the current page of the target entry.
            absoluteRow = findAbsoluteRowByObject(targetEntryKey, changetype, changeObject);
        }
        // The prefix is derived from the entry key only when neither the cache nor the model
        // supplied one.
        if (StringUtils.isEmpty(cachePrefix)) {
            cachePrefix = resolveCachePrefixByEntryKey(targetEntryKey);
        }
        if (StringUtils.isEmpty(targetField)) {
            logger.warn("rccp_detarpt Failed to resolve target field for change row=" + changeRowIndex
                + ", changeField=" + changeField + ", changeDate=" + changeDate);
            return false;
        }
        if (absoluteRow == null) {
            logger.warn("rccp_detarpt Failed to resolve target row for change row=" + changeRowIndex
                + ", changeObject=" + changeObject + ", targetEntryKey=" + targetEntryKey);
            return false;
        }

        // Picks the paging fields of the target entry to find the visible window; an unknown or
        // empty entry key uses the main-page pair.
        int currentPageIndex = 1;
        int currentPageSize = 20;
        if ("resentryentitydetail".equals(targetEntryKey)) {
            Object pageIndexObj = getModel().getValue("pageindexdeta");
            Object pageSizeObj = getModel().getValue("pagesizedeta");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        } else if ("orderloadentryentity".equals(targetEntryKey)) {
            Object pageIndexObj = getModel().getValue("pageindexorl");
            Object pageSizeObj = getModel().getValue("pagesizeorl");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        } else {
            // 主页面：取 pageindexorc / pagesizeorc
            Object pageIndexObj = getModel().getValue("pageindexorc");
            Object pageSizeObj = getModel().getValue("pagesizeorc");
            if (pageIndexObj instanceof Integer) {
                currentPageIndex = (Integer) pageIndexObj;
            }
            if (pageSizeObj != null) {
                try {
                    currentPageSize = Integer.parseInt(pageSizeObj.toString());
                } catch (Exception ignore) {
                    currentPageSize = 20;
                }
            }
        }
        // Absolute rows on screen lie in [pageStart, pageEnd). Example: page 2, size 20 covers
        // rows 20 to 39, so row 45 goes to the queue.
        int pageStart = (currentPageIndex - 1) * currentPageSize;
        int pageEnd = pageStart + currentPageSize;

        // Only the changevalue column passes through extractNewValue; other value columns are used
        // as stored.
        String newValueText = "changevalue".equals(valueFieldName) ? extractNewValue(changeValue) : changeValue;
        Object newValue = parseSyncFieldValue(targetField, newValueText);

        // The old value is read before setValue so that the origin cache gets the pre-change
        // value.
        if (absoluteRow >= pageStart && absoluteRow < pageEnd) {
            int relativeRow = absoluteRow - pageStart;
            // 读取旧值（用于 origin 缓存）
            Object oldValue = getModel().getValue(targetField, relativeRow);
            getModel().setValue(targetField, newValue, relativeRow);
            if (markSyncCache) {
                cacheSyncedField(cachePrefix, targetField, absoluteRow, newValue, oldValue);
                applySyncStyleAndRefresh(targetEntryKey);
            }
        } else if (markSyncCache) {
            // Any target other than the resource detail entry is queued under sync_orl_map. The
            // raw text, not the parsed value, is queued, and it is parsed again when the queue is
            // applied.
            String mapKey = "resentryentitydetail".equals(targetEntryKey) ? "sync_deta_map" : "sync_orl_map";
            String existMap = getPageCache().get(mapKey);
            JSONArray arr = StringUtils.isEmpty(existMap) ? new JSONArray() : JSONArray.parseArray(existMap);
            JSONObject obj = new JSONObject();
            obj.put("field", targetField);
            obj.put("row", absoluteRow);
            obj.put("value", newValueText);
            arr.add(obj);
            getPageCache().put(mapKey, arr.toJSONString());
            // 跨页同步：记入待应用映射，原值未知时传 null
            cacheSyncedField(cachePrefix, targetField, absoluteRow, newValue, null);
        }
        return true;
    }

    /**
     * Drains both queues; afterBindData calls this on every bind, so writes queued for other pages
     * land once those pages are shown.
     */
    private void applyPendingSyncMappings() {
        applyPendingSyncMappings("sync_deta_map", "resentryentitydetail", "pageindexdeta", "pagesizedeta", "deta");
        applyPendingSyncMappings("sync_orl_map", "orderloadentryentity", "pageindexorl", "pagesizeorl", "orl");
    }

    /**
     * Applies the queued writes whose absolute row falls inside the current page of this entry and
     * keeps the rest. The cache is always rewritten with only the remainder, so each queued write
     * is applied once. Restyling and refresh run only if something was written.
     */
    private void applyPendingSyncMappings(String mapKey, String entryKey, String pageIndexKey, String pageSizeKey, String cachePrefix) {
        String mappingStr = getPageCache().get(mapKey);
        if (StringUtils.isEmpty(mappingStr)) return;
        int pageIndex = 1;
        int pageSize = 20;
        Object pageIndexObj = getModel().getValue(pageIndexKey);
        Object pageSizeObj = getModel().getValue(pageSizeKey);
        if (pageIndexObj instanceof Integer) {
            pageIndex = (Integer) pageIndexObj;
        }
        if (pageSizeObj != null) {
            try {
                pageSize = Integer.parseInt(pageSizeObj.toString());
            } catch (Exception ignore) {
                pageSize = 20;
            }
        }
        int pageStart = (pageIndex - 1) * pageSize;
        int pageEnd = pageStart + pageSize;
        JSONArray source = JSONArray.parseArray(mappingStr);
        JSONArray remain = new JSONArray();
        boolean changed = false;
        // Writes are applied in queue order, so two queued writes to the same cell leave the later
        // value.
        for (int i = 0; i < source.size(); i++) {
            JSONObject obj = source.getJSONObject(i);
            int absoluteRow = obj.getIntValue("row");
            if (absoluteRow >= pageStart && absoluteRow < pageEnd) {
                int relativeRow = absoluteRow - pageStart;
                String field = obj.getString("field");
                Object newValue = parseSyncFieldValue(field, obj.getString("value"));
                // 读原值（origin 从这里来）
                Object oldValue = getModel().getValue(field, relativeRow);
                getModel().setValue(field, newValue, relativeRow);
                cacheSyncedField(cachePrefix, field, absoluteRow, newValue, oldValue);
                changed = true;
            } else {
                remain.add(obj);
            }
        }
        getPageCache().put(mapKey, remain.toJSONString());
        if (changed) {
            applySyncStyleAndRefresh(entryKey);
        }
    }

    private static final Set<String> CHANGE_READONLY_FIELDS = new HashSet<>(Arrays.asList(
        "changetime", "changetype", "changeobject", "changefiled", "changevalue", "changestat",
        "changedate", "synctime", "syncuserid", "syncdesc", "changeentryid",
        "sourceentrykey", "sourcefield", "sourceabsoluterow", "sourcecacheprefix",
        "sourceoldvalue", "sourcepkfield", "sourcepkvalue"
    ));

    /**
     * Disables the change-log and source-tracking columns on the view, so the user cannot edit
     * them and only code sets their values.
     */
    private void lockChangeEntryFields() {
        getView().setEnable(false, new String[]{"changetime", "changetype", "changeobject", "changefiled",
            "changevalue", "changestat", "changedate", "synctime", "syncuserid", "syncdesc", "changeentryid",
            "sourceentrykey", "sourcefield", "sourceabsoluterow", "sourcecacheprefix", "sourceoldvalue",
            "sourcepkfield", "sourcepkvalue"});
    }

    /**
     * After data is bound, this locks the log columns and applies queued syncs for the pages now
     * shown. On first entry only, it also sets up the tree selection.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 锁定变更日志分录字段，禁止用户编辑
        lockChangeEntryFields();

        // This runs before the first-entry block, on every bind.
        applyPendingSyncMappings();
        // 首次进入时选中并加载"当前编辑记录"并聚焦
        if (getPageCache().get("treeplan_selected") == null) {
            // The treeplan_selected key doubles as a first-entry flag; once it is set, later binds
            // skip loading the cache and focusing the node.
            getPageCache().put("treeplan_selected", "currentadjust");

            // 加载缓存数据
            loadCacheToChangeEntry();

            // 切换树按钮显示状态
            setTreeButtonVisible(true, false, false);

            // 聚焦到"当前编辑记录"节点
            TreeView treeView = this.getControl("treeplan");
            // The null check lets the form bind even when it has no treeplan control.
            if (treeView != null) {
                TreeNode focusNode = new TreeNode("currentedit", "currentadjust", "");
                treeView.focusNodeWithoutChildren(focusNode);
            }
        }
    }

    /**
     * After every report query, the draft node list is reloaded.
     */
    @Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
        // 查询后重新加载历史草稿节点列表
        reloadDraftNodes();
	}
}
