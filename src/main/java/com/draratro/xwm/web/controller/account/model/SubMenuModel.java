/*
 * One sub menu in the customize list: its id and a label. Its position in the parent's list is its
 * order.
 */
package com.draratro.xwm.web.controller.account.model;

/**
 * One sub menu of the menu customize list.
 */
public class SubMenuModel {

	private int id;
	private String label;

	public SubMenuModel() {
	}

	public SubMenuModel(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
