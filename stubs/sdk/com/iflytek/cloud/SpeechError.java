package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK: an error code with its description. */
public class SpeechError extends Exception {
	private final int code;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "(" + code + ")" : getMessage();
	}
}
