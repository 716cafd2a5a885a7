/*
 * A Runnable that streams one chat answer to a custom control on a form and pushes each piece to
 * the browser. Callers set the views and control, then the question, request id, session id and
 * assistant through the build or set methods before running it. run sends a blank assistant ("-1")
 * to the QA service and any other assistant to the developer-assistant service. Before each chunk,
 * both paths check ChatAiUtils.isChatting, so a stopChat from elsewhere halts streaming. Both
 * paths call stopChat themselves when they finish.
 */
package kd.bos.gptas.qa.chat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.qa.chat.pojo.ChatMessage;
import kd.bos.gptas.qa.chat.pojo.ChatType;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.service.QAService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ChatStreamThread implements Runnable {
	private final static Log logger = LogFactory.getLog(ChatStreamThread.class);
	private final static String COSMICINTELLIQA = "cosmicintelliqa";
	/**
	 * Resolved once when the object is created and used only on the non-default assistant path.
	 */
	private final DevAssistantService devAssistantService = ServiceFactory.getService(DevAssistantService.class);

	private IFormView rootView;
	private IFormView view;
	private CustomControl control;

	/**
	 * Sentinel meaning "no assistant chosen". It selects the QA-service path in run.
	 */
	private static final String DEFAULT_ASSISTANT = "-1";

	private QAService qaService = new QAService();
	private String question;
	private String number;
	private String requestId;
	private String userType;
	private int clientType;
	private String chatSessionId;
	private String uid;
	private String parentPageId;
	private String assistant;

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public ChatStreamThread() {
	}

	/**
	 * run writes to the control and pushes through both views, so the object must be built with
	 * this constructor or given all three through the setters.
	 */
	public ChatStreamThread(IFormView rootView, IFormView view, CustomControl control) {
		this.rootView = rootView;
		this.view = view;
		this.control = control;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public String getChatSessionId() {
		return chatSessionId;
	}

	public void setChatSessionId(String chatSessionId) {
		this.chatSessionId = chatSessionId;
	}

	public IFormView getRootView() {
		return rootView;
	}

	public void setRootView(IFormView rootView) {
		this.rootView = rootView;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public CustomControl getControl() {
		return control;
	}

	public void setControl(CustomControl control) {
		this.control = control;
	}

	@Override
	public void run() {
		// One map is reused for every push in a run. "time" is set once, so every chunk carries
		// the same timestamp, and keys set earlier, such as "stop", stay in later pushes.
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("time", System.currentTimeMillis());

		// assistant must be set through buildAssistant before run, because equals is called on it
		// directly.
		if (assistant.equals(DEFAULT_ASSISTANT)) {
			chatAnswer(dataMap);
		} else {
			devAssistantAnswer(dataMap);
		}
	}

	/**
	 * Replaces any streamed messages with a single error message and marks the reply as ended.
	 */
	private void returnErrorMsg(String errorMsg, Map<String, Object> dataMap) {
		List<ChatMessage> messages = new ArrayList<>(2);
		ChatMessage chatMessage = new ChatMessage(ChatType.error, errorMsg);
		messages.add(chatMessage);
		dataMap.put("messages", messages);
		dataMap.put("end", true);
		control.setData(dataMap);
		sendFormActionByWS(rootView, view);
	}

	private void chatAnswer(Map<String, Object> dataMap) {
		String errorMsg = null;
		try {
			List<String> formIds = new ArrayList<>();
			formIds.add(COSMICINTELLIQA);
			Iterator<QAAnswer> answer = qaService.qa(chatSessionId, question, formIds);

			while (answer.hasNext()) {
				// Checked before each next(), so a stop from another call takes effect between
				// chunks. The client gets "stop" = true alongside the last messages still in the
				// map.
				if (!ChatAiUtils.isChatting(requestId)) {
					dataMap.put("stop", true);
					control.setData(dataMap);
					sendFormActionByWS(rootView, view);
					// 中止流时，外部中止，内部中止一下
					break;
				}
				QAAnswer next = answer.next();
				List<ChatMessage> messages = getChatMessages(next);
				dataMap.put("messages", messages);
				// The end flag comes from the answer chunk itself, so the stream decides when the
				// client sees the reply as finished.
				dataMap.put("end", next.isEnd());
				control.setData(dataMap);
				sendFormActionByWS(rootView, view);
			}
		} catch (Exception e) {
			logger.error(e);
			// An exception with no message is shown by its type, so its error push is still sent.
			errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// Reached after a normal finish, a stop or an exception, but only the exception path sends
		// an extra error push.
		if (errorMsg != null) {
			returnErrorMsg(errorMsg, dataMap);
		}
		// Clears the flag on every exit path, so the request reads as not chatting afterwards.
		ChatAiUtils.stopChat(requestId);
	}

	private List<ChatMessage> getChatMessages(QAAnswer value) {
		List<ChatMessage> messages = new ArrayList<>(4);
		// The message id is built only from the request id, so every chunk of one reply carries
		// the same id.
		ChatMessage chatMessage = new ChatMessage(requestId + "_robot", ChatType.markdown, value.getAnswer());
		// Reference links are attached only to the final chunk, and only when the answer has a
		// reference chunk list.
		if (value.isEnd() && value.getRefChunkList() != null) {
			chatMessage.setTitle(ResManager.loadKDString("参考链接", "ChatStreamThread_0", "bos-gptas-qa"));
			chatMessage.setRefFiles(value.getRefFileList());
		}
		messages.add(chatMessage);
		return messages;
	}

	private void devAssistantAnswer(Map<String, Object> dataMap) {
		try {
			// The service returns either a stream of text pieces or a single object that is used
			// whole.
			Object result = devAssistantService.process(assistant, question);
			if (result instanceof IterMessageStream) {
				IterMessageStream messageStream = (IterMessageStream) result;
				while (messageStream.hasNext()) {

					if (!ChatAiUtils.isChatting(requestId)) {
						dataMap.put("stop", true);
						control.setData(dataMap);
						sendFormActionByWS(rootView, view);
						// 中止流时，外部中止，内部中止一下
						break;
					}
					QAAnswer qaAnswer = new QAAnswer();
					qaAnswer.setAnswer(messageStream.next());
					List<ChatMessage> chatMessages = getChatMessages(qaAnswer);

					dataMap.put("messages", chatMessages);
					// Streamed pieces are always sent with end false. The end signal comes from
					// the empty closing message below.
					dataMap.put("end", false);
					control.setData(dataMap);
					sendFormActionByWS(rootView, view);
				}
				// Runs after the loop, even after a stop break, so the client always receives a
				// final empty message with end true in the push below.
				QAAnswer qaAnswer = new QAAnswer();
				qaAnswer.setAnswer("");

				dataMap.put("messages", getChatMessages(qaAnswer));
				dataMap.put("end", true);
			} else {
				String llmValue = result.toString();
				QAAnswer qaAnswer = new QAAnswer();
				qaAnswer.setAnswer(llmValue);

				List<ChatMessage> chatMessages = getChatMessages(qaAnswer);
				dataMap.put("messages", chatMessages);
				dataMap.put("end", true);
			}
		} catch (Exception e) {
			// The error is pushed even when the exception message is null.
			List<ChatMessage> messages = new ArrayList<>(2);
			ChatMessage chatMessage = new ChatMessage(ChatType.error, e.getMessage());
			messages.add(chatMessage);
			dataMap.put("messages", messages);
			dataMap.put("end", true);
			logger.error(e);
		}

		// One push delivers the final state, whether that is the closing message, the whole answer
		// or the error.
		control.setData(dataMap);
		sendFormActionByWS(rootView, view);
		ChatAiUtils.stopChat(requestId);
	}

	/**
	 * Same steps as ChatAiUtils.sendFormActionByWS: queue the form's actions on the root view,
	 * then push the result to the root page.
	 */
	private static void sendFormActionByWS(IFormView rootView, IFormView formView) {
		rootView.sendFormAction(formView);
		PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(),
				JSON.toJSONString(rootView.getActionResult()));
		PushServiceHelper.push(message);
	}

	/**
	 * The build methods return this so calls can be chained. buildUid returns nothing, so it can't
	 * be part of the chain.
	 */
	public ChatStreamThread buildQuestion(String question) {
		this.question = question;
		return this;
	}

	public ChatStreamThread buildNumber(String number) {
		this.number = number;
		return this;
	}

	public ChatStreamThread buildRequestId(String requestId) {
		this.requestId = requestId;
		return this;
	}

	public ChatStreamThread buildUserType(String userType) {
		this.userType = userType;
		return this;
	}

	public ChatStreamThread buildClientType(int clientType) {
		this.clientType = clientType;
		return this;
	}

	public ChatStreamThread buildChatSessionId(String chatSessionId) {
		this.chatSessionId = chatSessionId;
		return this;
	}

	/**
	 * A blank value becomes "-1". For example, "" or "  " gives the QA-service path in run.
	 */
	public ChatStreamThread buildAssistant(String assistant) {
		this.assistant = assistant;
		if (StringUtils.isBlank(assistant)) {
			this.assistant = DEFAULT_ASSISTANT;
		}
		return this;
	}

	public void buildUid(String uid) {
		this.uid = uid;
	}
}
