package com.draratro.xwm.web.controller.account.model;

/**
 * The switcher and panel that a user's surfaces act on.
 */
public class OwnerSetting {

	private int targetSwr;
	private int targetPanel;

	public int getTargetSwr() {
		return targetSwr;
	}

	public void setTargetSwr(int targetSwr) {
		this.targetSwr = targetSwr;
	}

	public int getTargetPanel() {
		return targetPanel;
	}

	public void setTargetPanel(int targetPanel) {
		this.targetPanel = targetPanel;
	}
}
