/*
 * Keeps three maps: open sessions by WebSocket session id with their user's target owners, listen
 * state per status-table name, and reads queued per table while that table is not ready. Browser
 * messages arrive through receiveMessage from the WebSocket handler, and hub callbacks arrive
 * through getCommand, connect and disconnect. Every entry point that touches these maps is
 * synchronized, so they are only changed under one lock. A table is listened on the hub at its
 * first read and unlistened when its last listener session closes. Replies are written as JSON
 * text frames with Jackson.
 */
package com.draratro.xwm.service.communication;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.converter.OwnerType;
import com.draratro.xwm.service.communication.converter.XwmConverter;
import com.draratro.xwm.service.communication.model.ReadMessageInfo;
import com.draratro.xwm.service.communication.model.SessionInfo;
import com.draratro.xwm.service.communication.model.StatusTableListenInfo;
import com.draratro.xwm.service.communication.model.StatusTableListenStatus;
import com.draratro.xwm.service.communication.statushub.StatusHubCommunicator;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEvent;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEventMethod;
import com.draratro.xwm.service.communication.statushub.event.StatusHubListener;
import com.draratro.xwm.service.communication.websocket.model.XwmProtocol;
import com.draratro.xwm.service.dao.owner.TargetOwnerDao;
import com.draratro.xwm.service.security.CustomUserDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Joins the browsers' WebSocket sessions to the StatusHub. A "read" makes the session a listener
 * of its group's reference table and answers from the status table once the hub has it ready;
 * "request" and "execute" go to the hub for every target table; the hub's notifications go back
 * to the listeners of their table. All state is guarded by this object's lock.
 */
@Service
public class CommunicationManager implements StatusHubListener, InitializingBean {

	private static CustomLogger logger = new CustomLogger(CommunicationManager.class);

	/**
	 * Values matched against XwmProtocol.method on input; "notify" is stamped on every
	 * notification pushed to browsers.
	 */
	private static final String METHOD_READ = "read";
	private static final String METHOD_REQUEST = "request";
	private static final String METHOD_EXECUTE = "execute";
	private static final String METHOD_NOTIFY = "notify";

	@Autowired
	private XwmConverter converter;
	@Autowired
	private TargetOwnerDao targetOwnerDao;

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Created here rather than injected; afterPropertiesSet registers this manager as its listener
	 * before starting it.
	 */
	private final StatusHubCommunicator communicator = new StatusHubCommunicator();

	/**
	 * A session missing from this map has its messages logged and ignored by receiveMessage.
	 */
	private final Map<String, SessionInfo> sessionInfos = new HashMap<String, SessionInfo>();
	/**
	 * An entry exists from the first read of a table until removeSession finds that the table has
	 * no listener left.
	 */
	private final Map<String, StatusTableListenInfo> listenInfos = new HashMap<String, StatusTableListenInfo>();
	/**
	 * Holds reads that arrived before the table was READY, kept until getCommand handles READY for
	 * that table or the reading session closes.
	 */
	private final Map<String, List<ReadMessageInfo>> readMessages = new HashMap<String, List<ReadMessageInfo>>();

	@Override
	public void afterPropertiesSet() {
		logger.info(LogMarkerId.INFO, "[afterPropertiesSet] Start status hub communication");
		communicator.addStatusHubListener(this);
		communicator.start();
	}

	public void stopStatusHubCommunication() {
		logger.info(LogMarkerId.INFO, "[stopStatusHubCommunication] Stop status hub communication");
		communicator.removeStatusHubListener(this);
		communicator.stopRunning();
	}

	public synchronized void addSession(WebSocketSession session) {
		// The handshake principal is cast to a Spring Security Authentication, and its principal
		// to CustomUserDetails; any other type throws ClassCastException before the session is
		// registered.
		CustomUserDetails user = (CustomUserDetails) ((Authentication) session.getPrincipal()).getPrincipal();
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setSession(session);
		sessionInfo.setUserId(user.getAccount().getId());
		loadTargetOwners(sessionInfo);
		sessionInfos.put(session.getId(), sessionInfo);
		logger.info(LogMarkerId.USER_INPUT, "[addSession] Session " + session.getId() + " of User ID : " + sessionInfo.getUserId());
	}

