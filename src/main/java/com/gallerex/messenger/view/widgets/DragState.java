/*
 * Three drag states: not moving, or moving horizontally or vertically.
 */
package com.gallerex.messenger.view.widgets;

public enum DragState {
    NOT_MOVING, MOVING_HORIZONTAL, MOVING_VERTICAL;
}
