/*
 * Carries a fixed message and the caller's messageId, with no parameters.
 */
package com.draratro.xwm.web.controller.common.exception;

public class DBConnectionFailedException extends BaseApplicationException {

	private static final String message = "Failed to connect to the database.";

	public DBConnectionFailedException(int messageId) {
		super(message, messageId);
	}
}
