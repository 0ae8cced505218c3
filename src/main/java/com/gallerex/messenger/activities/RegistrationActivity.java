/*
 * Drives phone-number sign-up. It collects a first name, last name, country code and phone number,
 * and checks them in a background task when the screen is created, when the country changes and
 * after a cancelled confirmation. Tapping register copies the fields into Settings and reveals a
 * secondary panel that shows the number to confirm. Confirming sends a UserDescriptor to
 * RegistrationConfirmationActivity under request code 1 and sets a persisted pending flag, so
 * onResume can reopen confirmation without sending another SMS. The result marks the user
 * registered, creates an AccountManager account from the returned token, or returns to editing,
 * and finish reports the outcome to any AccountAuthenticatorResponse that started the screen.
 */
package com.gallerex.messenger.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.messenger.R;
import com.gallerex.messenger.control.network.NetworkState;
import com.gallerex.messenger.control.network.NetworkStateManager;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.ListenSmsService;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.InviStringUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.PhoneNormalizer;
import com.gallerex.messenger.utils.EventBus;
import com.gallerex.messenger.view.widgets.CountryCodeChangeListener;
import com.gallerex.messenger.view.widgets.CountryCodeSpinner;
import com.gallerex.messenger.view.widgets.CountryInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.apache.commons.lang3.StringUtils;

public class RegistrationActivity extends BaseAuthActivity implements CountryCodeChangeListener {
    static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Comes from the launching intent when AccountManager opened this screen. It is null for a
     * normal launch, and finish sets it to null after answering it once.
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    /**
     * Set only when confirmation returns both an auth token and an account name. When it is
     * non-null, finish reports success instead of cancellation.
     */
    private Bundle resultExtras = null;

    private View secondaryWrapper;

    private TextView confirmNumberView;

    EditText firstNameField;

    EditText lastNameField;

    EditText phoneField;

    EditText countryCodeField;

    CountryCodeSpinner countrySpinner;

    TextView registerButton;

    /**
     * This shared libphonenumber instance is created when the field is initialised.
     */
    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    String selectedRegion = null;
    String phonePrefix = null;
    InputField currentField = InputField.NONE;

