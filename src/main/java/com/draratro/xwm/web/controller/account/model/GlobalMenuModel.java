/*
 * One tab in the list that the client sends and receives. It carries the tab id, a label, the
 * tab's sub menus in order and whether the tab is shown.
 */
package com.draratro.xwm.web.controller.account.model;

import java.util.List;

/**
 * One global menu (tab) of the menu customize list, with its sub menus.
 */
public class GlobalMenuModel {

	private int id;
	private String label;
	/**
	 * Left null by the no-argument constructor. MenuConfigurer.setMenuConfigs treats null as
	 * having no sub menus.
	 */
	private List<SubMenuModel> subMenus;
	/**
	 * Defaults to false, so a tab whose display was never set is saved as hidden.
	 */
	private boolean display;

	public GlobalMenuModel() {
	}

	public GlobalMenuModel(int id, String label, List<SubMenuModel> subMenus, boolean display) {
		this.id = id;
		this.label = label;
		this.subMenus = subMenus;
		this.display = display;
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

	public List<SubMenuModel> getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(List<SubMenuModel> subMenus) {
		this.subMenus = subMenus;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}
}
