/*
 * Exception for a refused attempt to delete an account that is currently logged in; every
 * constructor passes the message id and account id to the base class, and the two without a detail
 * message build one from the account id.
 */
package com.draratro.xwm.web.controller.common.exception;

public class LoggedInAccountIsUndeletableException extends BaseApplicationException {

	private static final String message = "Account \"%d\" is been logged in, so it's undeletable.";

	public LoggedInAccountIsUndeletableException(int messageId, int accountId) {
		super(createMessage(accountId), messageId, accountId);
	}

	public LoggedInAccountIsUndeletableException(String detailMessage, int messageId, int accountId) {
		super(detailMessage, messageId, accountId);
	}

	public LoggedInAccountIsUndeletableException(Throwable throwable, int messageId, int accountId) {
		super(createMessage(accountId), throwable, messageId, accountId);
	}

	public LoggedInAccountIsUndeletableException(String detailMessage, Throwable throwable, int messageId, int accountId) {
		super(detailMessage, throwable, messageId, accountId);
	}

	/**
	 * The parameter is named userId, but every caller passes the account id, which fills the
	 * single %d in the template.
	 */
	private static final String createMessage(int userId) {
		return String.format(message, userId);
	}
}
