/*
 * Classifies a drag by comparing two positions.
 */
package com.appyet.view.observablescrollview;

/**
 * Direction of the last drag: UP when the content moved up (the user scrolled further down the
 * list), DOWN when it moved back, STOP when it did not move.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN;

    /** The direction of a drag that started at downScrollY and ended at scrollY. */
    static ScrollState of(int downScrollY, int scrollY) {
        // of(100, 250) gives UP, of(250, 100) gives DOWN, and equal positions give STOP.
        return scrollY > downScrollY ? UP : scrollY < downScrollY ? DOWN : STOP;
    }
}
