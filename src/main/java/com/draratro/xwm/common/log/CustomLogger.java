/*
 * Sends each line through the SLF4J logger of the class given to the constructor and tags it with
 * a marker looked up by the LogMarkerId constant's name, so the logging configuration can route or
 * filter lines by that marker.
 */
package com.draratro.xwm.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Wraps an SLF4J logger. Every line carries the marker named after its LogMarkerId.
 */
public class CustomLogger {

	private final Logger logger;

	public CustomLogger(Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	private static Marker marker(LogMarkerId markerId) {
		return MarkerFactory.getMarker(markerId.name());
	}

	public void debug(LogMarkerId markerId, String message) {
		logger.debug(marker(markerId), message);
	}

	public void info(LogMarkerId markerId, String message) {
		logger.info(marker(markerId), message);
	}

	public void warn(LogMarkerId markerId, String message) {
		logger.warn(marker(markerId), message);
	}

	public void error(LogMarkerId markerId, String message) {
		logger.error(marker(markerId), message);
	}
}
