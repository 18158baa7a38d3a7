package com.draratro.xwm.service.dao.globalmenu;

/**
 * One global menu (tab) of a user's saved menu config: the GlobalMenuDefinition id, whether it is
 * displayed, and its position.
 */
public class GlobalMenuConfig {

	private int id;
	private boolean display;
	private int order;

	public GlobalMenuConfig(int id, boolean display, int order) {
		this.id = id;
		this.display = display;
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public boolean isDisplay() {
		return display;
	}

	public int getOrder() {
		return order;
	}
}
