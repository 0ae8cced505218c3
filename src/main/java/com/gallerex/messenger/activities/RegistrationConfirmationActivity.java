package com.gallerex.messenger.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.comm.RequestFactory;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.comm.ServerRequestTask;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Confirms the phone number of a registration. Extras: "user" (UserDescriptor: names, raw phone,
 * and the full normalized number as username) and "sendSms" (ask the server to send the code by
 * SMS first). The code is typed, or filled in from the SMS by RegistrationSmsReceiver; a complete
 * code is checked with the server at once. On success the result carries "authToken" and "extraId"
 * (the user id); Back gives RESULT_CANCELED and returns to the form.
 */
public class RegistrationConfirmationActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = RegistrationConfirmationActivity.class.getSimpleName();

    /** The server's codes have 4 digits. */
    private static final int CODE_LENGTH = 4;

    /** Filled in by RegistrationSmsReceiver. */
    EditText codeInput;

    private UserDescriptor user;
    private TextView errorView;
    private View progress;
    private View confirmButton;
    private RegistrationSmsReceiver smsReceiver;
    private ServerRequestTask pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_confirmation);
        user = getIntent().getParcelableExtra("user");

        ((TextView) findViewById(R.id.tv_confirmation_number)).setText(
                StringUtils.isNotBlank(Settings.displayPhoneNumber.get()) ? Settings.displayPhoneNumber.get() : user.username);
        codeInput = (EditText) findViewById(R.id.et_code);
        errorView = (TextView) findViewById(R.id.tv_confirmation_error);
        progress = findViewById(R.id.confirmation_progress);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.btn_resend).setOnClickListener(this);
        codeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                errorView.setVisibility(View.GONE);
                if (getCode().length() == CODE_LENGTH)
                {
                    confirm();
                }
            }
        });

        smsReceiver = new RegistrationSmsReceiver(this);
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(smsReceiver, filter);
        }

        if (savedInstanceState == null && getIntent().getBooleanExtra("sendSms", false))
        {
            requestCode();
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(smsReceiver);
        if (pendingRequest != null)
        {
            pendingRequest.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the form to change the number, so no confirmation is pending any more.
        Settings.smsConfirmationPending.set(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_confirm:
            confirm();
            break;
        case R.id.btn_resend:
            requestCode();
            break;
        }
    }

    private String getCode()
    {
        return codeInput.getText().toString().trim();
    }

    private void showError(int messageRes)
    {
        errorView.setText(messageRes);
        errorView.setVisibility(View.VISIBLE);
    }

    private void setBusy(boolean busy)
    {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!busy);
    }

    private static JSONObject json(Object... pairs)
    {
        JSONObject json = new JSONObject();
        try
        {
            for (int i = 0; i + 1 < pairs.length; i += 2)
            {
                json.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        }
        catch (JSONException e)
        {
            Logger.error(TAG, e);
        }
        return json;
    }

    /** Asks the server to send the code by SMS to the number (POST .../v3/account). */
    private void requestCode()
    {
        final String body = json("phoneNumber", user.username, "firstName", user.firstName, "lastName", user.lastName).toString();
        new ServerRequestTask()
        {
            @Override
            protected ServerHttpRequest createRequest(RequestFactory factory)
            {
                return factory.post("https://account-api.example/v3/account", body);
            }

            @Override
            public void onError(String errorText, int code)
            {
                Logger.warn(TAG, "code request failed: " + code + " " + errorText);
                if (!isFinishing())
                {
                    showError(R.string.confirmation_sms_failed);
                }
            }
        }.execute();
    }

    /**
     * Checks the code with the server (POST .../v3/account/confirmation); its reply gives the
     * user id and the token of the account.
     */
    private void confirm()
    {
        final String code = getCode();
        if (code.length() == 0 || pendingRequest != null)
        {
            return;
        }
        setBusy(true);
        final String body = json("phoneNumber", user.username, "code", code).toString();
        pendingRequest = new ServerRequestTask()
        {
            @Override
            protected ServerHttpRequest createRequest(RequestFactory factory)
            {
                return factory.post("https://account-api.example/v3/account/confirmation", body);
            }

            @Override
            public void onSuccess(String response, int code)
            {
                pendingRequest = null;
                setBusy(false);
                try
                {
                    JSONObject account = new JSONObject(response);
                    Settings.smsConfirmationPending.set(false);
                    Intent result = new Intent();
                    result.putExtra("authToken", account.getString("token"));
                    result.putExtra("extraId", account.getString("userId"));
                    setResult(RESULT_OK, result);
                    finish();
                }
                catch (JSONException e)
                {
                    Logger.error(TAG, e);
                    showError(R.string.confirmation_failed);
                }
            }

            @Override
            public void onError(String errorText, int code)
            {
                pendingRequest = null;
                setBusy(false);
                if (isFinishing())
                {
                    return;
                }
                // 4xx: the server refused the code; anything else: it could not be checked.
                showError(code >= 400 && code < 500 ? R.string.confirmation_wrong_code : R.string.confirmation_failed);
            }
        };
        pendingRequest.execute();
    }
}
