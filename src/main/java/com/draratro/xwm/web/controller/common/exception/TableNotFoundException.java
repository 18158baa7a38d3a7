package com.draratro.xwm.web.controller.common.exception;

import com.draratro.xwm.service.dao.TableDefinitions;

/**
 * Table not found in DB.
 *
 */
public class TableNotFoundException extends BaseApplicationException {

	private static final String message = "The datatable \"%s\" is not in the database.";

	/**
	 * Constructor.
	 *
	 * @param messageId MenuType_MessageId
	 * @param databaseCategory TableDefinitions
	 */
	public TableNotFoundException(int messageId, TableDefinitions databaseCategory) {
		super(createMessage(databaseCategory.tableName()), messageId, databaseCategory);
	}

	/**
	 * Constructor.
	 *
	 * @param detailMessage detail message
	 * @param messageId MenuType_MessageId
	 * @param databaseCategory TableDefinitions
	 */
	public TableNotFoundException(String detailMessage, int messageId, TableDefinitions databaseCategory) {
		super(detailMessage, messageId, databaseCategory);
	}

	/**
	 * Constructor.
	 *
	 * @param throwable Cause exception
	 * @param messageId MenuType_MessageId
	 * @param databaseCategory TableDefinitions
	 */
	public TableNotFoundException(Throwable throwable, int messageId, TableDefinitions databaseCategory) {
		super(createMessage(databaseCategory.tableName()), throwable, messageId, databaseCategory);
	}

	/**
	 * Constructor.
	 *
	 * @param detailMessage detail message
	 * @param throwable Cause exception
	 * @param messageId MenuType_MessageId
	 * @param table Object name
	 * @param databaseCategory TableDefinitions
	 */
	public TableNotFoundException(String detailMessage, Throwable throwable, int messageId,
			String table, TableDefinitions databaseCategory) {
		super(detailMessage, throwable, messageId, databaseCategory, table);
	}

	/**
	 * Create message
	 *
	 * @param tableName Table name
	 * @return Create message.
	 */
	private static final String createMessage(String tableName) {
		return String.format(message, tableName);
	}

	/**
	 * Get parameters
	 *
	 * @return Table definition.
	 */
	public TableDefinitions getDatabaseCategory() {
		return (TableDefinitions) parameters[0];
	}
}
