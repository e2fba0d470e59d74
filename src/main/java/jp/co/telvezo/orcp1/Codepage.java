/*
 * Maps two numeric codepage identifiers to charset names, and checks identifiers through native
 * code. Only MS932 (932) and UTF_8 (65001) have names here. Textchat passes the returned name to
 * String.getBytes before sending encoded text.
 */
package jp.co.telvezo.orcp1;

public class Codepage {
    //----------------------------------------------------------------
    // イントロスペクション
    //----------------------------------------------------------------

    static public boolean verify(int codepage) {
        // The check is done wholly by the native method, and nothing in this method limits it to
        // the two constants below.
        return verifyCodepage(codepage);
    }

    //--------------------------------------------------------------------
    // シリアライズ
    //--------------------------------------------------------------------

    static public String toString(int codepage) {
        String stringCodepage;
        switch (codepage) {
        case Codepage.MS932:
            stringCodepage = "MS932";
            break;
        case Codepage.UTF_8:
            stringCodepage = "UTF8";
            break;
        default:
            // Any other value, for example 1200, ends here instead of returning a name, so callers
            // must pass MS932 or UTF_8.
            throw new IllegalArgumentException("invalid codepage.");
        }
        return stringCodepage;
    }

    /**
     * コードページ検証。
     *
     * @return 検証結果。
     *   このメソッドは検証が通ると"true"を、それ以外は"false"を返す。
     */
    static private native boolean verifyCodepage(int codepage);

    //--------------------------------------------------------------------
    // 各種定数
    //--------------------------------------------------------------------

    /** MS932 */
    static public final int MS932 = 932;

    /** UTF-8 */
    static public final int UTF_8 = 65001;
}
