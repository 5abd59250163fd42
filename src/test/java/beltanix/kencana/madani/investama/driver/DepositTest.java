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

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    private static final String ID = "081200000002";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Signed in as SignIn's lock path leaves it, launched from the launcher: Deposit with the backend's answer. */
    private Deposit deposit() throws Exception {
        Host.session(RuntimeEnvironment.getApplication(), ID, "driver2@example.com", "fbdriver02");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("UPDATE `activity` SET `java` = 'Deposit'");
        db.execSQL("UPDATE `account` SET `security` = ''");
        Deposit deposit = Host.next(Host.launch());
        assertTrue(Host.idleUntil(() -> deposit.tv_nca.length() > 0));
        return deposit;
    }

    private DepositAccess resend(DepositAccess access) throws Exception {
        assertTrue(((TextView) access.findViewById(R.id.tv_time)).getText().toString().matches("2:00|1:59"));
        assertEquals(View.GONE, access.findViewById(R.id.Ll_resend_pin).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        access.findViewById(R.id.Ll_resend_pin).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(access).peekNextStartedActivity() != null));
        return Host.next(access);
    }

    /** Types the PIN and unlocks; returns the message told, or null when a screen was started. */
    private String unlock(DepositAccess access, String pin) {
        ((EditText) access.findViewById(R.id.ed_pin)).setText(pin);
        access.findViewById(R.id.btn_unlock).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(access).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != access.progressDialog));
        return shadowOf(access).peekNextStartedActivity() != null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String stored() {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        c.moveToFirst();
        return c.getCount() + " " + c.getString(0) + " " + c.getString(1);
    }

    @Test
    public void lockedAccountUnlocksWithPinAndNextLaunchOpensMain() throws Exception {
        Deposit deposit = deposit();
        assertEquals("8800100002", deposit.tv_nca.getText().toString());
        assertEquals("Rp 0,-", deposit.tv_deposit.getText().toString());
        assertTrue(shadowOf((WebView) deposit.findViewById(R.id.webview)).getLastLoadData().data.contains("terkunci"));
        deposit.onBackPressed();
        assertFalse(deposit.isFinishing());
        deposit.findViewById(R.id.btn_deposit).performClick();
        assertEquals(HistoryPolos.class.getName(), shadowOf(deposit).getNextStartedActivity().getComponent().getClassName());
        DepositAccess access = resend(open(deposit));
        assertNull(unlock(access, backend.server.lastPin(ID)));
        assertTrue(Host.next(access) instanceof MainActivity);
        assertEquals("1 MainActivity " + ID, stored());
        assertEquals(MainActivity.class.getName(), shadowOf(Host.launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingOrWrongPinIsToldAndKeepsTheLock() throws Exception {
        DepositAccess access = open(deposit());
        assertEquals("Anda belum memiliki PIN, harap cek total deposit !", unlock(access, "000000"));
        access = resend(access);
        String wrong = backend.server.lastPin(ID).equals("000000") ? "111111" : "000000";
        assertEquals("PIN yang anda masukan salah !", unlock(access, wrong));
        assertEquals("1 Deposit " + ID, stored());
    }

    private static DepositAccess open(Deposit deposit) throws Exception {
        deposit.findViewById(R.id.btn_open).performClick();
        return Host.next(deposit);
    }
}
