package com.draratro.xwm.service.communication.model;

import com.draratro.xwm.service.communication.websocket.model.XwmProtocol;

import org.springframework.web.socket.WebSocketSession;

/**
 * The Class to store message information
 */
public class ReadMessageInfo {
	
	/**
	 * Pairs a message with the session it belongs to. Both are stored exactly as passed, with no
	 * copy and no null check.
	 */
	private XwmProtocol message;	// Message
	private WebSocketSession session;	// WebSocketSession to receive message

	/**
	 * Constructor
	 * 
	 * @param message	message
	 * @param session	WebSocketSession
	 */
	public ReadMessageInfo(XwmProtocol message, WebSocketSession session){
		this.message = message;
		this.session = session;
	}
	
	/**
	 * Get message
	 * 
	 * @return message
	 */
	public XwmProtocol getMessage(){
		return message;
	}
	
	/**
	 * Get WebSocketSession
	 * 
	 * @return WebSocketSession
	 */
	public WebSocketSession getSession(){
		return session;
	}
}
