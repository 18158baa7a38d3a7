package com.draratro.xwm.web.controller.common.exception;

/**
 * Names the rejected input. For example, itemName "port" gives the message The input value of
 * "port" is invalid. and the parameters ["port"].
 */
public class InputValidationErrorException extends BaseApplicationException {

	private static final String message = "The input value of \"%s\" is invalid.";

	public InputValidationErrorException(int messageId, String itemName) {
		super(createMessage(itemName), messageId, itemName);
	}

	private static final String createMessage(String itemName) {
		return String.format(message, itemName);
	}
}
