package com.draratro.xwm.service.setting.license.model;

/**
 * One licence of the device: its code and whether it is active.
 */
public class LicenseInfo {

	private final String code;
	private final boolean active;

	public LicenseInfo(String code, boolean active) {
		this.code = code;
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public boolean isActive() {
		return active;
	}
}
