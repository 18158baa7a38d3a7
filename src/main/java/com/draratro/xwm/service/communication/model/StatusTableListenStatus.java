package com.draratro.xwm.service.communication.model;

/**
 * Listen task status
 */
public enum StatusTableListenStatus {
	/**
	 * States of a listen task. setStatus logs name(), so renaming a constant changes the log text.
	 */
	WAIT,
	READY,
	READING
}
