/*
 * Shows how one evaluation answer was produced and guides the user through checking it.
 * afterCreateNewData reads the evaluation entry named by the "entryid" parameter, fills the
 * question, answers and bug fields, keeps the chat session and trace ids, and calls showGAI_Log,
 * which turns that session's log steps into a node list and a set of guide cards built from
 * guideInfos. Clicking a node row swaps the guide panel for that step's pretty-printed input and
 * output. The toolbar's bug button opens a modal; its callback updates the task's bug type,
 * re-marks which card carries the notice, and caches the result that beforeClosed hands back to
 * the parent form.
 */
package kd.bos.gptas.qa.batchrun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMEvaluationTraceFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
	private static final String BOS_GPTAS_QA = "bos-gptas-qa";
	private static final Pattern NodeName_Pattern = Pattern.compile("\"nodeName\":\"([^\"]*)\"");
	private static final Pattern PromptType_Pattern = Pattern.compile("\"promptType\":(-?\\d+)?");

	/**
	 * Node type stored on row 0 of the node entry; entryRowClick shows the guide panel instead of
	 * input and output for rows with this type.
	 */
	public static final String FIRST = "first";
	public static final String BTNBUG = "btnbug";
	public static final String GOTOTRACE = "gototrace";

	public static final String ENTRYGUIDE = "entryguide";
	public static final String NODEROW = "noderow";
	public static final String ENTRYENTITY = "entryentity";
	public static final String BUGTYPE = "bugtype";
	public static final String BUGDESC = "bugdesc";
	public static final String TASKBUGTYPE = "taskbugtype";
	public static final String TASKBUGTYPEID = "taskbugtypeid";
	public static final String TASKBUGDESC = "taskbugdesc";
	public static final String TOOLBARAP = "toolbarap";
	public static final String BUGTYPERET = "bugtyperet";
	public static final String BUGTYEDESC = "bugtyedesc";
	public static final String BUGGUIDE = "bugguide";
	public static final String NODEOUTPUT = "nodeoutput";
	public static final String NEEDNOTICE = "neednotice";
	public static final String SHOWLINE = "flexline";
	public static final String ROWTITLE = "rowtitle";

	public static final String FLEXGUIDE = "flexguide";
	public static final String FLEXINPUT = "flexinput";
	public static final String FLEXOUTPUT = "flexoutput";
	public static final String CURRENTNODENAME = "currentnodename";

	private static final String LOOKUPTRACE = "lookuptrace";
	private static final String GAI_LOG_VIEW_FORM_ID = "gai_log_view";

	/**
	 * click() opens the session and trace that this form's afterCreateNewData load wrote here.
	 */
	private String chatSessionId = "";
	private String chatTraceId = "";

	/**
	 * Guide card templates, searched in array order, so for a "generation" node with no prompt
	 * type the first match, bug type G, wins over B. Each instance's used flag lives as long as
	 * this plugin, so a card is added at most once per plugin instance.
	 */
	private GuideInfo[] guideInfos = {
			new GuideInfo("generation", "G",
					ResManager.loadKDString("问题分类", "KMEvaluationTraceFormPlugin_0", BOS_GPTAS_QA, new Object[0]),
					ResManager.loadKDString("问题描述：用户问题与下述分类不符", "KMEvaluationTraceFormPlugin_1", BOS_GPTAS_QA,
							new Object[0]),
					ResManager.loadKDString("1、检查提示词分类描述", "KMEvaluationTraceFormPlugin_2", BOS_GPTAS_QA, new Object[0]),
					true, "1"),
			new GuideInfo("generation", "B",
					ResManager.loadKDString("问题改写", "KMEvaluationTraceFormPlugin_3", BOS_GPTAS_QA, new Object[0]),
					ResManager.loadKDString("问题描述：问题改写后，改变了用户问题原意", "KMEvaluationTraceFormPlugin_4", BOS_GPTAS_QA,
							new Object[0]),
					ResManager.loadKDString("1.检查提示词描述\n2.检查是否包含历史问题，历史问题改写是否正确", "KMEvaluationTraceFormPlugin_5",
							BOS_GPTAS_QA, new Object[0]),
					true, "2"),
			new GuideInfo("repo", "C",
					ResManager.loadKDString("知识库命中", "KMEvaluationTraceFormPlugin_6", BOS_GPTAS_QA, new Object[0]),
					ResManager.loadKDString("问题描述：知识库返内容与正确答案不符", "KMEvaluationTraceFormPlugin_7", BOS_GPTAS_QA,
							new Object[0]),
					ResManager.loadKDString(
							"1.知识库查询问题是否经过改写，改写问题是否正确\n" + "2.知识库内是否包含问题答案\n" + "3.知识库返回分块是否命中问题答案\n" + "4.问题答案被切分为多块，检查分块顺序",
							"KMEvaluationTraceFormPlugin_8", BOS_GPTAS_QA, new Object[0]),
					false, ""),
			new GuideInfo("kmllm", "D",
					ResManager.loadKDString("大模型总结", "KMEvaluationTraceFormPlugin_9", BOS_GPTAS_QA, new Object[0]),
					ResManager.loadKDString("问题描述：知识库未返回答案原文", "KMEvaluationTraceFormPlugin_10", BOS_GPTAS_QA,
							new Object[0]),
					ResManager.loadKDString("1.总结提示词描述是否正确\n" + "2.是否包含历史回答", "KMEvaluationTraceFormPlugin_11", BOS_GPTAS_QA,
							new Object[0]),
					false, "") };

	/**
	 * Maps the one-letter bug type codes A to G to their display names; filled in initialize and
	 * read whenever a bug type id is loaded or returned from the modal. An unknown code yields
	 * null.
	 */
	private HashMap<String, String> mapBugType = new HashMap<String, String>(7);

	/**
	 * Row clicks on the node entry go to entryRowClick, both trace buttons go to click, and
	 * toolbar items go to itemClick; without these registrations none of those handlers fire.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addRowClickListener(this);
		this.addClickListeners(new String[] { GOTOTRACE });
		this.addClickListeners(new String[] { LOOKUPTRACE });
		this.addItemClickListeners(new String[] { TOOLBARAP });
	}

	/**
	 * Fills mapBugType before any data is loaded, so afterCreateNewData and closedCallBack can
	 * translate codes into names.
	 */
	@Override
	public void initialize() {
		super.initialize();
		mapBugType.put("A", ResManager.loadKDString("无问题", "KMEvaluationTraceFormPlugin_14", BOS_GPTAS_QA, new Object[0]));
		mapBugType.put("B", ResManager.loadKDString("问题改写错误", "KMEvaluationTraceFormPlugin_15", BOS_GPTAS_QA,
				new Object[0]));
		mapBugType.put("C", ResManager.loadKDString("知识库未命中", "KMEvaluationTraceFormPlugin_16", BOS_GPTAS_QA,
				new Object[0]));
		mapBugType.put("D", ResManager.loadKDString("大模型总结错误", "KMEvaluationTraceFormPlugin_17", BOS_GPTAS_QA,
				new Object[0]));
		mapBugType.put("E", ResManager.loadKDString("其他问题(开发)", "KMEvaluationTraceFormPlugin_18", BOS_GPTAS_QA,
				new Object[0]));
		mapBugType.put("F", ResManager.loadKDString("其他问题(内容)", "KMEvaluationTraceFormPlugin_19", BOS_GPTAS_QA,
				new Object[0]));
		mapBugType.put("G", ResManager.loadKDString("问题分类错误", "KMEvaluationTraceFormPlugin_20", BOS_GPTAS_QA,
				new Object[0]));
	}

	/**
	 * Only the bug button is handled: it opens the bug type form as a modal, seeded with the
	 * task's current bug type id and description, and tags the close callback with BUGTYPE so
	 * closedCallBack can recognise the result.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTNBUG:
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("aikm_evaluationbugtype");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam(BUGTYPE, getModel().getValue(TASKBUGTYPEID));
			formShowParameter.setCustomParam(BUGDESC, getModel().getValue(TASKBUGDESC));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, BUGTYPE));
			this.getView().showForm(formShowParameter);
			break;
		}
	}

	/**
	 * Both trace buttons open the same log view in a new main tab; with a blank session or trace
	 * id the click does nothing.
	 */
	@Override
	public void click(EventObject evt) {
		Button source = (Button) evt.getSource();
		if (!(source.getKey().equals(LOOKUPTRACE) || source.getKey().equals(GOTOTRACE)))
			return;

		if (StringUtils.isBlank(chatSessionId) || StringUtils.isBlank(chatTraceId)) {
			return;
		}

		FormShowParameter billShowParameter = new FormShowParameter();
		billShowParameter.setCustomParam("chatSessionId", chatSessionId);
		// The trace id is passed as a long, so Long.parseLong throws if the stored id is not a
		// decimal number.
		billShowParameter.setCustomParam("id", Long.parseLong(chatTraceId));
		billShowParameter.setCustomParam("origin", "trace");

		billShowParameter.setFormId(GAI_LOG_VIEW_FORM_ID);
		billShowParameter.setStatus(OperationStatus.VIEW);
		billShowParameter.setCaption(String.format("Trace详情-%s", chatSessionId));
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * The clicked node's name is copied to the header first. Row 0, of type FIRST, shows the guide
	 * panel; any other row hides it and shows that row's stored step input and output through
	 * toPrettyJson.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		String nodeType = (String) getModel().getValue("nodetype");
		String nodeName = (String) getModel().getValue("nodename");
		getModel().setValue(CURRENTNODENAME, nodeName);

		if (nodeType.equals(FIRST)) {
			this.getView().setVisible(Boolean.TRUE, FLEXGUIDE);
			this.getView().setVisible(Boolean.FALSE, FLEXINPUT, FLEXOUTPUT);
		} else {
			this.getView().setVisible(Boolean.FALSE, FLEXGUIDE);
			this.getView().setVisible(Boolean.TRUE, FLEXINPUT, FLEXOUTPUT);
			String input = (String) getModel().getValue("stepinput", row);
			Markdown codeInput = this.getControl("currentinput");
			codeInput.setText(toPrettyJson(input));

			String output = (String) getModel().getValue("stepoutput", row);
			Markdown codeOutput = this.getControl("currentoutput");
			codeOutput.setText(toPrettyJson(output));
		}
	}

	/**
	 * Non-empty text that parses as JSON is re-serialised pretty-printed, with null map values
	 * kept, and wrapped in a markdown json fence, so '{"a":null}' is shown as an indented block
	 * that still lists a. Text that fails to parse is returned as is, without a fence. Null or
	 * empty input gives an empty fence so the Markdown control still shows a code block.
	 */
	private String toPrettyJson(String json) {
		if (json != null && !json.isEmpty()) {

			try {
				return "```json\n" + JSON.toJSONString(JSON.parse(json), SerializerFeature.PrettyFormat,
						SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat) + "\n```";
			} catch (Exception ex) {
				return json;
			}
		} else {
			return "```json\n\n```";
		}
	}

	/**
	 * Without an "entryid" parameter the form stays empty and the header node name is not set.
	 * Only the first row of the query is used; if none matches, only the header node name is set.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Object entryid = this.getView().getFormShowParameter().getCustomParam("entryid");
		if (entryid == null) {
			return;
		}

		try (DataSet rows = QueryServiceHelper.queryDataSet("KMEvaluationTraceFormPlugin", "aikm_evaluationbill",
				"process.name,entryentity.score,entryentity.duration,"
						+ "entryentity.q,entryentity.a,entryentity.a_tag,entryentity.basea,entryentity.basea_tag,"
						+ "entryentity.chatsessionid,entryentity.chattraceid,"
						+ "entryentity.bugtype,entryentity.bugdesc",
				new QFilter[] { new QFilter("entryentity.id", "=", entryid) }, "")) {
			if (rows.hasNext()) {
				Row row = rows.next();
				this.getModel().setValue("process", row.getString("process.name"));
				this.getModel().setValue("score", row.getString("entryentity.score"));
				this.getModel().setValue("durations", row.getString("entryentity.duration"));
				this.getModel().setValue("q", row.getString("entryentity.q"));
				// The tagged answer is preferred; the plain answer is the fallback only when the
				// tagged one is null or empty. The same holds for the base answer below.
				String answer = row.getString("entryentity.a_tag");
				if (StringUtils.isEmpty(answer)) {
					answer = row.getString("entryentity.a");
				}
				String baseAnswer = row.getString("entryentity.basea_tag");
				if (StringUtils.isEmpty(baseAnswer)) {
					baseAnswer = row.getString("entryentity.basea");
				}

				this.getModel().setValue("a", answer);
				this.getModel().setValue("basea", baseAnswer);

				this.getModel().setValue("chatsessionid", row.getString("entryentity.chatsessionid"));

				String bugTypeId = row.getString("entryentity.bugtype");
				String bugType = mapBugType.get(bugTypeId);
				this.getModel().setValue(TASKBUGTYPE, bugType);
				// This must be set before showGAI_Log runs. addGuideRow compares it with each
				// guide's bug type to decide where the notice shows.
				this.getModel().setValue(TASKBUGTYPEID, bugTypeId);
				this.getModel().setValue(TASKBUGDESC, row.getString("entryentity.bugdesc"));

				chatSessionId = row.getString("entryentity.chatsessionid");
				chatTraceId = row.getString("entryentity.chattraceid");

				this.showGAI_Log(chatSessionId);
			}
		}

		getModel().setValue(CURRENTNODENAME, ResManager.loadKDString("排查指引", "KMEvaluationTraceFormPlugin_12",
				BOS_GPTAS_QA, new Object[0]));
	}

	/**
	 * Points the four avatar image controls at fixed image paths before data is bound.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> imageMap = new HashMap<String, Object>();
		imageMap.put("imageKey", "/kingdee/gai/images/pc/agent/avatar/common_agent.png");
		this.getView().updateControlMetadata("imageprocess", imageMap);
		imageMap = new HashMap<String, Object>();
		imageMap.put("imageKey", "/kingdee/gptas/images/pc/q.png");
		this.getView().updateControlMetadata("imageq", imageMap);
		imageMap = new HashMap<String, Object>();
		imageMap.put("imageKey", "/kingdee/gptas/images/pc/agent_a.png");
		this.getView().updateControlMetadata("imagea", imageMap);
		imageMap = new HashMap<String, Object>();
		imageMap.put("imageKey", "/kingdee/gptas/images/pc/base_a.png");
		this.getView().updateControlMetadata("imagebasea", imageMap);
	}

	/**
	 * Starts with the guide panel showing, matching row 0, until a node row is clicked.
	 */
	@Override
	public void afterBindData(EventObject e) {
		this.getView().setVisible(Boolean.TRUE, FLEXGUIDE);
		this.getView().setVisible(Boolean.FALSE, FLEXINPUT, FLEXOUTPUT);
	}

	// Fills the node entry from the session's log steps and adds one guide row per matching guide.
	private void showGAI_Log(String chatSessionId) {
		try (DataSet rows = QueryServiceHelper.queryDataSet("KMEvaluationTraceFormPlugin", "gai_log",
				"entryentity.id, entryentity.metadata_tag,"
						+ "entryentity.steptype,entryentity.stepinput_tag,entryentity.stepoutput_tag",
				new QFilter[] { new QFilter("chatsessionid", "=", chatSessionId) }, "entryentity.id")) {
			// Both entries are cleared before rebuilding so a repeated load does not append to old
			// rows.
			getModel().deleteEntryData(ENTRYGUIDE);
			getModel().deleteEntryData(ENTRYENTITY);

			// Row 0 is the fixed guide row with empty input and output; step rows start at index
			// 1.
			getModel().createNewEntryRow(ENTRYENTITY);
			getModel().setValue("nodename", "排查指引", 0);
			getModel().setValue("nodetype", FIRST, 0);
			getModel().setValue("stepinput", "", 0);
			getModel().setValue("stepoutput", "", 0);

			// rowIndex only grows for steps that yield a node name, so it always equals the entry
			// row just created, and it is what the guide card records as its node row. Steps
			// arrive ordered by log entry id.
			int rowIndex = 1;
			for (Row row : rows) {

				String nodeName = BatchRunnerUtil.getNodeName(row.getString("entryentity.metadata_tag"));
				if (StringUtils.isBlank(nodeName)) {
					continue;
				}

				getModel().createNewEntryRow(ENTRYENTITY);

				getModel().setValue("nodename", nodeName, rowIndex);
				String nodeTypeName = getStepTypeName(row.getString("entryentity.steptype"));

				String stepoutput = row.getString("entryentity.stepoutput_tag");

				// With no prompt type, the first guide for the node type is taken; otherwise node
				// type and prompt type must both match. For example, a generation step with prompt
				// type "2" gets guide B, while a repo step with any non-blank prompt type gets
				// none, because repo's prompt type is empty.
				String promptType = BatchRunnerUtil.getPromptType(row.getString("entryentity.metadata_tag"));
				GuideInfo currentGuideInfo;
				if (StringUtils.isBlank(promptType)) {
					currentGuideInfo = getGuideInfo(nodeTypeName);
				} else {
					currentGuideInfo = getGuideInfo(nodeTypeName, promptType);
				}

				// used stays true after addGuideRow, so a guide matching several steps gets one
				// card, tied to the first such step.
				if (currentGuideInfo != null) {
					if (!currentGuideInfo.used) {
						addGuideRow(currentGuideInfo, stepoutput, rowIndex);
					}
				}

				getModel().setValue("nodetype", getStepTypeName(row.getString("entryentity.steptype")), rowIndex);
				getModel().setValue("stepinput", row.getString("entryentity.stepinput_tag"), rowIndex);
				getModel().setValue("stepoutput", stepoutput, rowIndex);

				rowIndex++;
			}

			// The kmllm guide card is added last, with no step output, unless a kmllm step has
			// already added it.
			GuideInfo llmGuideInfo = getGuideInfo("kmllm");
			// At this point rowIndex is the number of node rows, one past the last, so this card's
			// node row points to no step.
			if (llmGuideInfo != null && !llmGuideInfo.used) {
				addGuideRow(llmGuideInfo, "", rowIndex);
			}

			// The separator line is hidden on the last card only; with no cards the count is 0 and
			// nothing is hidden.
			int currentRow = getModel().getEntryRowCount(ENTRYGUIDE) - 1;

			if (currentRow >= 0) {
				CardEntry cardEntry = this.getControl(ENTRYGUIDE);
				cardEntry.setChildVisible(Boolean.FALSE, currentRow, new String[] { SHOWLINE });
			}
		}
	}

	/**
	 * Appends one guide card and fills it from guideInfo; row is the node entry index the card
	 * belongs to. The title number is the card's 1-based position, so the card at index 2 gets
	 * title number 3.
	 */
	private void addGuideRow(GuideInfo guideInfo, String stepOutput, int row) {
		getModel().createNewEntryRow(ENTRYGUIDE);

		int currentRow = getModel().getEntryRowCount(ENTRYGUIDE) - 1;

		getModel().setValue(BUGTYPE, guideInfo.getBugTypeDesc(), currentRow);
		getModel().setValue(BUGTYEDESC, guideInfo.getNodeDesc(), currentRow);
		getModel().setValue(BUGGUIDE, guideInfo.getGuide(), currentRow);
		getModel().setValue(NODEOUTPUT, stepOutput, currentRow);
		getModel().setValue(NODEROW, row, currentRow);

		getModel().setValue(ROWTITLE,
				String.format(
						ResManager.loadKDString("排查点%s", "KMEvaluationTraceFormPlugin_13", BOS_GPTAS_QA, new Object[0]),
						currentRow + 1),
				currentRow);

		// The notice shows only on the card whose guide bug type equals the task's bug type id;
		// for example task type C marks the knowledge base card. afterCreateNewData must set
		// TASKBUGTYPEID before this runs.
		String taskbugtypeId = (String) getModel().getValue(TASKBUGTYPEID);

		CardEntry cardEntry = this.getControl(ENTRYGUIDE);

		if (taskbugtypeId.equals(guideInfo.getBugType())) {
			cardEntry.setChildVisible(Boolean.TRUE, currentRow, new String[] { NEEDNOTICE });
		} else {
			cardEntry.setChildVisible(Boolean.FALSE, currentRow, new String[] { NEEDNOTICE });
		}

		// Repo and kmllm guides are built with needOutput false, so their cards hide the step
		// output.
		if (!guideInfo.needOutput) {
			cardEntry.setChildVisible(Boolean.FALSE, currentRow, new String[] { NODEOUTPUT });
		}
		// each guide is shown at most once
		guideInfo.used = true;
	}

	/**
	 * Re-applies the notice rule of addGuideRow to every existing card after the task's bug type
	 * changes, walking the guide entry collection so its index matches the card row.
	 */
	private void updateBugType() {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ENTRYGUIDE);
		String taskbugtypeId = (String) getModel().getValue(TASKBUGTYPEID);
		CardEntry cardEntry = this.getControl(ENTRYGUIDE);

		int rowIndex = 0;
		for (DynamicObject obj : entryRows) {
			// The card's guide is found by its BUGTYPE text, and its bug type id is compared with
			// the task's, as addGuideRow does.
			String cardBugType = obj.get(BUGTYPE).toString();
			if (Arrays.stream(guideInfos).anyMatch(g -> g.getBugTypeDesc().equals(cardBugType) && g.getBugType().equals(taskbugtypeId))) {
				cardEntry.setChildVisible(Boolean.TRUE, rowIndex, new String[] { NEEDNOTICE });
			} else {
				cardEntry.setChildVisible(Boolean.FALSE, rowIndex, new String[] { NEEDNOTICE });
			}
			rowIndex++;
		}
	}

	/**
	 * Returns the first guide with this node type, or null; the kmllm lookup after the step loop
	 * relies on this.
	 */
	private GuideInfo getGuideInfo(String nodeType) {
		for (GuideInfo guideInfo : this.guideInfos) {
			if (guideInfo.getNodeType().equals(nodeType)) {
				return guideInfo;
			}
		}
		return null;
	}

	/**
	 * Requires both values to match exactly, so a guide with an empty prompt type never matches a
	 * non-blank one passed here.
	 */
	private GuideInfo getGuideInfo(String nodeType, String promptType) {
		for (GuideInfo guideInfo : this.guideInfos) {
			if (guideInfo.getNodeType().equals(nodeType) && guideInfo.getPromptType().equals(promptType)) {
				return guideInfo;
			}
		}
		return null;
	}

	private String getStepTypeName(String stepType) {
		return stepType;
	}

	/**
	 * Only the bug type modal's callback is handled, and a null return changes nothing. The return
	 * is a JSON object whose bugtype and bugdesc values update the task fields.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		if (evt.getActionId().equals(BUGTYPE)) {
			Object returnData = evt.getReturnData();

			if (returnData != null) {

				Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnData,
						Map.class);
				String bugTypeId = map.get(BUGTYPE).toString();
				String bugType = mapBugType.get(bugTypeId);
				this.getModel().setValue(TASKBUGTYPE, bugType);
				this.getModel().setValue(TASKBUGTYPEID, bugTypeId);
				this.getModel().setValue(TASKBUGDESC, map.get(BUGDESC));

				// Caching the raw JSON lets beforeClosed pass it on to the parent; a later result
				// overwrites an earlier one. updateBugType runs after TASKBUGTYPEID is set because
				// it reads that value.
				this.getPageCache().put(BUGTYPERET, (String) returnData);
				updateBugType();

			}
		}
	}

	/**
	 * Sends the latest cached bug type result back to the opening form, and sends nothing if the
	 * modal never returned one.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String returnData = this.getPageCache().get(BUGTYPERET);
		if (returnData != null) {
			this.getView().returnDataToParent(returnData);
		}
	}

	/**
	 * One guide card template: the node type and optional prompt type it matches, the bug type
	 * code whose notice it carries, its title, description and checking steps, and whether the
	 * step output is shown.
	 */
	static class GuideInfo {
		private String nodeType;
		private String bugTypeDesc;
		private String bugType;
		private String nodeDesc;
		private String guide;
		private boolean needOutput;
		private String promptType;

		/**
		 * Once set by addGuideRow, this stays true for the life of the instance.
		 */
		private boolean used = false;

		/**
		 * Parameters arrive as node type, bug type code, bug type title, node description, guide
		 * text, output flag, then prompt type; the entries in guideInfos follow this order.
		 */
		public GuideInfo(String nodeType, String bugType, String bugTypeDesc, String nodeDesc, String guide,
				boolean needOutput, String promptType) {
			this.nodeType = nodeType;
			this.nodeDesc = nodeDesc;
			this.guide = guide;
			this.bugTypeDesc = bugTypeDesc;
			this.bugType = bugType;
			this.needOutput = needOutput;
			this.promptType = promptType;

		}

		public String getNodeType() {
			return nodeType;
		}

		public String getPromptType() {
			return promptType;
		}

		public String getNodeDesc() {
			return nodeDesc;
		}

		public String getBugType() {
			return bugType;
		}

		public String getGuide() {
			return guide;
		}

		public String getBugTypeDesc() {
			return bugTypeDesc;
		}
	}
}
