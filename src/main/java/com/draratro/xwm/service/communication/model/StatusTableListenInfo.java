package com.draratro.xwm.service.communication.model;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEvent;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * The Class to manage status
 */
public class StatusTableListenInfo {

	/**
	 * Nothing here is synchronized, so callers sharing one instance between threads must guard it.
	 */
	private static CustomLogger logger = new CustomLogger(StatusTableListenInfo.class);

	/**
	 * Null until the first setStatus call.
	 */
	private StatusTableListenStatus status;	// status
	private LinkedList<StatusHubEvent> notifyMsgBuff = new LinkedList<StatusHubEvent>();	// Notify message buffer
	/**
	 * These are sets, so adding an id that is already present has no effect.
	 */
	private Set<String> readSessionIds = new HashSet<String>();	// Read session id list
	private Set<String> listenerSessionIds = new HashSet<String>();	// Listener session id list
	
	/**
	 * Get status
	 * 
	 * @return status
	 */
	public StatusTableListenStatus getStatus(){
		return status;
	}
	
	/**
	 * Set status
	 * 
	 * @param status status
	 */
	public void setStatus(StatusTableListenStatus status){
		// status.name() throws on null, so setStatus(null) fails before the field changes.
		logger.debug(LogMarkerId.INFO, "[setStatus] Set status : " + status.name());
		this.status = status;
	}
	
	/**
	 * Get notify message buffer
	 * 
	 * @return notify message buffer
	 */
	public LinkedList<StatusHubEvent> getNotifyMsgBuff(){
		// Returns the live buffer. Callers read and remove entries from it directly.
		return this.notifyMsgBuff;
	}
	
	/**
	 * Add notify message to buffer
	 * 
	 * @param notifyMsg notify message
	 */
	public void addNotifyMsg(StatusHubEvent notifyMsg){
		notifyMsgBuff.add(notifyMsg);
	}
	
	/**
	 * Get read session id list
	 * 
	 * @return read session id list
	 */
	public Set<String> getReadSessionIds(){
		return this.readSessionIds;
	}
	
	/**
	 * Add read session id
	 * 
	 * @param sessionId read session id
	 */
	public void addReadSessionId(String sessionId){
		this.readSessionIds.add(sessionId);
	}
	
	/**
	 * Get listener session id list
	 * 
	 * @return listener session id list
	 */
	public Set<String> getListenerSessionIds(){
		return this.listenerSessionIds;
	}
	
	/**
	 * Add listener session id
	 * 
	 * @param sessionId listener session id
	 */
	public void addListenerSessionId(String sessionId){
		this.listenerSessionIds.add(sessionId);
	}
}
