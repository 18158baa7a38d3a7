/*
 * Holds the id of the account to rename and the new username. An id never set stays 0, because it
 * is a primitive int.
 */
package com.draratro.xwm.web.controller.account.model;

/**
 * Request body of an account rename.
 */
public class EditNameRequestModel {

	private int id;
	private String username;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