	/**
	 * Reloads the target owners of every open session of the user.
	 */
	public synchronized void updateSessionInfo(int userId) {
		// Matches by user id, so each of that user's sessions gets the new owners; tables those
		// sessions already listen to stay listened.
		for (SessionInfo sessionInfo : sessionInfos.values()) {
			if (sessionInfo.getUserId() == userId) {
				loadTargetOwners(sessionInfo);
			}
		}
	}

	private void loadTargetOwners(SessionInfo sessionInfo) {
		List<Integer> swrIds = findTargetOwnerIds(sessionInfo.getUserId(), OwnerType.Swicher);
		sessionInfo.setTargetSwrIds(swrIds);
		// get(0) cannot throw because findTargetOwnerIds never returns an empty list; for example,
		// saved owners [3, 5] give targets [3, 5] and reference 3.
		sessionInfo.setReferenceSwrId(swrIds.get(0));
		List<Integer> panelIds = findTargetOwnerIds(sessionInfo.getUserId(), OwnerType.Panel);
		sessionInfo.setTargetPanelIds(panelIds);
		sessionInfo.setReferencePanelId(panelIds.get(0));
	}

	/**
	 * The saved target owners, or owner 1 when none is saved.
	 */
	private List<Integer> findTargetOwnerIds(int userId, OwnerType ownerType) {
		// Copied into a new list so adding the fallback does not depend on what list type the DAO
		// returns.
		List<Integer> ids = new ArrayList<Integer>(targetOwnerDao.findTargetOwnerIds(userId, ownerType.id()));
		if (ids.isEmpty()) {
			ids.add(1);
		}
		return ids;
	}

	public synchronized void receiveMessage(WebSocketSession session, XwmProtocol message) {
		SessionInfo sessionInfo = sessionInfos.get(session.getId());
		if (sessionInfo == null) {
			logger.warn(LogMarkerId.USER_INPUT, "[receiveMessage] Unknown session : " + session.getId());
			return;
		}
		logger.info(LogMarkerId.USER_INPUT, "[receiveMessage] " + message.getMethod() + " : " + message.getGroup());

		// The constant is on the left of equals, so a message with a null method falls through to
		// the unknown-method warning instead of throwing.
		if (METHOD_READ.equals(message.getMethod())) {
			read(sessionInfo, message);
		} else if (METHOD_REQUEST.equals(message.getMethod())) {
			// One browser message can yield several hub events; an illegal message yields an empty
			// list, so nothing is sent.
			for (StatusHubEvent event : convertToShpList(message, sessionInfo, StatusHubEventMethod.REQUEST)) {
				communicator.sendRequestMessage(event.getTableName(), event.getRowId(), event.getColumnName(), event.getValue());
			}
		} else if (METHOD_EXECUTE.equals(message.getMethod())) {
			for (StatusHubEvent event : convertToShpList(message, sessionInfo, StatusHubEventMethod.EXECUTE)) {
				// An execute uses only the table and row id of each event; column and value are
				// not sent.
				communicator.sendExecuteMessage(event.getTableName(), event.getRowId());
			}
		} else {
			logger.warn(LogMarkerId.USER_INPUT, "[receiveMessage] Unknown method : " + message.getMethod());
		}
	}

	private List<StatusHubEvent> convertToShpList(XwmProtocol message, SessionInfo sessionInfo, StatusHubEventMethod method) {
		// A null from the converter is turned into an empty list so callers can loop without a
		// null check.
		List<StatusHubEvent> events = converter.convertXwmpToShpList(message, sessionInfo, method);
		if (events == null) {
			logger.warn(LogMarkerId.USER_INPUT, "[convertToShpList] Illegal message is dropped");
			return new ArrayList<StatusHubEvent>();
		}
		return events;
	}

