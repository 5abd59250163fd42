/*
 * Robolectric tests of the forgotten-password flow against the local backend. SignIn's link leads
 * to ForgotPassword, where the id is sent, and ForgotPassword_Verification allows a PIN resend
 * only after two minutes. The PIN then opens ForgotPassword_Execution, and the new password signs
 * in. The stored `activity` row is read after each step to see which screen a relaunch would
 * resume, and it is empty once the password has changed. press drives every step and waits for its
 * visible outcome.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    /**
     * Account id the backend knows; the refusal test also uses an unknown id.
     */
    private static final String ID = "081200000001";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Fills the fields (id, text pairs), presses the button and runs the looper until a screen starts, a toast or a dialog shows. */
    private static void press(Activity screen, int button, Object... fieldsAndTexts) {
        // Arguments alternate view id and text, for example (R.id.ed_id, "081200000001"); an odd
        // count reads past the end of the array.
        for (int i = 0; i < fieldsAndTexts.length; i += 2)
            ((TextView) screen.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        // The toast count is taken before the click, so only a new toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        // A progress dialog shows while a request runs, so it must not end the wait; only the
        // dialog with the answer does.
        assertTrue(Host.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts
                || dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog)));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static String activityRow() {
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT * FROM `activity`", null)) {
            // Null unless exactly one row exists; otherwise the screen and the id, for example
            // "ForgotPassword_Verification 081200000001".
            return c.moveToFirst() && c.getCount() == 1 ? c.getString(0) + " " + c.getString(1) : null;
        }
    }

    /** SignIn's link to ForgotPassword, where the id is sent. */
    private static Activity forgot(String id) throws Exception {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.tv_forgot_password).performClick();
        Activity forgot = Host.next(signIn);
        press(forgot, R.id.btn_forgot, R.id.ed_id, id);
        return forgot;
    }

    @Test
    public void newPasswordByPinThenSignsIn() throws Exception {
        ForgotPassword_Verification verification = Host.next(forgot(ID));
        assertEquals("ForgotPassword_Verification " + ID, activityRow());
        View resend = verification.findViewById(R.id.Ll_resend_pin);
        assertNotEquals(View.VISIBLE, resend.getVisibility());
        // The resend link stays hidden until 120 s have passed on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(View.VISIBLE, resend.getVisibility());
        press(verification, R.id.Ll_resend_pin);
        // The resend starts a new verification screen, and the PIN used next is the one the
        // backend issued most recently.
        verification = Host.next(verification);

        press(verification, R.id.btn_verification, R.id.ed_pin, backend.server.lastPin(ID));
        assertEquals("ForgotPassword_Execution " + ID, activityRow());
        Activity execution = Host.next(verification);
        press(execution, R.id.btn_change, R.id.ed_password, "barubaru99", R.id.ed_password_confirmation, "barubaru99");
        // Changing the password clears the stored row, so a relaunch no longer resumes this flow.
        assertNull(activityRow());

        SignIn signIn = Host.next(execution);
        press(signIn, R.id.btn_signin, R.id.ed_id, ID, R.id.ed_password, "barubaru99");
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedIdAndWrongPinAreTold() throws Exception {
        Activity forgot = forgot("089999999999");
        // An unknown id is reported by a toast, and no screen is started.
        assertEquals("ID tidak terdaftar !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forgot).getNextStartedActivity());

        Activity verification = Host.next(forgot(ID));
        // Chooses a PIN that cannot be the real one.
        press(verification, R.id.btn_verification, R.id.ed_pin, "000000".equals(backend.server.lastPin(ID)) ? "111111" : "000000");
        assertEquals("PIN yang anda masukan salah !", message());
        assertNull(shadowOf(verification).getNextStartedActivity());
        // A wrong PIN leaves the stored screen at verification.
        assertEquals("ForgotPassword_Verification " + ID, activityRow());
    }

    @Test
    public void mismatchedOrShortPasswordsAreRefusedHere() {
        // Built directly, with no id sent first, because both refusals are expected before any
        // screen is started.
        Activity execution = Robolectric.buildActivity(ForgotPassword_Execution.class).setup().get();
        press(execution, R.id.btn_change, R.id.ed_password, "barubaru99", R.id.ed_password_confirmation, "barubaru98");
        assertEquals("Password tidak sama", message());
        // Dismissed so that the next press waits for the second message instead of stopping on the
        // first dialog, which is still showing.
        dialog().dismiss();
        press(execution, R.id.btn_change, R.id.ed_password, "baru99", R.id.ed_password_confirmation, "baru99");
        // Six matching characters, below the 8-character minimum.
        assertEquals("Password tidak boleh kurang dari 8 karakter", message());
        assertNull(shadowOf(execution).getNextStartedActivity());
    }
}
