package com.gallerex.messenger.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.EventBus;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationActivityTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        server.ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.ReplacementServer.stop();
    }

    /** Background tasks run at once on the calling thread; their results wait for the main looper. */
    @Before
    public void runTasksInline()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Lets background tasks run and the main looper take their results, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types a phone number and waits for the check it starts. */
    private static boolean registerEnabledFor(RegistrationActivity form, String phone)
    {
        form.phoneField.setText(phone);
        shadowOf(Looper.getMainLooper()).idle();
        return form.registerButton.isEnabled();
    }

    @Test
    public void registersFromTheStartAndTheCodeSmsOpensTheInbox() throws Exception
    {
        InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        assertFalse(registerEnabledFor(form, ""));
        form.firstNameField.setText("Ada");
        form.lastNameField.setText("Lovelace");
        assertFalse(registerEnabledFor(form, "555"));
        assertTrue(registerEnabledFor(form, "2015550123"));

        form.registerButton.performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.wrapper_secondary).getVisibility());
        assertEquals("+1 2015550123", ((TextView) form.findViewById(R.id.tv_confirm_number)).getText().toString());
        form.findViewById(R.id.btn_ok).performClick();
        Intent confirmation = shadowOf(form).getNextStartedActivityForResult().intent;
        RegistrationConfirmationActivity confirm = Robolectric.buildActivity(RegistrationConfirmationActivity.class,
                confirmation).setup().get();

        receiveSms(codeSms("+12015550123"));
        waitFor(confirm::isFinishing);
        ShadowActivity result = shadowOf(confirm);
        shadowOf(form).receiveResult(confirmation, result.getResultCode(), result.getResultIntent());

        Account[] accounts = AccountManager.get(form).getAccountsByType("com.gallerex.messenger.account");
        assertEquals(1, accounts.length);
        assertEquals(Settings.userId.get(), accounts[0].name);
        assertTrue(AccountManager.get(form).peekAuthToken(accounts[0], "com.gallerex.messenger.account").length() > 0);
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());

        InviSplashActivity again = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefusedWithItsMessageAndOtherSmsAreIgnored() throws Exception
    {
        RegistrationConfirmationActivity confirm = confirmation("447700900123", true);
        String code = codeSms("+447700900123").replaceAll("\\D", "");
        receiveSms("Your parcel: 4711");
        assertEquals("", confirm.codeInput.getText().toString());

        confirm.codeInput.setText(code.equals("1234") ? "4321" : "1234");
        TextView error = confirm.findViewById(R.id.tv_confirmation_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(confirm.getString(R.string.confirmation_wrong_code), error.getText().toString());
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void theCodeSmsFillsInTheCodeUnderATurkishLocaleToo() throws Exception
    {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try
        {
            RegistrationConfirmationActivity confirm = confirmation("447700900125", false);
            receiveSms("Invi code: 4711");
            assertEquals("4711", confirm.codeInput.getText().toString());
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPendingConfirmationReopensWithoutASecondSmsAndBackReturnsToTheForm() throws Exception
    {
        Settings.smsConfirmationPending.set(true);
        Settings.fullPhoneNumber.set("447700900124");
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Intent reopened = shadowOf(form).getNextStartedActivityForResult().intent;
        assertFalse(reopened.getBooleanExtra("sendSms", true));

        RegistrationConfirmationActivity confirm = Robolectric.buildActivity(RegistrationConfirmationActivity.class, reopened).setup().get();
        confirm.onBackPressed();
        shadowOf(form).receiveResult(reopened, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertFalse(form.isFinishing());
        assertFalse(Settings.smsConfirmationPending.get());
        assertTrue(server.ReplacementServer.heldSms("447700900124").isEmpty());
    }

    @Test
    public void theFullNumberDropsOneLeadingZero()
    {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        form.countryCodeField.setText("+44");
        form.phoneField.setText("07700 900123");
        assertEquals("447700900123", form.getFullPhoneNumber());
    }

    @Test
    public void aFormDestroyedOnRotationTakesNoMoreProfiles() throws Exception
    {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity rotated = controller.get();
        controller.recreate();
        UserDescriptor profile = new UserDescriptor();
        profile.firstName = "Ada";
        EventBus.getInstance().post(profile);
        waitFor(() -> controller.get().getFirstName().length() > 0);
        assertEquals("", rotated.getFirstName());
    }

    private static RegistrationConfirmationActivity confirmation(String phone, boolean sendSms)
    {
        UserDescriptor user = RegistrationActivity.createDescriptor("Ada", "Lovelace", phone, phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationConfirmationActivity.class)
                .putExtra("user", (android.os.Parcelable) user).putExtra("sendSms", sendSms);
        return Robolectric.buildActivity(RegistrationConfirmationActivity.class, intent).setup().get();
    }

    /** Waits for the code SMS the server sent to the number and gives its text. */
    private static String codeSms(String phone) throws InterruptedException
    {
        waitFor(() -> !server.ReplacementServer.heldSms(phone).isEmpty());
        List<String> texts = server.ReplacementServer.heldSms(phone);
        return texts.get(texts.size() - 1);
    }

    /** Delivers an SMS to the device as the phone network does: an ordered SMS_RECEIVED broadcast. */
    private static void receiveSms(String text)
    {
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("15550009999", text, System.currentTimeMillis())}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(received, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, text in the GSM 7-bit alphabet, sent at the time (UTC). */
    static byte[] deliverPdu(String from, String text, long millis)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x91);
        for (int i = 0; i < from.length(); i += 2)
        {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit alphabet
        java.time.ZonedDateTime time = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC);
        for (int field : new int[] {time.getYear() % 100, time.getMonthValue(), time.getDayOfMonth(), time.getHour(),
                time.getMinute(), time.getSecond(), 0})
        {
            pdu.write(field % 10 << 4 | field / 10);
        }
        pdu.write(text.length());
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray())
        {
            buffer |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>>= 8)
            {
                pdu.write(buffer & 0xFF);
            }
        }
        if (bits > 0)
        {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }
}
