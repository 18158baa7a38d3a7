/*
 * Holds one command of a button: a type string and its ordered name/value params.
 */
package com.draratro.xwm.service.dao.virtualshotbox.model;

import java.util.ArrayList;
import java.util.List;

public class VSBCommand {

	private String type;
	/**
	 * Starts empty and is shared by reference through getParams and setParams. There is no
	 * constructor, so type is null until setType is called.
	 */
	private List<VSBCommandParam> params = new ArrayList<VSBCommandParam>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<VSBCommandParam> getParams() {
		return params;
	}

	public void setParams(List<VSBCommandParam> params) {
		this.params = params;
	}

	public void addParam(VSBCommandParam param) {
		params.add(param);
	}
}