	private void read(SessionInfo sessionInfo, XwmProtocol message) {
		// A null table name means the converter could not map this group for this session, and the
		// read is dropped.
		String tableName = converter.getReferenceTableName(sessionInfo, message.getGroup());
		if (tableName == null) {
			logger.warn(LogMarkerId.USER_INPUT, "[read] Illegal message is dropped");
			return;
		}
		String sessionId = sessionInfo.getSession().getId();
		StatusTableListenInfo listenInfo = listenInfos.get(tableName);
		// Only the first reader of a table creates its entry in WAIT and sends Listen, so the hub
		// is asked once per table until the entry is removed.
		if (listenInfo == null) {
			listenInfo = new StatusTableListenInfo();
			listenInfo.setStatus(StatusTableListenStatus.WAIT);
			listenInfos.put(tableName, listenInfo);
			communicator.sendListenMessage(tableName);
		}
		// The session becomes a listener before it gets its answer, so any notification handled
		// after this call also reaches it.
		listenInfo.addListenerSessionId(sessionId);

		ReadMessageInfo readMessage = new ReadMessageInfo(message, sessionInfo.getSession());
		// READING is set and cleared inside one synchronized getCommand call, so the status here
		// is READY or WAIT; in WAIT the read is queued until the hub reports READY.
		if (listenInfo.getStatus() == StatusTableListenStatus.READY) {
			answerRead(readMessage);
		} else {
			listenInfo.addReadSessionId(sessionId);
			readMessages.computeIfAbsent(tableName, k -> new ArrayList<ReadMessageInfo>()).add(readMessage);
		}
	}

	private void answerRead(ReadMessageInfo readMessage) {
		SessionInfo sessionInfo = sessionInfos.get(readMessage.getSession().getId());
		XwmProtocol message = readMessage.getMessage();
		// The row ids of the original browser message select which rows of the group are read
		// back.
		List<XwmProtocol> results = converter.findDataAndConvertToXwm(message.getGroup(), sessionInfo, message.getRowIds());
		if (results == null) {
			logger.warn(LogMarkerId.OUTPUT, "[answerRead] No data for group : " + message.getGroup());
			return;
		}
		// Results go only to the session that asked, one frame per result.
		for (XwmProtocol result : results) {
			send(readMessage.getSession(), result);
		}
	}

	@Override
	public synchronized void getCommand(StatusHubEvent event) {
		String tableName = event.getTableName();
		// Hub messages for tables that no session listens to are ignored.
		StatusTableListenInfo listenInfo = listenInfos.get(tableName);
		if (listenInfo == null) {
			logger.debug(LogMarkerId.INPUT, "[getCommand] Table is not listened : " + tableName);
			return;
		}

		switch (event.getMethod()) {
		case READY:
			// Queued reads are answered first and buffered notifications are replayed afterwards,
			// so a browser gets its full read before the changes that came in while it waited.
			listenInfo.setStatus(StatusTableListenStatus.READING);
			// Removing the queue from the map makes sure each queued read is answered once.
			List<ReadMessageInfo> reads = readMessages.remove(tableName);
			if (reads != null) {
				for (ReadMessageInfo readMessage : reads) {
					answerRead(readMessage);
				}
			}
			listenInfo.getReadSessionIds().clear();
			listenInfo.setStatus(StatusTableListenStatus.READY);
			// Drains the buffer until it is empty, after the status is READY, so NOTIFY events
			// handled later go straight to listeners.
			while (!listenInfo.getNotifyMsgBuff().isEmpty()) {
				notifyListeners(listenInfo, listenInfo.getNotifyMsgBuff().poll());
			}
			break;
		case NOTIFY:
			// Outside READY the event is buffered and sent only after the table's pending reads
			// are answered.
			if (listenInfo.getStatus() == StatusTableListenStatus.READY) {
				notifyListeners(listenInfo, event);
			} else {
				listenInfo.addNotifyMsg(event);
			}
			break;
		// An insert or delete changes the row set, so the whole table is read again and every row
		// is pushed to every listener.
		case INSERT:
		case DELETE:
			List<XwmProtocol> messages = converter.findAllDataAndConvertToXwm(tableName);
			if (messages != null) {
				for (XwmProtocol message : messages) {
					sendToListeners(listenInfo, message);
				}
			}
			break;
		case DISCONNECT:
			// Only this table returns to WAIT; new reads for it queue and its notifications are
			// buffered until the next READY.
			listenInfo.setStatus(StatusTableListenStatus.WAIT);
			break;
		default:
			logger.warn(LogMarkerId.INPUT, "[getCommand] Unexpected method : " + event.getMethod());
		}
	}

