/*
 * The message shows the table's name, taken from tableName(), while the parameters carry the item
 * and the TableDefinitions constant itself. For example, item "cam1" gives The item "cam1" already
 * exists in the datatable "<tableName>".
 */
package com.draratro.xwm.web.controller.common.exception;

import com.draratro.xwm.service.dao.TableDefinitions;

public class ItemIsAlreadyExistException extends BaseApplicationException {

	private static final String message = "The item \"%s\" already exists in the datatable \"%s\".";

	public ItemIsAlreadyExistException(int messageId, String item, TableDefinitions databaseCategory) {
		super(createMessage(item, databaseCategory.tableName()), messageId, item, databaseCategory);
	}

	private static final String createMessage(String item, String tableName) {
		return String.format(message, item, tableName);
	}
}
