package com.sixth.adwoad;

/** Stand-in for the Adwo ad SDK: why no ad came. */
public class ErrorCode {

	public static final ErrorCode NO_AD = new ErrorCode("no ad");

	private final String message;

	public ErrorCode(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
