/*
 * Factory methods that return, without throwing, a new RuntimeException with or without a message.
 */
package com.telvetro.jean;

public class RuntimeExceptionBuilder {
	public static RuntimeException New()
	{
		return new RuntimeException();
	}

	public static RuntimeException New_WithMessage(String message)
	{
		return new RuntimeException(message);
	}
}
