package com.draratro.xwm.web.controller.common.exception;

/**
 * The checked exception of every controller. messageId is the error code the client receives,
 * parameters are the values the message is made from.
 */
public class BaseApplicationException extends Exception {

	private final int messageId;

	protected Object[] parameters;

	public BaseApplicationException(String detailMessage, int messageId, Object... parameters) {
		super(detailMessage);
		this.messageId = messageId;
		this.parameters = parameters;
	}

	public BaseApplicationException(String detailMessage, Throwable throwable, int messageId, Object... parameters) {
		super(detailMessage, throwable);
		this.messageId = messageId;
		this.parameters = parameters;
	}

	public int getMessageId() {
		return messageId;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
