/*
 * Exception for a file type that is not accepted; each constructor forwards the message id and
 * type string to the base class, filling in a default message when none is given.
 */
package com.draratro.xwm.web.controller.common.exception;

public class UnsupportedFileException extends BaseApplicationException {

	private static final String message = "This file is not supported. (Type : %s)";

	public UnsupportedFileException(int messageId, String type) {
		super(createMessage(type), messageId, type);
	}

	public UnsupportedFileException(String detailMessage, int messageId, String type) {
		super(detailMessage, messageId, type);
	}

	public UnsupportedFileException(Throwable throwable, int messageId, String type) {
		super(createMessage(type), throwable, messageId, type);
	}

	public UnsupportedFileException(String detailMessage, Throwable throwable, int messageId, String type) {
		super(detailMessage, throwable, messageId, type);
	}

	/**
	 * Puts the type string into the %s slot, so a null type prints as "null".
	 */
	private static final String createMessage(String type) {
		return String.format(message, type);
	}
}
