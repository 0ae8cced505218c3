/*
 * Mutable holder for one popup window, shared through the registry.
 */
package com.gallerex.messenger.control.popup;

import android.widget.PopupWindow;

public final class PopupHolder
{
    public PopupWindow popupWindow;
}
