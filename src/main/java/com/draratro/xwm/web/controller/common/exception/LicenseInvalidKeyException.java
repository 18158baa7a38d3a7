package com.draratro.xwm.web.controller.common.exception;

public class LicenseInvalidKeyException extends BaseApplicationException {

	private static final String message = "The key \"%s\" is invalid for the license \"%s\".";

	public LicenseInvalidKeyException(int messageId, String code, String key) {
		super(createMessage(code, key), messageId, code, key);
	}

	private static final String createMessage(String code, String key) {
		// The template names the key before the licence, so the key goes first here, while the
		// parameters keep the order code, key. For example, code "VSB" and key "K1" give The key
		// "K1" is invalid for the license "VSB".
		return String.format(message, key, code);
	}
}
