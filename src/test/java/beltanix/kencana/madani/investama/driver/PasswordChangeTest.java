package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;



@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private Password_Change screen;

    @Before
    public void setUp() {
        Host.session(RuntimeEnvironment.getApplication(), "081200000001", "driver1@example.com", "fbdriver01");
    }

    @Test
    public void passwordChangeChecksConfirmationAndOldPassword() throws Exception {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.findViewById(R.id.btn_password_change).performClick();
        screen = Host.next(profile);

        submit("salah", "baru12345", "baru1234");
        assertEquals("Password Baru dan konfirmasi tidak sama !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        submit("salah", "baru12345", "baru12345");
        assertEquals("Gagal mengganti password !1", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ShadowToast.reset();
        submit("rahasia123", "baru12345", "baru12345");
        assertEquals("Password berhasil di ganti", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ((ListView) screen.findViewById(R.id.navigationmenus_listview)).performItemClick(null, 2, 0);
        assertEquals(History.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void submit(String old, String fresh, String confirmation) {
        ((TextView) screen.findViewById(R.id.ed_password_old)).setText(old);
        ((TextView) screen.findViewById(R.id.ed_password_new)).setText(fresh);
        ((TextView) screen.findViewById(R.id.ed_password_confirmation)).setText(confirmation);
        screen.findViewById(R.id.btn_password_change).performClick();
        Host.idleUntil(() -> !screen.progressDialog.isShowing());
    }
}
