/*
 * Declares integer codes for the none, adjust, input, paint and point modes, plus a setter for
 * switching between them.
 */
package jp.co.telvezo.optia.widget.guest;

public interface ISupportMode {
    static final int MODE_NONE = 0;
    static final int MODE_ADJUST = 1;
    static final int MODE_INPUT = 2;
    static final int MODE_PAINT = 3;
    static final int MODE_POINT = 4;

    public void setMode(int mode);
    
}
