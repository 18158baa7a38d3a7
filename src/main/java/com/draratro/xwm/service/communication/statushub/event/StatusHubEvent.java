/*
 * Immutable carrier of one parsed hub message, handed to StatusHubListener.getCommand; all fields
 * are final and set once in the constructor.
 */
package com.draratro.xwm.service.communication.statushub.event;

import java.util.EventObject;

/**
 * One StatusHub message: its method, table, row id, column and value (the last three may be null).
 */
public class StatusHubEvent extends EventObject {

	private final StatusHubEventMethod method;
	private final String tableName;
	private final String rowId;
	private final String columnName;
	private final String value;

	public StatusHubEvent(Object source, StatusHubEventMethod method, String tableName, String rowId,
			String columnName, String value) {
		// EventObject rejects a null source with IllegalArgumentException, so every event needs a
		// non-null source.
		super(source);
		this.method = method;
		this.tableName = tableName;
		this.rowId = rowId;
		this.columnName = columnName;
		this.value = value;
	}

	public StatusHubEventMethod getMethod() {
		return method;
	}

	public String getTableName() {
		return tableName;
	}

	public String getRowId() {
		return rowId;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getValue() {
		return value;
	}
}
