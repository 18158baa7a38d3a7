/*
 * Holds one bank of a setup: its id, its name and the ordered buttons under it.
 */
package com.draratro.xwm.service.dao.virtualshotbox.model;

import java.util.ArrayList;
import java.util.List;

public class VSBBank {

	private int bankId;
	private String name;
	/**
	 * Starts as an empty ArrayList so addButton works on a new bank. getButtons hands out this
	 * same list, so a caller's changes alter the bank. After setButtons(null), addButton throws
	 * NullPointerException.
	 */
	private List<VSBButton> buttons = new ArrayList<VSBButton>();

	public VSBBank() {
	}

	public VSBBank(int bankId, String name) {
		this.bankId = bankId;
		this.name = name;
	}

	public int getBankId() {
		return bankId;
	}

	public void setBankId(int bankId) {
		this.bankId = bankId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<VSBButton> getButtons() {
		return buttons;
	}

	public void setButtons(List<VSBButton> buttons) {
		this.buttons = buttons;
	}

	public void addButton(VSBButton button) {
		buttons.add(button);
	}
}
