package com.draratro.xwm.service.security;

/**
 * Roles an account can hold, by the name stored in the role table.
 */
public enum AccountRole {
	ADMIN("ADMIN");

	private final String roleName;

	private AccountRole(String roleName) {
		this.roleName = roleName;
	}

	public String roleName() {
		return roleName;
	}
}
