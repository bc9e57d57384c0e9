/*
 * An IOException carrying an ErrorInfo; its message is the info's formatted text, for example
 * "E1000#401 old/old" for a detailed 401 error.
 */
package com.allalix.moves.error;

import java.io.IOException;

public class ApiException extends IOException {

	private ErrorInfo error;

	public ApiException(int code, String message, String details) {
		this(ErrorInfo.createDetailed(code, message, details));
	}

	public ApiException(ErrorInfo error) {
		this(error, null);
	}

	public ApiException(ErrorInfo error, Throwable cause) {
		super(error.toString(), cause);
		this.error = error;
	}

	public ErrorInfo getError() {
		return error;
	}
}
