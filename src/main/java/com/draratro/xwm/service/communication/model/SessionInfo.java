package com.draratro.xwm.service.communication.model;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.socket.WebSocketSession;

/**
 * The Class to store session information
 */
public class SessionInfo {
	
	/**
	 * Stays null until setSession is called.
	 */
	private WebSocketSession session = null;	// WebSocketSession
	/**
	 * Defaults are one target swR id 1, reference swR id 1, one target panel id 1 and reference
	 * panel id 1. The user id stays -1 until setUserId is called.
	 */
	private List<Integer> targetSwrIds = new ArrayList<Integer>();	// Target swR id list
	private int referenceSwrId;	// Reference swR id
	private List<Integer> targetPanelIds;	// Target panel id list
	private int referencePanelId;	// Reference panel id
	private int userId;	// user id

	/**
	 * Constructor
	 * Set default value
	 */
	public SessionInfo(){
		targetSwrIds.add(1);
		referenceSwrId = 1;
		targetPanelIds = new ArrayList<Integer>();
		targetPanelIds.add(1);
		referencePanelId = 1;
		userId = -1;
	}
	
	/**
	 * Set WebSocketSession
	 * 
	 * @param session	WebSocketSession
	 */
	public void setSession(WebSocketSession session){
		this.session = session;
	}
	
	/**
	 * Get WebSocketSession
	 * 
	 * @return WebSocketSession
	 */
	public WebSocketSession getSession(){
		return this.session;
	}
	
	/**
	 * Get target swR id list
	 * 
	 * @return target swR id list
	 */
	public List<Integer> getTargetSwrIds(){
		// Returns the live list, so changes made by the caller are seen by this object.
		return this.targetSwrIds;
	}
	
	/**
	 * Set swR id list
	 * 
	 * @param targetSwrIds swR id list
	 */
	public void setTargetSwrIds(List<Integer> targetSwrIds){
		// Keeps the caller's list itself, not a copy. Null is accepted, and getTargetSwrIds then
		// returns null.
		this.targetSwrIds = targetSwrIds;
	}
	
	/**
	 * Get reference swR id
	 * 
	 * @return reference swR id
	 */
	public int getReferenceSwrId(){
		return this.referenceSwrId;
	}
	
	/**
	 * Set reference swR id
	 * 
	 * @param referenceSwrId reference swR id
	 */
	public void setReferenceSwrId(int referenceSwrId){
		this.referenceSwrId = referenceSwrId;
	}
	
	/**
	 * Get target panel id list
	 * 
	 * @return target panel id list
	 */
	public List<Integer> getTargetPanelIds(){
		// Returns the live list, like getTargetSwrIds.
		return this.targetPanelIds;
	}
	
	/**
	 * Set target panel id list
	 * 
	 * @param targetPanelIds target panel id list
	 */
	public void setTargetPanelIds(List<Integer> targetPanelIds){
		this.targetPanelIds = targetPanelIds;
	}
	
	/**
	 * Get reference panel id
	 * 
	 * @return reference panel id
	 */
	public int getReferencePanelId(){
		return this.referencePanelId;
	}
	
	/**
	 * Set reference panel id
	 * 
	 * @param referencePanelId reference panel id
	 */
	public void setReferencePanelId(int referencePanelId){
		this.referencePanelId = referencePanelId;
	}
	
	/**
	 * Get user id
	 * 
	 * @return user id
	 */
	public int getUserId(){
		return this.userId;
	}
	
	/**
	 * Set user id
	 *  
	 * @param userId user id
	 */
	public void setUserId(int userId){
		this.userId = userId;
	}

}
