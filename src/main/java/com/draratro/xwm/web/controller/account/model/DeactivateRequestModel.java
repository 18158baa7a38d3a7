package com.draratro.xwm.web.controller.account.model;

/**
 * Request body of a licence deactivation.
 */
public class DeactivateRequestModel {

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
