package com.draratro.xwm.web.controller.common.exception;

/**
 * unknown error.
 *
 */
public class UnknownException extends BaseApplicationException {

	private static final String message = "Unknow error (ErrorCode : 0x%s)";

	/**
	 * Constructor.<br/>
	 * <br/>
	 * Short for super(createMessage(messageId), messageId).
	 *
	 * @param messageId MenuType_MessageId
	 */
	public UnknownException(int messageId) {
		super(createMessage(messageId), messageId);
	}

	/**
	 * Constructor.
	 *
	 * @param detailMessage detailed message
	 * @param messageId MenuType_MessageId
	 */
	public UnknownException(String detailMessage, int messageId) {
		super(detailMessage, messageId);
	}

	/**
	 * Constructor.
	 *
	 * @param throwable Cause exception
	 * @param messageId MenuType_MessageId
	 */
	public UnknownException(Throwable throwable, int messageId) {
		super(createMessage(messageId), throwable, messageId);
	}

	/**
	 * Constructor.
	 *
	 * @param detailMessage detail message
	 * @param throwable cause exception
	 * @param messageId MenuType_MessageId
	 */
	public UnknownException(String detailMessage, Throwable throwable, int messageId) {
		super(detailMessage, throwable, messageId);
	}

	/**
	 * Create a message by ErrorCode
	 * (1Byte) MENU_TYPE | (1Byte) Error Type | (2Byte) Message ID<br/>
	 *
	 * @param messageId ErrorId
	 * @return Create message
	 */
	private static final String createMessage(int messageId) {
		return String.format(message, Integer.toHexString(messageId));
	}
}
