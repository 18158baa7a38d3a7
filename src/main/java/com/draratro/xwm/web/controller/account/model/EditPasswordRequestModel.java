/*
 * Holds the account id, its username and the new password, filled through the setters. An unset id
 * stays 0 and unset strings stay null.
 */
package com.draratro.xwm.web.controller.account.model;

/**
 * Request body of an account's password change.
 */
public class EditPasswordRequestModel {

	private int id;
	private String username;
	private String password;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
