/*
 * Declares the pointer overlay's calls: start and stop, show or hide, and move.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * An overlay that shows the supporter's pointer in one of its forms between start and stop.
 */
public interface IPointView {
    boolean start();

    boolean stop();

    boolean show(int form, int x, int y);

    boolean hide();

    boolean move(int x, int y);
}
