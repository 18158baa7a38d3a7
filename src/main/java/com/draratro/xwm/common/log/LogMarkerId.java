package com.draratro.xwm.common.log;

/**
 * Marker of a log line. The marker's name is the enum constant's name.
 */
public enum LogMarkerId {
	INFO,
	USER_INPUT,
	USER_OUTPUT,
	INPUT,
	OUTPUT
}
