/*
 * Declares no methods or constants; it is an empty interface.
 */
package com.gallerex.messenger.view.widgets;

public interface ImageExplorerCallback {
}
