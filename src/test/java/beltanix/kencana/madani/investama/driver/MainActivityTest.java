/*
 * Checks MainActivity's online switch, which starts and stops the GPS service for the stored work
 * type, and the sign-out entry in the drawers of four screens. The test holds its own handle on
 * the app's database, so it can seed and inspect activity_driver, driver_working, account and
 * activity. services() drains Robolectric's queue of started or stopped services. Each call
 * therefore sees only what happened since the previous call, and the tests call it to clear the
 * queue before an action.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.firebase.database.FirebaseDatabase;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The simple names of all five services, every one of which sign-out must stop.
     */
    private static final String[] SERVICES = {"GPSServiceMotorcycle", "GPSServiceCourier", "GPSServiceShop", "GPSServiceDCI", "GPSServiceCSR"};
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app).getWritableDatabase();
    }

    @Test
    public void switchStartsTheStoredWorkTypesService() throws Exception {
        Host.session(app, "081200000001", "driver1@example.com", "fbdriver01");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before any work type is stored, the label shows "-".
        assertEquals("-", ((TextView) main.findViewById(R.id.tv_working_type)).getText().toString());
        services(true);
        main.findViewById(R.id.driver_activation).performClick();
        assertEquals(Collections.singletonList("GPSServiceMotorcycle"), services(true));
        // Going online with no stored type writes the default "ojek" row.
        assertEquals("ojek", DatabaseUtils.stringForQuery(db, "SELECT group_concat(`type`) FROM `driver_working`", null));
        // An "aktif" row in activity_driver is what the screen reads as online when it comes back.
        // The full lifecycle cycle below stands for returning from another screen.
        db.execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
        controller.pause().stop().restart().start().resume();
        assertTrue("back from another screen, still online", ((Switch) main.findViewById(R.id.driver_activation)).isChecked());
        assertTrue(services(true).contains("GPSServiceMotorcycle"));
        // Cleared so the second part starts from a state it sets itself.
        db.delete("activity_driver", null, null);

        db.execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
        db.execSQL("UPDATE `driver_working` SET `type` = ?", new String[]{"courier"});
        // A fresh screen built with "aktif" and "courier" already stored must come up online, with
        // the courier label and service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Switch online = main.findViewById(R.id.driver_activation);
        assertTrue(online.isChecked());
        assertEquals("Status : Kurir", ((TextView) main.findViewById(R.id.tv_working_type)).getText().toString());
        assertTrue(services(true).contains("GPSServiceCourier"));
        // Switching off stops the courier service and deletes the activity_driver row.
        online.performClick();
        assertTrue(services(false).contains("GPSServiceCourier"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "activity_driver"));
        online.performClick();
        // Back on starts the courier service and nothing else.
        assertEquals(Collections.singletonList("GPSServiceCourier"), services(true));
        online.performClick();
        services(true);
        controller.pause().stop().restart().start().resume();
        // After switching off, the resume path must leave the switch off and start no service.
        assertFalse("switched off, still off on return", online.isChecked());
        assertEquals(Collections.emptyList(), services(true));

        // Reflection reads LocalBroadcastManager's receiver map and the screen's receiver field,
        // to check that the receiver is registered while the screen lives and removed at destroy.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers"), receiver = MainActivity.class.getDeclaredField("broadcastReceiver");
        receivers.setAccessible(true);
        receiver.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        assertTrue(registered.containsKey(receiver.get(controller.get())));
        controller.pause().stop().destroy();
        assertFalse("released at destroy", registered.containsKey(receiver.get(controller.get())));
    }

    @Test
    public void onlineWithoutAWorkTypeStaysOnline() {
        Host.session(app, "081200000001", "driver1@example.com", "fbdriver01");
        // Online with no driver_working row: the screen keeps the "aktif" row and fills in the
        // "ojek" default.
        db.execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((Switch) main.findViewById(R.id.driver_activation)).isChecked());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "activity_driver"));
        assertEquals("ojek", DatabaseUtils.stringForQuery(db, "SELECT group_concat(`type`) FROM `driver_working`", null));
    }

    @Test
    public void signOutFromEachDrawerClearsTheSession() throws Exception {
        // The nodes keyed by the driver's uid that sign-out must remove.
        String[] nodes = {"Driver_Available_Motorcycle", "Driver_Available_Courier", "Driver_Available_Shopping",
                "Driver_Available_DCI", "Driver_Available_CSR", "Pickup_Request", "Pickup_Passanger"};
        List<Class<? extends Activity>> screens = List.of(MainActivity.class, History.class, Password_Change.class, Working_Changed.class);
        for (Class<? extends Activity> screen : screens) {
            // The session is created again on each pass because the previous sign-out emptied the
            // account and activity tables.
            String uid = Host.session(app, "081200000001", "driver1@example.com", "fbdriver01");
            for (String node : nodes) FirebaseDatabase.getInstance().getReference(node).child(uid).setValue("x");
            // A sibling entry under another key must survive, which shows that only the driver's
            // own children are removed.
            FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle/other").setValue("y");
            db.execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
            db.execSQL("INSERT INTO `driver_working` (`type`) VALUES (?)", new String[]{"ojek"});
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Drains earlier stops so the check after sign-out sees only the stops sign-out
            // caused.
            services(false);
            ListView drawer = activity.findViewById(R.id.navigationmenus_listview);
            // The last drawer item is sign-out on all four screens.
            drawer.performItemClick(null, drawer.getCount() - 1, 0);
            assertEquals(screen.getSimpleName(), SignIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.getSimpleName(), services(false).containsAll(List.of(SERVICES)));
            for (String table : new String[]{"account", "activity", "activity_driver", "driver_working"})
                assertEquals(screen.getSimpleName() + " " + table, 0, DatabaseUtils.queryNumEntries(db, table));
            // Reading the whole tree ("") shows that only the sibling entry is left.
            assertEquals(screen.getSimpleName(), Map.of("Driver_Available_Motorcycle", Map.of("other", "y")), Host.read(""));
        }
    }

    /** Drains the services started (or stopped) so far, as their class names. */
    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        // Strips the package and the dot, so for example "<package>.GPSServiceMotorcycle" becomes
        // "GPSServiceMotorcycle". This assumes the service class sits directly in the app package.
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            names.add(i.getComponent().getClassName().substring(i.getComponent().getPackageName().length() + 1));
        return names;
    }
}
