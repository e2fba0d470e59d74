/*
 * Builds the JSON request bodies for purchase operations and stores fields from the matching JSON
 * responses into OrePreference, both selected by a JSON_TYPE_ constant. createJSONObject picks one
 * of two body shapes, each holding the stored device id and a nested deviceAuthInfo object whose
 * auth value comes from generateAuth. updatePreference parses a response string and writes its
 * status plus type-specific fields to the preferences. generateAuth hashes the stored auth key
 * followed by the device id with SHA-256 and returns lowercase hex; its static overloads let code
 * without a JSONKit instance compute the same value.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONKit {

    /**
     * Set once by the constructor; every builder and updater gets its OrePreference from this
     * context.
     */
    private Context m_appContext=null;

    /**
     * Package-private, so only code in jp.co.telvezo.optia.ctrl can create an instance.
     */
    JSONKit( final Context context ) {
        super();
        m_appContext=context;
    }

    /**
     * no data
     */
    public static final int JSON_TYPE_NONE = 0;
    /**
     * Each type value is handled in both createJSONObject and updatePreference, so both switches
     * need checking when a type is added.
     */
    public static final int JSON_TYPE_PURCHASES_REQUEST   = 1;
    public static final int JSON_TYPE_PURCHASES_RESPONSE  = 2;
    public static final int JSON_TYPE_PURCHASES_CANCEL    = 3;
    public static final int JSON_TYPE_PURCHASES_GETNONCE  = 4;
    public static final int JSON_TYPE_PURCHASES_VERIFY    = 5;
    public static final int JSON_TYPE_PURCHASES_DETAILSTATE    = 6;
    public static final int JSON_TYPE_PURCHASES_COMPLETE    = 7;
    public static final int JSON_TYPE_PURCHASES_COMMIT   = 8;
    public static final int JSON_TYPE_PURCHASES_RESTORE_CONFIRM   = 9;
    public static final int JSON_TYPE_PURCHASES_RESTORE_RECEIVE   = 10;
    //////////////////////////////////------ KEY ------////////////////////////////////////////////////////////////////////
    //
    /**
     * ステータス
     */
    public static final String JSON_KEY_PURCHASES_STATUS   = "status";
    /**
     * 自分の端末ID
     */
    public static final String JSON_KEY_DEVICE_ID          = "deviceId";
    /**
     * アカウント
     */
    public static final String JSON_KEY_ACCOUNT            = "account";
    /**
     * アカウントの名前
     */
    public static final String JSON_KEY_ACCOUNT_NAME       = "name";
    /**
     * アカウントのタイプ
     */
    public static final String JSON_KEY_ACCOUNT_TYPE       = "type";
    /**
     * Utility keys
     */
    public static final String JSON_KEY_AUTH_INFO          = "deviceAuthInfo";
    /**
     * Utility keys
     */
    public static final String JSON_KEY_AUTH               = "auth";
    /**
     * Friend keys
     */
    public static final String JSON_KEY_NICKNAME           = "nickName";
    public static final String JSON_KEY_TELEPHONE          = "telephone";
    public static final String JSON_KEY_GCM_ID             = "registrationId";
    public static final String JSON_KEY_GCM_SENDER_ID      = "senderId";
    public static final String JSON_KEY_FRIEND_ID          = "friendId";
    public static final String JSON_KEY_FRIEND_COUNT       = "friendCount";
    public static final String JSON_KEY_FRIEND_REQUEST_ID  = "requestId";
    /**
     * Unlike the key names around it, this constant is a fixed value.
     */
    public static final String JSON_VALUE_APPLY_TYPE_FRIEND = "friend_request";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_PURCHASEID         = "purchaseId";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_PRODUCTID          = "productId";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_NONCE              = "nonce";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_REDIRECT           = "redirect";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_URL                = "url";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_METHOD             = "method";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_RESPONSECODE       = "responseCode";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_NOTIFICATIONID     = "notificationId";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_INAPPSIGNEDDATA    = "inappSignedData";
    /**
     * Purchases key
     */
    public static final String JSON_KEY_INAPPSIGNATURE     = "inappSignature";


    /**
     * 送信用JSONを作成する
     * @param type
     * @return 対象外のtypeの場合はnull
     * @throws JSONException
     */
    public JSONObject createJSONObject(int type) throws JSONException {
        JSONObject jsonRoot = null;
        switch( type ) {
            // Only REQUEST gets the body that carries an account object; the types listed next
            // share the second shape.
            case JSON_TYPE_PURCHASES_REQUEST:
                jsonRoot = createJSONObject0001();
                break;
            case JSON_TYPE_PURCHASES_RESPONSE:
            case JSON_TYPE_PURCHASES_VERIFY:
            case JSON_TYPE_PURCHASES_DETAILSTATE:
            case JSON_TYPE_PURCHASES_COMPLETE:
            case JSON_TYPE_PURCHASES_COMMIT:
            case JSON_TYPE_PURCHASES_RESTORE_RECEIVE:
                jsonRoot = createJSONObject0002();
                break;
            // GETNONCE uses the same second shape through a case of its own.
            case JSON_TYPE_PURCHASES_GETNONCE:
                jsonRoot = createJSONObject0002();
                break;
        }
        // NONE, CANCEL, RESTORE_CONFIRM and any unknown type match no case, so null is returned
        // and callers must check for it.
        return jsonRoot;
    }

    /*************************************************
     * アカウント情報を含むJSON
     *      { 'status': {String},
     *       'deviceId': {String},
     *       'account': account,
     *       'deviceAuthInfo': deviceAuthInfo }
     *
     * @return
     * @throws JSONException
     */
    private JSONObject createJSONObject0001() throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);

        //ルートJSON
        JSONObject jsonRoot = new JSONObject();
        //アカウントをセットするJSON
        JSONObject jsonAccount = new JSONObject();
        //認証用JSON
        JSONObject jsonAuthInfo = new JSONObject();

        //使用する値
        String returnKey = "";
        String deviceID = preference.getDeviceId();
        String accountName = "";
        String accountType = "";
        // The same stored device id used at the root is also an input to this hash.
        String auth = generateAuth();

        {
            //アカウントのJSON作成
            jsonAccount.put(JSON_KEY_ACCOUNT_NAME, accountName);
            jsonAccount.put(JSON_KEY_ACCOUNT_TYPE, accountType);

            //Auth JSON
            jsonAuthInfo.put(JSON_KEY_AUTH, auth);

            //ルートJSON作成
            jsonRoot.put(JSON_KEY_PURCHASES_STATUS, returnKey);
            // account and deviceAuthInfo are nested objects inside the root, while status and
            // account name and type go out as empty strings.
            jsonRoot.put(JSON_KEY_DEVICE_ID, deviceID);
            jsonRoot.put(JSON_KEY_ACCOUNT, jsonAccount);
            //Auth JSONをルートに追加
            jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuthInfo);
        }

        return jsonRoot;
    }
    /*************************************************
     * 通常リクエスト用のJSON
     *   { 'status': {String}, 'requestId': {String}, 'responseCode': {String},
     *    'notificationId': {String}, 'inappSignedData': {String}, 'inappSignature': {String},
     *    'deviceId': {String}, 'deviceAuthInfo': deviceAuthInfo }
     *
     * @return
     * @throws JSONException
     */
    private JSONObject createJSONObject0002() throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);

        //ルートJSON
        JSONObject jsonRoot = new JSONObject();
        //認証用JSON
        JSONObject jsonAuthInfo = new JSONObject();

        //使用する値
        String returnKey = "";
        String requestId = "";
        String responseCode = "";
        String notificationId = "";
        String inappSignedData = "";
        String inappSignature = "";
        // In this body every field except deviceId and the auth hash is sent as an empty string.
        String deviceID = preference.getDeviceId();

        String auth = generateAuth();


        //Auth JSON
        jsonAuthInfo.put(JSON_KEY_AUTH, auth);
        //ルートJSON作成
        jsonRoot.put(JSON_KEY_PURCHASES_STATUS, returnKey);
        // The request id goes under "requestId", the key name held by JSON_KEY_FRIEND_REQUEST_ID.
        jsonRoot.put(JSON_KEY_FRIEND_REQUEST_ID, requestId);
        jsonRoot.put(JSON_KEY_RESPONSECODE, responseCode);
        jsonRoot.put(JSON_KEY_NOTIFICATIONID, notificationId);
        jsonRoot.put(JSON_KEY_INAPPSIGNEDDATA, inappSignedData);
        jsonRoot.put(JSON_KEY_INAPPSIGNATURE, inappSignature);
        jsonRoot.put(JSON_KEY_DEVICE_ID, deviceID);
        //Auth JSONをルートに追加
        jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuthInfo);

        return jsonRoot;
    }


    /**
     * 受信したJSONの内容をプリファレンスに格納する
     * @param arg
     * @param json
     * @return
     * @throws JSONException
     */
    public boolean updatePreference(int arg,final String json) throws JSONException {
        boolean retVal = false;
        switch ( arg ) {
            case JSON_TYPE_PURCHASES_REQUEST:
                retVal = updatePreference0001(json);
                break;
            case JSON_TYPE_PURCHASES_RESPONSE:
            case JSON_TYPE_PURCHASES_VERIFY:
            case JSON_TYPE_PURCHASES_DETAILSTATE:
            case JSON_TYPE_PURCHASES_COMPLETE:
            case JSON_TYPE_PURCHASES_COMMIT:
            case JSON_TYPE_PURCHASES_RESTORE_RECEIVE:
                retVal = updatePreference0002(json);
                break;
            case JSON_TYPE_PURCHASES_GETNONCE:
                retVal = updatePreference0003(json);
                break;
            case JSON_TYPE_PURCHASES_RESTORE_CONFIRM:
                retVal = updatePreference0004(json);
                break;
            case JSON_TYPE_PURCHASES_CANCEL:
                // CANCEL reports success without parsing json, so its content is never read, even
                // when malformed.
                retVal = true;
                break;
            // NONE and any unknown type leave retVal false.
            default:
                break;
        }
        return retVal;
    }

    /**
     * Json 0001用の更新
     * @param json
     * @return
     * @throws JSONException
     */
    private boolean updatePreference0001(final String json) throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);
        JSONObject jsonRoot = null;

        // The JSONObject constructor throws JSONException on text that is not a JSON object, and
        // the exception propagates out of updatePreference.
        jsonRoot = new JSONObject(json);
        // Every read comes before any setter, so a missing key throws JSONException before the
        // preferences change and a partial response leaves stored state untouched.
        String status = jsonRoot.getString(JSON_KEY_PURCHASES_STATUS);
        String purchase_id = jsonRoot.getString(JSON_KEY_PURCHASEID);
        String product_id = jsonRoot.getString(JSON_KEY_PRODUCTID);

        preference.setPurchasesStatus(status);
        preference.setPurchasesID(purchase_id);
        preference.setProductID(product_id);

        return true;
    }

    /**
     * Json 0002用の更新
     * @param json
     * @return
     * @throws JSONException
     */
    private boolean updatePreference0002(final String json) throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);
        JSONObject jsonRoot = null;

        jsonRoot = new JSONObject(json);
        String status = jsonRoot.getString(JSON_KEY_PURCHASES_STATUS);

        //ステータスコードの格納
        preference.setPurchasesStatus(status);

        return true;
    }
    /**
     * Json 0003用の更新
     * @param json
     * @return
     * @throws JSONException
     */
    private boolean updatePreference0003(final String json) throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);
        JSONObject jsonRoot = null;

        jsonRoot = new JSONObject(json);
        String status = jsonRoot.getString(JSON_KEY_PURCHASES_STATUS);
        // The nonce is the only field besides status that this response type stores.
        String nonce = jsonRoot.getString(JSON_KEY_NONCE);

        preference.setPurchasesStatus(status);
        preference.setNonce(nonce);
        return true;
    }
    /**
     * Json 0004用の更新
     * @param json
     * @return
     * @throws JSONException
     */
    private boolean updatePreference0004(final String json) throws JSONException {
        OrePreference preference=OrePreference.getInstance(m_appContext);
        JSONObject jsonRoot = null;

        jsonRoot = new JSONObject(json);
        String status = jsonRoot.getString(JSON_KEY_PURCHASES_STATUS);
        String purchase_id = jsonRoot.getString(JSON_KEY_PURCHASEID);
        String product_id = jsonRoot.getString(JSON_KEY_PRODUCTID);
        // A restore confirmation needs all six keys; if any one is missing, none of the six
        // preferences is written.
        String redirect = jsonRoot.getString(JSON_KEY_REDIRECT);
        String url = jsonRoot.getString(JSON_KEY_URL);
        String method = jsonRoot.getString(JSON_KEY_METHOD);

        preference.setPurchasesStatus(status);
        preference.setPurchasesID(purchase_id);
        preference.setProductID(product_id);
        preference.setRedirect(redirect);
        preference.setURL(url);
        preference.setMethod(method);

        return true;
    }


    /**
     * 認証キー作成
     *
     * @return utility auth
     */
    private String generateAuth() {
        // The instance overload calls the Context overload, which calls the OrePreference
        // overload, so all three produce the same hash for the same stored values.
        return generateAuth(m_appContext);
    }

    /**
     * 認証キー作成
     *
     * @param context
     * @return utility auth
     */
    public static String generateAuth(final Context context) {
        return generateAuth(OrePreference.getInstance(context));
    }

    /**
     * 認証キー作成
     * AuthKeyと自分のデバイスIDを結合した文字列をSHA-256でハッシュ化し16進数文字列にする
     *
     * @return utility auth
     */
    public static String generateAuth(OrePreference preference) {
        String retString="";
        try{
            // The auth key comes first in the input; reversing the order would produce a different
            // hash.
            String  authkey = preference.getAuthKey();
            String  deviceID= preference.getDeviceId();
            // The two strings are joined with no separator, and getBytes below uses the platform
            // default charset.
            String  raw_value = authkey + deviceID; //対象ClearText

            //アルゴリズムSHA-256で生成するMessageDigestオブジェクト取得
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            //AuthKeyと、deviceIDを結合したものに対してHASH化
            byte[] dataByte = digest.digest(raw_value.getBytes());
            // byte配列を１６進数の文字列に変換
            StringBuffer sb = new StringBuffer(); {
                // The 32 digest bytes become 64 hex characters.
                for (byte b : dataByte) {
                    //１バイトずつ処理
                    String hex = Integer.toHexString(b & 0xFF);
                    // b & 0xFF first turns a signed byte such as -5 into 251 ("fb").
                    // Integer.toHexString drops leading zeros, so 0x0A gives "a", which is padded
                    // here to "0a".
                    if (hex.length() == 1) sb.append('0');//一文字なら先頭に0を足す
                    sb.append(hex);
                }
            }
            retString = sb.toString();
        }catch(NoSuchAlgorithmException ex){
            // If SHA-256 is unavailable, the exception's message is returned in place of a hash.
            retString = ex.getMessage();
        }

        return retString;
    }

}
