package com.gallerex.messenger.activities;

import com.gallerex.messenger.model.descriptors.UserDescriptor;

/**
 * EventBus subscriber of the registration screen: a profile posted on the bus (the device
 * owner's name and number) fills the form fields the user has left empty.
 */
public final class ProfileChangeListener {
    final RegistrationActivity activity;

    ProfileChangeListener(final RegistrationActivity activity) {
        this.activity = activity;
    }

    public final void onEvent(final UserDescriptor profile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (profile.firstName != null && activity.getFirstName().length() == 0) {
                    activity.firstNameField.setText(profile.firstName);
                }
                if (profile.lastName != null && activity.getLastName().length() == 0) {
                    activity.lastNameField.setText(profile.lastName);
                }
                if (profile.phone != null && activity.getPhone().length() == 0) {
                    activity.fillPhoneNumber(profile.phone);
                }
            }
        });
    }
}
