/*
 * Unchecked error whose message is the given ErrorInfo's formatted text.
 */
package com.allalix.moves.error;

public class ApiRuntimeException extends RuntimeException {

	private ErrorInfo error;

	public ApiRuntimeException(ErrorInfo error, Throwable cause) {
		super(error.toString(), cause);
		this.error = error;
	}
}
