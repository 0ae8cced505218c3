/*
 * Three constants naming the chat panels: MENU, MESSAGES and GALLERY.
 */
package com.gallerex.messenger.chat;

public enum ChatPanelType {

    MENU,
    MESSAGES,
    GALLERY
}
