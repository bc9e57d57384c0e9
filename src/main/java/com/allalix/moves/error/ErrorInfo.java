/*
 * An immutable error descriptor whose category separates detailed (1000) from simple (2000)
 * errors; instances come only from the two factories, and toString delegates to format.
 */
package com.allalix.moves.error;

public final class ErrorInfo {

	public static final int TYPE_SIMPLE = 2000;
	public static final int TYPE_DETAILED = 1000;

	public final int category;
	public final int code;
	public final String message;
	public final Object details;

	private ErrorInfo(int category, int code, String message, Object details) {
		this.category = category;
		this.code = code;
		this.message = message;
		this.details = details;
	}

	public static ErrorInfo createDetailed(int code, String message, String details) {
		return new ErrorInfo(TYPE_DETAILED, code, message, details);
	}

	public static ErrorInfo createSimple(int code, String message) {
		return new ErrorInfo(TYPE_SIMPLE, code, message, null);
	}

	@Override
	public String toString() {
		return format();
	}

	/**
	 * Example: createDetailed(401, "old", "old") gives "E1000#401 old/old"; createSimple(5, null)
	 * gives "E2000#5", because null parts are skipped.
	 */
	public String format() {
		StringBuilder info = new StringBuilder();
		info.append("E").append(category);
		info.append("#").append(code);
		if (message != null) {
			info.append(" ").append(message);
		}
		if (details != null) {
			info.append("/").append(details.toString());
		}
		return info.toString();
	}
}
