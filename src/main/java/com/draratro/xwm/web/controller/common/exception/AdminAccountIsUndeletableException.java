/*
 * Carries a fixed message and the caller's messageId, with an empty parameters array.
 */
package com.draratro.xwm.web.controller.common.exception;

public class AdminAccountIsUndeletableException extends BaseApplicationException {

	private static final String message = "The administrator account is undeletable and uneditable.";

	public AdminAccountIsUndeletableException(int messageId) {
		super(message, messageId);
	}
}
