/*
 * Three ways a connector's output can be shown: not at all, in the current window or in a new
 * window.
 */
package org.renbelio.im;

public enum ConnectorDisplayMode {
    DO_NOT_DISPLAY,
    CURRENT_WINDOW,
    NEW_WINDOW
}