    private PhoneValidationTask pendingValidation;
    private ProfileChangeListener profileListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets cancelled as the default result, so leaving the screen by any path other than a
        // finished confirmation reports cancelled to the caller.
        setResult(RESULT_CANCELED);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells AccountManager that the request is still being handled in this UI.
            authenticatorResponse.onRequestContinued();
        }

        setContentView(R.layout.activity_registration);
        TextView tvTerms = (TextView) findViewById(R.id.tv_terms);
        Spannable text = (Spannable) Html.fromHtml(getString(R.string.terms_of_use_link));
        URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
        // Puts a NoUnderlineUrlSpan with the same URL over each link range in the terms text.
        // LinkMovementMethod below makes those ranges tappable.
        for (URLSpan span : urls) {
            text.setSpan(new InviStringUtils.NoUnderlineUrlSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), 0);
        }
        tvTerms.setText(text);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackEvent("8_RegVerifyOkTapped");

                UserDescriptor user = createDescriptor(getFirstName(), getLastName(), getPhone(), getFullPhoneNumber());
                Logger.log(TAG, "onSmsDialogConfirmed: " + user.phone);
                // The flag is set before confirmation starts. onResume and the cancelled-result
                // branch of onActivityResult read it to tell an interrupted confirmation from a
                // fresh edit.
                Settings.smsConfirmationPending.set(true);
                startConfirmation(user, true);
            }
        });
        secondaryWrapper = findViewById(R.id.wrapper_secondary);
        confirmNumberView = (TextView) findViewById(R.id.tv_confirm_number);
        confirmNumberView.setTypeface(Const.UI.Fonts.boldFont);

        firstNameField = (EditText) findViewById(R.id.et_first);
        firstNameField.addTextChangedListener(new FieldTextWatcher(this, InputField.FIRST_NAME));
        firstNameField.setOnFocusChangeListener(focusListener);
        lastNameField = (EditText) findViewById(R.id.et_last);
        lastNameField.addTextChangedListener(new FieldTextWatcher(this, InputField.LAST_NAME));
        lastNameField.setOnFocusChangeListener(focusListener);

        registerButton = (TextView) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackEvent("6_RegRegisterTapped");

                // Empty fields are skipped, so a blank entry does not overwrite a value already in
                // Settings. onResume rebuilds the descriptor from these stored values.
                String firstName = getFirstName();
                if (firstName.length() > 0) { Settings.firstName.set(firstName); }
                String lastName = getLastName();
                if (lastName.length() > 0) { Settings.lastName.set(lastName); }
                String phone = getPhone();
                if (phone.length() > 0) {
                    Settings.phone.set(phone);
                    Settings.fullPhoneNumber.set(getFullPhoneNumber());
                }
                // The confirm panel opens only while the network manager reports CONNECTED.
                // Otherwise the user stays on the form and sees a long toast.
                if (NetworkStateManager.getInstance().state == NetworkState.CONNECTED)
                    onShownChanged(true);
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.registration_no_internet_connection), Toast.LENGTH_LONG).show();
            }
        });

        phoneField = (EditText) findViewById(R.id.et_phone);
        phoneField.addTextChangedListener(new FieldTextWatcher(this, InputField.PHONE));
        phoneField.setOnFocusChangeListener(focusListener);

        countryCodeField = (EditText) findViewById(R.id.et_country);
        countryCodeField.addTextChangedListener(new CountryCodeTextWatcher(this));
        countryCodeField.setOnFocusChangeListener(focusListener);

        countrySpinner = (CountryCodeSpinner) findViewById(R.id.cc_spinner);
        countrySpinner.setOnCountryCodeChangeListener(this);

        // Restores the fields after the activity is recreated. The spinner gets the same code
        // string as the country field so the two stay in step.
        if (savedInstanceState != null) {
            firstNameField.setText(savedInstanceState.getString("firstName"));
            lastNameField.setText(savedInstanceState.getString("lastName"));
            phoneField.setText(savedInstanceState.getString("phone"));
            countryCodeField.setText(savedInstanceState.getString("countryCode"));
            countrySpinner.setCountryCode(savedInstanceState.getString("countryCode"));
        }
        String savedCountryCode = Settings.countryCode.get();
        // A non-blank stored country code is applied after the saved-state restore, so it replaces
        // any restored country code text.
        if (StringUtils.isNotBlank(savedCountryCode)) { countryCodeField.setText(savedCountryCode);}

        profileListener = new ProfileChangeListener(this);
        EventBus.getInstance().register(profileListener);
        // Runs the first validation with whatever the fields hold now, which may be empty on a
        // fresh start.
        validateInput();
    }

    @Override
    protected void onDestroy() {
        // Cancels any validation still running so it cannot deliver a result to a destroyed
        // activity. The event-bus listener is then unregistered to match the register call in
        // onCreate.
        if (this.pendingValidation != null) {
            this.pendingValidation.cancel(true);
            this.pendingValidation = null;
        }
        EventBus.getInstance().unregister(profileListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Hides the confirm panel whenever the screen stops, so the user comes back to the
        // editable form.
        onShownChanged(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackEvent("1_RegOpened");
        // The pending flag is still set, so an earlier confirmation was interrupted. It is
        // reopened from the values stored in Settings with sendSms false, so no second SMS goes
        // out.
        if (Settings.smsConfirmationPending.get()) {
            startConfirmation(createDescriptor(Settings.firstName.get(), Settings.lastName.get(), Settings.phone.get(), Settings.fullPhoneNumber.get()), false);
        }
    }

    @Override
    public void onCountryCodeChanged(final CountryInfo country) {
        // A null country clears the region but keeps the current country code text, which is still
        // stored and validated below.
        if (country == null) {
            selectedRegion = null;
        } else {
            countryCodeField.setText(country.dialCode);
            selectedRegion = country.regionCode;
            // Touch the phone text so its watchers run again
            phoneField.setText(phoneField.getText() + " ");
            phoneField.setText(phoneField.getText().toString().trim());
        }
        // Stores the code as it now stands in the field, which is the new dial code when a country
        // was chosen.
        Settings.countryCode.set(getCountryCode());
        validateInput();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("firstName", getFirstName());
        outState.putString("lastName", getLastName());
        outState.putString("phone", getPhone());
        outState.putString("countryCode", getCountryCode());
    }

    String getFirstName() {
        return firstNameField.getText().toString().trim();
    }

    String getLastName() {
        return lastNameField.getText().toString().trim();
    }

    String getPhone() {
        return phoneField.getText().toString().trim();
    }

    private String getCountryCode() {
        return countryCodeField.getText().toString().trim();
    }

    // Fills the phone field, dropping a leading known prefix or the country code digits
    void fillPhoneNumber(String number) {
        // A known prefix is stripped first. Otherwise the check compares the number with the
        // country code text after its first character. For example, with "+44" in the field and
        // the number "447700900123", it keeps the text after the first 3 - 1 = 2 characters,
        // giving "7700900123".
        if (phonePrefix != null && number.startsWith(phonePrefix)) {
            phoneField.setText(number.substring(phonePrefix.length()));
        } else if (countryCodeField != null && countryCodeField.length() > 1
                && number.startsWith(countryCodeField.getText().toString().substring(1))) {
            phoneField.setText(number.substring(countryCodeField.length() - 1));
        } else {
            phoneField.setText(number);
        }
    }

    void validateInput() {
        // Only the latest validation counts: an older task is cancelled before a new one starts.
        // The field values are read here on the UI thread and passed in as task arguments.
        if (this.pendingValidation != null) {
            this.pendingValidation.cancel(true);
            this.pendingValidation = null;
        }
        this.pendingValidation = (PhoneValidationTask) new PhoneValidationTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, this.countrySpinner.getSelectedCountry(), getFirstName(),
            getLastName(), getPhone());
    }

    String getFullPhoneNumber() {
        String phoneForSms = getPhone();
        // Drops a single leading zero, used as a trunk prefix, but only when more digits follow.
        // So "07700" becomes "7700", while "0" stays "0". With "+44" the string given to the
        // normaliser is "+44 7700".
        if (phoneForSms.length() > 1 && phoneForSms.startsWith("0")) {
            phoneForSms = phoneForSms.substring(1);
        }
        phoneForSms = getCountryCode() + " " + phoneForSms;
        return PhoneNormalizer.normalize(phoneForSms);
    }

    static UserDescriptor createDescriptor(String firstName, String lastName, String phone, String phoneForSms) {
        UserDescriptor descriptor = new UserDescriptor();
        descriptor.firstName = firstName;
        descriptor.lastName = lastName;
        descriptor.phone = phone;
        // The username holds the full international number, while phone keeps the local part as
        // typed.
        descriptor.username = phoneForSms;
        return descriptor;
    }

    void startConfirmation(UserDescriptor descriptor, boolean sendSms) {
        Intent intent = new Intent(this, RegistrationConfirmationActivity.class);
        intent.putExtra("user", (Parcelable) descriptor);
        intent.putExtra("sendSms", sendSms);
        // Request code 1 is the only code that onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1: {
                switch (resultCode) {
                    // RESULT_FIRST_USER means registration finished in the confirmation flow. The
                    // flag is saved and the same code is passed on to this screen's caller.
                    case RESULT_FIRST_USER:
                        Settings.registered.set(true);
                        setResult(RESULT_FIRST_USER);
                        finish();
                        break;
                    case RESULT_CANCELED:
                        // A cancel during an interrupted confirmation closes this screen. A cancel
                        // after a fresh attempt returns to the form and validates it again.
                        if (Settings.smsConfirmationPending.get()) {
                            finish();
                        } else {
                            validateInput();
                        }
                        break;
                    // Any other result code, RESULT_OK included, comes here. An account is created
                    // only when the data carries both "authToken" and "extraId". In either case
                    // the services are started and the main screen opens.
                    default:
                        String accountName = null;
                        String authtoken = null;
                        if (data != null) {
                            authtoken = data.getStringExtra("authToken");
                            accountName = data.getStringExtra("extraId");
                        }
                        if (data != null && data.getStringExtra("authToken") != null && accountName != null) {
                            Logger.log(TAG, "Authentication successful. AuthToken received.");

                            final Account account = new Account(accountName, "com.gallerex.messenger.account");
                            // Adds the account without a password and stores the token under the
                            // same account type string used as the token type.
                            AccountManager.get(this).addAccountExplicitly(account, null, null);
                            AccountManager.get(this).setAuthToken(account, "com.gallerex.messenger.account", authtoken);

                            final Intent intent = new Intent();
                            Settings.userId.set(accountName);
                            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
                            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.gallerex.messenger.account");
                            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);
                            // These extras are what finish later passes to
                            // authenticatorResponse.onResult.
                            resultExtras = intent.getExtras();
                            setResult(RESULT_OK, intent);
                        } else {
                            Logger.log(TAG, "Authentication failed.");
                            Settings.userId.clear();
                            final Intent intent = new Intent();
                            // When no token or account name arrives, the stored user id is cleared
                            // and the result carries booleanResult false instead of account
                            // extras.
                            intent.putExtra("booleanResult", false);
                            setResult(RESULT_OK, intent);
                        }

                        InviService.launch(RegistrationActivity.this);
                        ListenSmsService.startListening(this);
                        EventsSyncManager.getInstance()
                                .trackAndClean("clean_reason", "108_CleanNeededAfterRegistration");
                        final Intent mainIntent = new Intent(this, MainNavigationActivity.class);
                        // Marks the launch so the main screen can tell it was opened right after
                        // registration.
                        mainIntent.putExtra(IntentConsts.extraFromRegistration, true);
                        startActivity(mainIntent);
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            // Any path that did not store token extras, including plain cancels and the
            // RESULT_FIRST_USER path, reports ERROR_CODE_CANCELED to AccountManager.
            if (resultExtras != null) {
                authenticatorResponse.onResult(resultExtras);
            } else {
                authenticatorResponse.onError(
                        AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Shared by all four input fields. Each field's background must be a GradientDrawable, because
     * the cast fails otherwise. Focus gives a 2-pixel stroke in the link colour, and losing focus
     * gives a 1-pixel gray stroke.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus) {
                ((GradientDrawable) v.getBackground()).setStroke(2, getResources().getColor(R.color.reg_link_color));
            } else {
                ((GradientDrawable) v.getBackground()).setStroke(1, getResources().getColor(R.color.reg_border_gray));
            }
        }
    };

    @Override
    protected final View getWrapperView() {
        return secondaryWrapper;
    }

    @Override
    protected final void updateConfirmText() {
        super.updateConfirmText();
        // The joined text always contains the separating space, so it is blank only when both
        // parts are empty. Then nothing is stored, but the view still shows it.
        final String text = getCountryCode() + " " + getPhone();
        if (StringUtils.isNotBlank(text)) {
            Settings.displayPhoneNumber.set(text);
        }
        confirmNumberView.setText(text);
    }

    @Override
    protected final void onShownChanged(final boolean shown) {
        super.onShownChanged(shown);
        if (!shown) {
            Analytics.trackEvent("1_RegOpened");
            // The keyboard goes to the focused view, or to the first-name field if nothing has
            // focus. The call is delayed by the slide animation duration so it runs after the
            // panel has moved out.
            final View currentFocus = (getCurrentFocus() != null) ? getCurrentFocus() : firstNameField;
            currentFocus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(currentFocus, 0);
                }
            }, getResources().getInteger(R.integer.registration_slide_anim_duration));
        } else {
            Analytics.trackEvent("7_RegVerifyOpened");
        }
    }

}