	private void notifyListeners(StatusTableListenInfo listenInfo, StatusHubEvent event) {
		XwmProtocol message = converter.convertShpToXwmp(event);
		if (message == null) {
			logger.warn(LogMarkerId.INPUT, "[notifyListeners] Illegal notification is dropped");
			return;
		}
		// The method is overwritten to "notify" whatever the converter set.
		message.setMethod(METHOD_NOTIFY);
		sendToListeners(listenInfo, message);
	}

	private void sendToListeners(StatusTableListenInfo listenInfo, XwmProtocol message) {
		for (String sessionId : listenInfo.getListenerSessionIds()) {
			send(sessionInfos.get(sessionId).getSession(), message);
		}
	}

	private void send(WebSocketSession session, XwmProtocol message) {
		try {
			// JsonProcessingException is an IOException, so a serialization failure and a send
			// failure are both logged here, and sending to the other listeners goes on.
			session.sendMessage(new TextMessage(mapper.writeValueAsString(message)));
		} catch (IOException e) {
			logger.warn(LogMarkerId.USER_OUTPUT, "[send] Failed to send message to session " + session.getId());
			e.printStackTrace();
		}
	}

	/**
	 * The hub link is made: every table that still has listeners is listened again.
	 */
	@Override
	public synchronized void connect(EventObject event) {
		// Each known table returns to WAIT before Listen is sent again, so reads that arrive
		// before the hub's READY are queued.
		for (Map.Entry<String, StatusTableListenInfo> entry : listenInfos.entrySet()) {
			entry.getValue().setStatus(StatusTableListenStatus.WAIT);
			communicator.sendListenMessage(entry.getKey());
		}
	}

	@Override
	public synchronized void disconnect(EventObject event) {
		// Link lost: every table goes to WAIT, so new reads queue and notifications are buffered
		// until each table is READY again.
		for (StatusTableListenInfo listenInfo : listenInfos.values()) {
			listenInfo.setStatus(StatusTableListenStatus.WAIT);
		}
	}

	/**
	 * The session leaves every table; a table left with no listener is unlistened.
	 */
	public synchronized void removeSession(WebSocketSession session) {
		String sessionId = session.getId();
		sessionInfos.remove(sessionId);
		// An explicit iterator lets entries be removed while the map is being looped over.
		Iterator<Map.Entry<String, StatusTableListenInfo>> it = listenInfos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, StatusTableListenInfo> entry = it.next();
			entry.getValue().getListenerSessionIds().remove(sessionId);
			entry.getValue().getReadSessionIds().remove(sessionId);
			List<ReadMessageInfo> reads = readMessages.get(entry.getKey());
			if (reads != null) {
				// This session's pending reads are dropped so they are never answered.
				reads.removeIf(readMessage -> readMessage.getSession().getId().equals(sessionId));
			}
			// With no listener left, the hub is told to unlisten and the table's queue and entry
			// are removed; the next read of that table starts again from Listen.
			if (entry.getValue().getListenerSessionIds().isEmpty()) {
				communicator.sendUnlistenMessage(entry.getKey());
				readMessages.remove(entry.getKey());
				it.remove();
			}
		}
		logger.info(LogMarkerId.USER_INPUT, "[removeSession] Session " + sessionId + " is closed");
	}
}
