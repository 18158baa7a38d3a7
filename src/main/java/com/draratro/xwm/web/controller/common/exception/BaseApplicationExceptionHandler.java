/*
 * Turns a BaseApplicationException thrown by any controller into the JSON error the client
 * receives. It logs the exception, then copies its messageId, message and parameters into an
 * ordered map.
 */
package com.draratro.xwm.web.controller.common.exception;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Turns a BaseApplicationException of any controller into a JSON body with its messageId,
 * message and parameters.
 */
@ControllerAdvice
public class BaseApplicationExceptionHandler {

	private static CustomLogger logger = new CustomLogger(BaseApplicationExceptionHandler.class);

	@ExceptionHandler(BaseApplicationException.class)
	public ResponseEntity<Map<String, Object>> handleApplicationException(BaseApplicationException e) {
		logger.warn(LogMarkerId.USER_OUTPUT, "[handleApplicationException] " + e.getMessageId() + " : " + e.getMessage());
		// A LinkedHashMap keeps the keys in the order they are put, so the JSON lists messageId,
		// message and parameters in that order.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("messageId", e.getMessageId());
		body.put("message", e.getMessage());
		// Holds the constructor's varargs array. It is empty when the exception was created
		// without parameters.
		body.put("parameters", e.getParameters());
		// Every application error gets status 500. The client tells the errors apart by messageId,
		// not by the HTTP status.
		return new ResponseEntity<Map<String, Object>>(body, HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
