package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.auth.FirebaseAuth;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String REFUSED = "Username/Password salah !";
    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Types id and password, taps sign in; returns the toast shown, or null once the screen moved on. */
    private static String signIn(SignIn screen, String id, String password) {
        ((EditText) screen.findViewById(R.id.ed_id)).setText(id);
        ((EditText) screen.findViewById(R.id.ed_password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btn_signin).performClick();
        assertTrue(Host.idleUntil(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts));
        return screen.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    private static String[] row(SignIn screen, String table) {
        Cursor c = new DatabaseHelper(screen).getReadableDatabase().rawQuery("SELECT * FROM `" + table + "`", null);
        assertEquals(table, 1, c.getCount());
        c.moveToFirst();
        String[] out = new String[c.getColumnCount()];
        for (int i = 0; i < out.length; i++) out[i] = c.getString(i);
        return out;
    }

    @Test
    public void signInStoresTheSessionAndOpensMainActivity() throws Exception {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        assertNull(signIn(screen, "081200000001", "rahasia123"));
        String uid = FirebaseAuth.getInstance().getUid();
        assertTrue(uid != null && !uid.isEmpty());
        assertEquals(String.join(",", "081200000001", "driver1@example.com", uid, "driver"), String.join(",", row(screen, "account")));
        assertEquals("MainActivity,081200000001", String.join(",", row(screen, "activity")));
        assertEquals(MainActivity.class, Host.next(screen).getClass());
    }

    @Test
    public void wrongPasswordRefusedCategoryAndNoBackendAreTold() {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        assertEquals(REFUSED, signIn(screen, "081200000001", "salah"));
        assertEquals(REFUSED, signIn(screen, "081200000001", ""));
        assertEquals("Akun tidak Sah untuk menggunakan aplikasi Driver !", signIn(screen, "081200000004", "rahasia123"));
        backend.server.stop();
        assertEquals("Gagal terhubung keserver !, cek konektivitas internet !", signIn(screen, "081200000001", "rahasia123"));
        assertEquals(0, new DatabaseHelper(screen).getReadableDatabase().rawQuery("SELECT * FROM `activity`", null).getCount());
    }

    @Test
    public void lockedAccountIsSentToDeposit() throws Exception {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        assertNull(signIn(screen, "081200000002", "rahasia123"));
        assertEquals("Deposit,081200000002", String.join(",", row(screen, "activity")));
        assertEquals("081200000002,driver2@example.com,,driver", String.join(",", row(screen, "account")));
        assertEquals(Deposit.class, Host.next(screen).getClass());
    }
}
