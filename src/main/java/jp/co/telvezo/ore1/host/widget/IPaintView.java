/*
 * Declares the marker overlay's calls: start, stop and close, pointer press, move and release
 * positions, and clear.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * An overlay that draws the supporter's marker strokes in screen pixels between start and stop.
 */
public interface IPaintView {
    boolean close();

    boolean start();

    boolean stop();

    boolean press(int x, int y);

    boolean move(int x, int y);

    boolean release(int x, int y);

    boolean clear();
}
