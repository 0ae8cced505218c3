package com.gallerex.messenger.activities;

/**
 * The registration form field last edited.
 */
enum InputField {
    NONE,
    FIRST_NAME,
    LAST_NAME,
    PHONE;
}
