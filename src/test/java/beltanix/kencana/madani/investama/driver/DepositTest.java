/*
 * Robolectric tests of the deposit lock flow against a local backend rule. A signed-in driver
 * whose stored screen is Deposit is launched onto Deposit and opens DepositAccess. The driver then
 * waits out the two-minute resend timer, requests a new PIN and unlocks with it. Helpers share the
 * backend's call counts and last PIN with the app's `activity` table, which shows where the next
 * launch would go. Other tests check the refusal messages for a missing or wrong PIN. They also
 * check that a failed request to either endpoint is sent again only after three seconds, even
 * while the screen is stopped.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    /**
     * Driver account id used for the session, for the direct backend request and in the stored
     * `activity` row.
     */
    private static final String ID = "081200000002";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Signed in as SignIn's lock path leaves it, launched from the launcher: Deposit with the backend's answer. */
    private Deposit deposit() throws Exception {
        Host.session(RuntimeEnvironment.getApplication(), ID, "driver2@example.com", "fbdriver02");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // After these two updates, the launch below is expected to start Deposit as the next
        // screen.
        db.execSQL("UPDATE `activity` SET `java` = 'Deposit'");
        db.execSQL("UPDATE `account` SET `security` = ''");
        Deposit deposit = Host.next(Host.launch());
        // Waits until the lock-status answer has filled the account number, so each test starts
        // from a loaded screen.
        assertTrue(Host.idleUntil(() -> deposit.tv_nca.length() > 0));
        return deposit;
    }

    private DepositAccess resend(DepositAccess access) throws Exception {
        // The countdown has just started, so it reads 2:00, or 1:59 if one tick has already
        // passed. The resend link stays hidden meanwhile.
        assertTrue(((TextView) access.findViewById(R.id.tv_time)).getText().toString().matches("2:00|1:59"));
        assertEquals(View.GONE, access.findViewById(R.id.Ll_resend_pin).getVisibility());
        // Moving the main looper's clock on two minutes runs out the countdown, so the resend link
        // can be pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        access.findViewById(R.id.Ll_resend_pin).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(access).peekNextStartedActivity() != null));
        return Host.next(access);
    }

    /** Types the PIN and unlocks; returns the message told, or null when a screen was started. */
    private String unlock(DepositAccess access, String pin) {
        ((EditText) access.findViewById(R.id.ed_pin)).setText(pin);
        access.findViewById(R.id.btn_unlock).performClick();
        // The wait ends when a screen starts or when the latest dialog is no longer the progress
        // dialog, meaning the answer's message is showing.
        assertTrue(Host.idleUntil(() -> shadowOf(access).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != access.progressDialog));
        // Null means success shown by navigation; otherwise the message of the dialog is returned
        // for comparison.
        return shadowOf(access).peekNextStartedActivity() != null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String stored() {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        c.moveToFirst();
        // Returns the row count followed by columns 0 and 1, for example "1 MainActivity
        // 081200000002" after an unlock.
        return c.getCount() + " " + c.getString(0) + " " + c.getString(1);
    }

    /** The lock-status answer to the request the app sends. */
    private static JSONObject lockStatus() throws Exception {
        // Posts the same form fields the app sends, straight to the backend, to see what the
        // server now reports without going through the UI.
        HttpURLConnection c = (HttpURLConnection) new URL(new HTTP().GET_LOCK_STATUS).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("id=" + ID + "&category=motorcycle&api_id=YOUR_API_ID&api_key=YOUR_API_KEY").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // Only the `data` object is returned; the tests read its `code` and check for a `pin`
            // key.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        }
    }

    /** After the failed request number n no other reaches the endpoint until 3 s pass; then one does. */
    private void sentAgainAfterThreeSeconds(String endpoint, int n) throws Exception {
        assertTrue(Host.idleUntil(() -> backend.server.calls(endpoint) == n));
        // Fifty rounds of idling plus a real 20 ms sleep, about one second in all, give any early
        // retry time to arrive. The count must still be n afterwards.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, backend.server.calls(endpoint));
        // Only moving the looper clock on by 3 s releases the retry, and the count then reaches n
        // + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Host.idleUntil(() -> backend.server.calls(endpoint) == n + 1));
    }

    @Test
    public void lockedAccountUnlocksWithPinAndNextLaunchOpensMain() throws Exception {
        Deposit deposit = deposit();
        assertEquals("8800100002", deposit.tv_nca.getText().toString());
        assertEquals("Rp 0,-", deposit.tv_deposit.getText().toString());
        // The WebView's loaded HTML must mention the lock ("terkunci").
        assertTrue(shadowOf((WebView) deposit.findViewById(R.id.webview)).getLastLoadData().data.contains("terkunci"));
        // Back is ignored while the account is locked, so the activity does not finish.
        deposit.onBackPressed();
        assertFalse(deposit.isFinishing());
        deposit.findViewById(R.id.btn_deposit).performClick();
        assertEquals(HistoryPolos.class.getName(), shadowOf(deposit).getNextStartedActivity().getComponent().getClassName());
        DepositAccess access = resend(open(deposit));
        assertEquals(200, lockStatus().getInt("code"));
        // The lock-status answer carries code 200 but no `pin` field.
        assertFalse(lockStatus().has("pin"));
        assertNull(unlock(access, backend.server.lastPin(ID)));
        assertTrue(Host.next(access) instanceof MainActivity);
        // After the unlock, the stored row names MainActivity, so a fresh launch starts
        // MainActivity instead of Deposit.
        assertEquals("1 MainActivity " + ID, stored());
        assertEquals(MainActivity.class.getName(), shadowOf(Host.launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingOrWrongPinIsToldAndKeepsTheLock() throws Exception {
        DepositAccess access = open(deposit());
        // Before any resend the backend holds no PIN for the account, so any value is refused with
        // the no-PIN message.
        assertEquals("Anda belum memiliki PIN, harap cek total deposit !", unlock(access, "000000"));
        access = resend(access);
        // Picks a PIN that differs from the real one: 111111 when the real PIN is 000000,
        // otherwise 000000.
        String wrong = backend.server.lastPin(ID).equals("000000") ? "111111" : "000000";
        assertEquals("PIN yang anda masukan salah !", unlock(access, wrong));
        assertEquals(2, backend.server.calls("driver_account_update_pin"));
        // The stored screen stays Deposit, so the next launch still shows the lock.
        assertEquals("1 Deposit " + ID, stored());
    }

    @Test
    public void failedRequestsAreSentAgainAfterThreeSeconds() throws Exception {
        Host.session(RuntimeEnvironment.getApplication(), ID, "driver2@example.com", "fbdriver02");
        // With this stored id, each request is expected to fail, as the toast below confirms, so
        // the retries can be counted.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE `activity` SET `java` = 'Deposit', `id` = '089900000000'");
        ActivityController<Deposit> deposit = Robolectric.buildActivity(Deposit.class).setup();
        sentAgainAfterThreeSeconds("driver_account_lock_status", 1);
        assertEquals("Gagal terhubung keserver !", ShadowToast.getTextOfLatestToast());
        // After stop, only the retry already scheduled runs, which makes two calls; restart then
        // brings the count to three.
        deposit.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, backend.server.calls("driver_account_lock_status"));
        deposit.restart();
        assertTrue(Host.idleUntil(() -> backend.server.calls("driver_account_lock_status") == 3));
        deposit.stop();

        DepositAccess access = open(deposit.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        access.findViewById(R.id.Ll_resend_pin).performClick();
        // The resend request also fails and is sent again only after 3 s, the same as lock-status.
        sentAgainAfterThreeSeconds("driver_account_unlock_resend_pin", 1);
        ((EditText) access.findViewById(R.id.ed_pin)).setText("123456");
        access.findViewById(R.id.btn_unlock).performClick();
        // The unlock goes to lock-status too. Three calls were already made there, so the fourth
        // is the one that must be retried.
        sentAgainAfterThreeSeconds("driver_account_lock_status", 4);
    }

    /**
     * Presses Deposit's open button and returns the DepositAccess screen it started.
     */
    private static DepositAccess open(Deposit deposit) throws Exception {
        deposit.findViewById(R.id.btn_open).performClick();
        return Host.next(deposit);
    }
}
