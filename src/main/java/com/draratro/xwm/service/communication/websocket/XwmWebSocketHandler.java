/*
 * Turns WebSocket lifecycle callbacks into calls on the shared CommunicationManager and parses
 * each text frame as JSON into XwmProtocol first. Spring calls afterConnectionEstablished before
 * any message of a session is delivered, so the manager sees addSession before receiveMessage, and
 * it sees removeSession at close.
 */
package com.draratro.xwm.service.communication.websocket;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.CommunicationManager;
import com.draratro.xwm.service.communication.websocket.model.XwmProtocol;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The "/websocket" endpoint: hands opened sessions, XwmProtocol messages and closed sessions to
 * CommunicationManager.
 */
@Component
public class XwmWebSocketHandler extends TextWebSocketHandler {

	private static CustomLogger logger = new CustomLogger(XwmWebSocketHandler.class);

	@Autowired
	private CommunicationManager communicationManager;

	/**
	 * One ObjectMapper is reused for all frames; Jackson's ObjectMapper is thread-safe once
	 * configured.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public void afterConnectionEstablished(WebSocketSession session) {
		communicationManager.addSession(session);
	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) {
		try {
			// Parsing happens before the manager's lock is taken; malformed JSON or a type
			// mismatch throws JsonProcessingException, which is logged with the payload and not
			// passed on.
			communicationManager.receiveMessage(session, mapper.readValue(message.getPayload(), XwmProtocol.class));
		} catch (JsonProcessingException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[handleTextMessage] Illegal message is dropped : " + message.getPayload());
		}
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		// Called for every close status, normal or error, so the session always leaves the
		// manager's maps.
		communicationManager.removeSession(session);
	}
}
