/*
 * Declares the calls that drive the input overlay: start, stop and close, single pointer events
 * through show, and multi-touch through the three touch calls.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * An overlay that shows where the supporter's mouse and touches land. Coordinates are screen
 * pixels. Events are shown only between start and stop; each call tells whether it was taken.
 */
public interface IInputView {
    boolean close();

    boolean start();

    boolean stop();

    boolean show(int action, int x, int y);

    boolean touchStart(int action, int index, int count);

    boolean touchProgress(int id, int x, int y);

    boolean touchFinish();
}
