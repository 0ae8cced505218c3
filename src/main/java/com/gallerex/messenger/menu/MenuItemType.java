package com.gallerex.messenger.menu;

/**
 * Main menu items.
 *
 */
public enum MenuItemType {
	/**
	 * MenuAdapter.onItemClick handles each value; TUTORIAL and ABOUT do nothing.
	 */
	CONTACT,
	RATE,
	FAQ,
	SETTINGS,
	INVITE,
	TUTORIAL,
	ABOUT;
}
