package com.draratro.xwm.web.controller.virtualshotbox.model;

/**
 * One Virtual Shotbox setup of the setup list, and whether it is the user's current one.
 */
public class SetupInfo {

	private int id;
	private String name;
	private boolean current;

	public SetupInfo() {
	}

	public SetupInfo(int id, String name, boolean current) {
		this.id = id;
		this.name = name;
		this.current = current;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}
}
