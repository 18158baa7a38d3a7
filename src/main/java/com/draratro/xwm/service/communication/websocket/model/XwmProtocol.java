/*
 * Mutable JSON body used in both directions: Jackson fills it through the setters on input and
 * reads the getters for output. Both maps start empty and keep insertion order.
 */
package com.draratro.xwm.service.communication.websocket.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A WebSocket message as JSON: {"method", "group", "rowIds", "values"}.
 */
public class XwmProtocol {

	private String method;
	private String group;
	private Map<String, String> rowIds = new LinkedHashMap<String, String>();
	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Map<String, String> getRowIds() {
		return rowIds;
	}

	public void setRowIds(Map<String, String> rowIds) {
		this.rowIds = rowIds;
	}

	/**
	 * Adds one entry to the current map instead of replacing it; for example, calls with ("a","1")
	 * then ("b","2") give {a=1, b=2}.
	 */
	public void setRowIds(String key, String value) {
		rowIds.put(key, value);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public void setValues(String key, Object value) {
		values.put(key, value);
	}
}
