/*
 * Mutable holder that ConnectServer fills with the outcome of a connection step: a STATUS_ code,
 * the last server result code and the session id.
 */
package jp.co.telvezo.optia.ctrl;

public class ConnectionStatus {

	public static final int STATUS_CANCEL = 65535;
	public static final int STATUS_RESPONSE = 4097;

	public static final int STATUS_TIMEOUT = 17;
	public static final int STATUS_WAIT = 1;
	public static final int STATUS_DENIAL = 4;
	public static final int STATUS_PERMIT = 2;
	public static final int STATUS_NONE = 0;

	public int status = STATUS_NONE;
	public int errorCode = 0;
	public String sessionID = "";

	public ConnectionStatus() {
		this.status = STATUS_NONE;
		this.errorCode = 0;
		this.sessionID = "";
	}

}
