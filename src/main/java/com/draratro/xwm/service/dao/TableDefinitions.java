package com.draratro.xwm.service.dao;

/**
 * The application's data tables, by the name they have in the database.
 */
public enum TableDefinitions {
	ACCOUNT("WEBAPP.Account"),
	TARGET_OWNER("WEBAPP.TargetOwner"),
	VSB_SETUP("WEBAPP.VSBSetup"),
	VSB_USER("WEBAPP.VSBUser");

	private final String tableName;

	private TableDefinitions(String tableName) {
		this.tableName = tableName;
	}

	public String tableName() {
		return tableName;
	}
}
