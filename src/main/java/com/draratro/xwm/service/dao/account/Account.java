package com.draratro.xwm.service.dao.account;

/**
 * One account: its id, login name and password (plain in a request, a BCrypt hash in the DB).
 */
public class Account {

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
