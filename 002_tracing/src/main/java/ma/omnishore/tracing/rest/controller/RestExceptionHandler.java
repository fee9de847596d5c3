/*
 * Turns the service's checked exceptions into JSON error responses. Each handler picks the HTTP
 * status, and error builds the same two-field body.
 */
package ma.omnishore.tracing.rest.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import ma.omnishore.tracing.service.exception.NotFoundException;
import ma.omnishore.tracing.service.exception.ServiceException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers the service exceptions thrown by the controllers with their code and message: 404 for
 * NotFoundException, 400 for ServiceException.
 */
@RestControllerAdvice
public class RestExceptionHandler {

	/**
	 * NotFoundException and ServiceException both extend Exception directly, so neither handler
	 * catches the other's type.
	 */
	@ExceptionHandler(NotFoundException.class)
	public ResponseEntity<Map<String, String>> handleNotFound(NotFoundException e) {
		return error(HttpStatus.NOT_FOUND, e.getCode(), e.getMessage());
	}

	@ExceptionHandler(ServiceException.class)
	public ResponseEntity<Map<String, String>> handleServiceError(ServiceException e) {
		return error(HttpStatus.BAD_REQUEST, e.getCode(), e.getMessage());
	}

	private ResponseEntity<Map<String, String>> error(HttpStatus status, String code, String message) {
		// Insertion order keeps code before message in the body, and the map accepts a null code
		// or message.
		Map<String, String> body = new LinkedHashMap<>();
		body.put("code", code);
		body.put("message", message);
		return new ResponseEntity<>(body, status);
	}
}
