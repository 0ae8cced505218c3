/*
 * Lazily created, unsynchronized singleton exposing one popup holder slot, null until something
 * sets it.
 */
package com.gallerex.messenger.control.popup;

public final class PopupRegistry
{
    private static PopupRegistry instance = null;
    public        PopupHolder   holder   = null;

    private PopupRegistry()
    {

    }

    public static PopupRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new PopupRegistry();
        }

        return instance;
    }
}
