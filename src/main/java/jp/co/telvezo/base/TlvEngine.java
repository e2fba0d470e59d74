/*
 * Declares the integer status codes of an engine: negative values for failures, and zero upward
 * for ordinary states.
 */
package jp.co.telvezo.base;

public class TlvEngine {

	public static class Status {
		public static final int ERROR		= -1;
		public static final int INVALID		= -100;
		public static final int IDLE		= 0;
		public static final int REST		= 1;
		public static final int SIP			= 2;
		public static final int HALF		= 3;
		public static final int FULL		= 4;
		public static final int DONE		= 5;
	};
}
