/*
 * Turns the extras of each incoming intent into a JSON report and posts it to the server on the
 * service's worker thread. The root object holds a "support" flag and a nested "supportInfo"
 * object whose keys are renamed from the bundle keys. Every boolean is written as the string "1"
 * or "0" by valueOf. The session id extra is not put in the JSON; it is passed separately to
 * ServerClient.sendSupportInfo, and a failing result code is only logged.
 */
package jp.co.telvezo.optia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.ServerClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSupportInfo extends IntentService {
	/**
	 * Also names the IntentService worker thread through the constructor, besides tagging every
	 * log line.
	 */
	private static final String TAG = "SendSupportInfo";
	/* Constants */
	//// bundle ////
	// Boolean [ true / false ]
	public static final String BUNDLE_KEY_IS_SUPPORTED = "is_supported";
	// String
	public static final String BUNDLE_KEY_SESSION_ID = "session_id";
	// String
	public static final String BUNDLE_KEY_DEVICE_ID = "device_id";
	// String
	public static final String BUNDLE_KEY_IP_ADDRESS = "ip_address";
	// String
	public static final String BUNDLE_KEY_MODEL = "model";
	// Boolean [ true / false ]
	public static final String BUNDLE_KEY_START_REQUEST = "start_request";
	// Boolean [ true / false ]
	public static final String BUNDLE_KEY_STOP_REQUEST = "stop_request";
	// String
	public static final String BUNDLE_KEY_START_DATETIME = "start_datetime";
	// String
	public static final String BUNDLE_KEY_SUPPORT_DURATION = "support_duration";
	// String
	public static final String BUNDLE_KEY_END_STATUS = "end_status";
	// String
	public static final String BUNDLE_KEY_PERFORMANCE = "performance";
	// [Used only when is_supported is false] Boolean [ true / false ]
	public static final String BUNDLE_KEY_MARKER_USED = "marker_used";
	// [Used only when is_supported is false] Boolean [ true / false ]
	public static final String BUNDLE_KEY_POINTER_USED = "pointer_used";
	// [Used only when is_supported is false] Boolean [ true / false ]
	public static final String BUNDLE_KEY_OPERATION_USED = "operation_used";
	// [Used only when is_supported is false] Boolean [ true / false ]
	public static final String BUNDLE_KEY_CHAT_USED = "chat_used";
	// [Used only when is_supported is false] Boolean [ true / false ]
	public static final String BUNDLE_KEY_QUERY_USED = "query_used";

	//// JSONObject ////
	private static final String JSON_KEY_SUPPORT = "support";
	/**
	 * Key of the nested object filled from the bundle. The JSON_KEY_ constants below are its
	 * member names, and several differ from the bundle keys, such as end_status being sent as
	 * "status".
	 */
	private static final String JSON_KEY_SUPPORT_INFO = "supportInfo";
	//// JSONObject for `JSON_KEY_SUPPORT_INFO' ////
	private static final String JSON_KEY_DEVICE_ID = "deviceId";
	private static final String JSON_KEY_IP_ADDRESS = "ipAddress";
	private static final String JSON_KEY_MODEL = "model";
	private static final String JSON_KEY_START_REQUEST = "startRequest";
	private static final String JSON_KEY_STOP_REQUEST = "stopRequest";
	private static final String JSON_KEY_REQUESTED_AT = "requestedAt";
	private static final String JSON_KEY_CONNECT_TIME = "connectTime";
	private static final String JSON_KEY_END_STATUS = "status";
	private static final String JSON_KEY_PERFORMANCE = "networkPerformance";
	private static final String JSON_KEY_MARKER_USED = "markerUsed";
	private static final String JSON_KEY_POINTER_USED = "pointerUsed";
	private static final String JSON_KEY_OPERATION_USED = "remoteOperationUsed";
	private static final String JSON_KEY_CHAT_USED = "chatUsed";
	private static final String JSON_KEY_QUERY_USED = "queryUsed";

/* Methods */
	public SendSupportInfo() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle args = intent.getExtras();
			// An intent without extras produces no request at all.
			if(args != null) {
				// Support flag
				boolean is_supported = args.getBoolean(BUNDLE_KEY_IS_SUPPORTED, false);
				// JSONObject for HTTP
				JSONObject jsonRoot = new JSONObject();
				// An absent is_supported counts as false, so "support" becomes "0" and the
				// optional usage flags below are considered.
				jsonRoot.put(JSON_KEY_SUPPORT, valueOf(is_supported));
				// JSONObject for support requests history
				JSONObject supportInfo = new JSONObject();
				// String extras missing from the bundle come back null, and Android's
				// JSONObject.put removes the key for a null value, so such fields are left out of
				// the report.
				supportInfo.put(JSON_KEY_DEVICE_ID, args.getString(BUNDLE_KEY_DEVICE_ID));
				supportInfo.put(JSON_KEY_IP_ADDRESS, args.getString(BUNDLE_KEY_IP_ADDRESS));
				supportInfo.put(JSON_KEY_MODEL, args.getString(BUNDLE_KEY_MODEL));
				// Unlike the usage flags, the start and stop flags are always written, with an
				// absent extra becoming "0".
				supportInfo.put(JSON_KEY_START_REQUEST, valueOf(args.getBoolean(BUNDLE_KEY_START_REQUEST)));
				supportInfo.put(JSON_KEY_STOP_REQUEST, valueOf(args.getBoolean(BUNDLE_KEY_STOP_REQUEST)));
				// The start datetime and the support duration strings travel under requestedAt and
				// connectTime.
				supportInfo.put(JSON_KEY_REQUESTED_AT, args.getString(BUNDLE_KEY_START_DATETIME));
				supportInfo.put(JSON_KEY_CONNECT_TIME, args.getString(BUNDLE_KEY_SUPPORT_DURATION));
				supportInfo.put(JSON_KEY_END_STATUS, args.getString(BUNDLE_KEY_END_STATUS));
				supportInfo.put(JSON_KEY_PERFORMANCE, args.getString(BUNDLE_KEY_PERFORMANCE));
				// For unsupported
				if(!is_supported) {
					// Each usage flag is written only when its extra exists, so a missing extra
					// leaves the key out rather than sending "0". When is_supported is true, none
					// of these flags are sent.
					if(args.containsKey(BUNDLE_KEY_MARKER_USED))
						supportInfo.put(JSON_KEY_MARKER_USED, valueOf(args.getBoolean(BUNDLE_KEY_MARKER_USED)));
					if(args.containsKey(BUNDLE_KEY_POINTER_USED))
						supportInfo.put(JSON_KEY_POINTER_USED, valueOf(args.getBoolean(BUNDLE_KEY_POINTER_USED)));
					if(args.containsKey(BUNDLE_KEY_OPERATION_USED))
						supportInfo.put(JSON_KEY_OPERATION_USED, valueOf(args.getBoolean(BUNDLE_KEY_OPERATION_USED)));
					if(args.containsKey(BUNDLE_KEY_CHAT_USED))
						supportInfo.put(JSON_KEY_CHAT_USED,	valueOf(args.getBoolean(BUNDLE_KEY_CHAT_USED)));
					if(args.containsKey(BUNDLE_KEY_QUERY_USED))
						supportInfo.put(JSON_KEY_QUERY_USED, valueOf(args.getBoolean(BUNDLE_KEY_QUERY_USED)));
				}
				// Put into JSONObject for HTTP
				jsonRoot.put(JSON_KEY_SUPPORT_INFO, supportInfo);
				// Send to server
				int iErcd = new ServerClient(getApplicationContext()).sendSupportInfo(args.getString(BUNDLE_KEY_SESSION_ID), jsonRoot);
				// A result the ErrMsgUtil check rejects is mapped to a major error message
				// resource and logged as a warning. It is not retried or reported back to the
				// sender of the intent.
				if(!ErrMsgUtil.isValid(iErcd)) {
					String errMsg = getString(ErrMsgUtil.getMajorErrMsgResourceId(iErcd));
					Log.w(TAG, errMsg);
				}
			}
		}
		catch(JSONException e) {
			// Only JSON building errors are caught here; since every put happens before the send,
			// the report is then not sent.
			Log.e(TAG, e.getMessage());
		}
	}// onHandleIntent


	/**
	 * Encodes a flag as the string "1" or "0" rather than as a JSON boolean, which is the form
	 * every flag in the report takes.
	 */
	private String valueOf(boolean boolVal) {
		return boolVal ? "1" : "0";
	}
}// SendSupportInfo
