package com.bellenor.liban.base;

public class Exceptions {

	/**
	 * Thrown where a case (e.g. a type or an id) is not handled.
	 */
	public static class NotImplementedException extends RuntimeException {
		public NotImplementedException() {
			super("Not implemented");
		}
	}
}
