package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.ConnectionResult;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void emptyTablesOpenSignInAfterTwoSeconds() throws Exception {
        Activity splash = Host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Host.next(splash) instanceof SignIn);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void playServicesAnswersAndDepositRoute() throws Exception {
        ShadowGooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        assertTrue(Host.texts(Host.<PlayServiceError>next(Host.launch()).findViewById(android.R.id.content)).get(0).contains("unduh"));
        ShadowGooglePlayServicesUtil.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        assertTrue(Host.texts(Host.<PlayServiceError>next(Host.launch()).findViewById(android.R.id.content)).get(0).contains("diperbarui"));
        ShadowGooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)", new String[]{"Deposit", "081200000002"});
        assertEquals(Deposit.class.getName(), shadowOf(Host.launch()).getNextStartedActivity().getComponent().getClassName());
    }
}
