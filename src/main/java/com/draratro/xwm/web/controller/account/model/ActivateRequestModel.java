/*
 * Holds the licence code and the key to try for it, filled through the setters. Any field never
 * set stays null.
 */
package com.draratro.xwm.web.controller.account.model;

/**
 * Request body of a licence activation.
 */
public class ActivateRequestModel {

	private String code;
	private String key;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
