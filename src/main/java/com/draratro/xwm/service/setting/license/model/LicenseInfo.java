package com.draratro.xwm.service.setting.license.model;

/**
 * One licence of the device: its code and whether it is active.
 */
public class LicenseInfo {

	private String code;
	private boolean active;

	public LicenseInfo() {
	}

	public LicenseInfo(String code, boolean active) {
		this.code = code;
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
