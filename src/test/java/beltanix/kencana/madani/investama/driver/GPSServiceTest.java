/*
 * Robolectric tests of the five GPSService variants, each fed positions as a LocationListener.
 * Online, a variant publishes the driver to `Driver_Available_<type>/<uid>` with a geohash,
 * coordinates, id and FCM token. Writing `Pickup_Request/<uid>` with status order takes the driver
 * out of that pool, sets `Pickup_Passanger/<uid>` to waiting and starts the variant's order screen
 * with customer data. Later positions then go to the passenger node. A cancel shows its message
 * and its button returns to MainActivity, while any other status puts the driver back in the pool.
 * Each loop resets Firebase so one variant's data cannot satisfy the next.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;
import com.google.firebase.database.FirebaseDatabase;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Firebase uid of the signed-in driver; every path checked is keyed by it.
     */
    private String uid;

    @Before
    public void setUp() {
        // Clears the Firebase data left by an earlier test before the session is set up.
        FirebaseDatabase.reset();
        uid = Host.session(app, "081200000001", "driver1@example.com", "fbdriver01");
    }

    @Test
    public void eachServicePublishesItsPositionAndOpensItsOrderScreen() throws Exception {
        // The services never ask for location or the overlay window: a phone grants them at install below target 23.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M);
        // Each row holds the service class, the pool suffix and the order screen it must start;
        // the shop service uses the suffix Shopping.
        Object[][] services = {
                {GPSServiceMotorcycle.class, "Motorcycle", OrderReceiveMotorcycle.class},
                {GPSServiceCourier.class, "Courier", OrderReceiveCourier.class},
                {GPSServiceShop.class, "Shopping", OrderReceiveShop.class},
                {GPSServiceDCI.class, "DCI", OrderReceiveDCI.class},
                {GPSServiceCSR.class, "CSR", OrderReceiveCSR.class}};
        for (Object[] s : services) {
            FirebaseDatabase.reset();
            String pool = "Driver_Available_" + s[1] + "/" + uid;
            // Starting the service and feeding it one fix puts the driver in the pool.
            ServiceController<? extends Service> service = online((Class<? extends Service>) s[0], -6.2, 106.816666);
            Map<String, Object> entry = (Map<String, Object>) Host.read(pool);
            // Ten-character geohash of -6.2, 106.816666. The first argument names the variant if
            // the assertion fails.
            assertEquals(s[1] + "", "qqguwxmd2s", entry.get("g"));
            // The `l` entry keeps latitude under key "0".
            assertEquals(-6.2, (Double) ((Map) entry.get("l")).get("0"), 0);
            assertEquals("081200000001", entry.get("id"));
            assertNotNull(entry.get("fcm"));
            Cursor rows = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`", null);
            rows.moveToFirst();
            assertEquals(1, rows.getCount());
            // Going online leaves a single `activity_driver` row whose first column is aktif.
            assertEquals("aktif", rows.getString(0));

            move(service, 57.64911, 10.40744);
            // Matches the worked example in GeoHash.fromLocation, which shows that the pool entry
            // follows each new fix.
            assertEquals("u4pruydqqv", Host.read(pool + "/g"));

            FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid).setValue(request("order"));
            // Firebase listeners deliver on the main looper, so it is idled before reading.
            ShadowLooper.idleMainLooper();
            assertEquals("waiting", Host.read("Pickup_Passanger/" + uid + "/Status"));
            assertNull(Host.read(pool));
            Intent order = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class) s[2]).getName(), order.getComponent().getClassName());
            assertEquals("0811", order.getStringExtra("phone"));
            assertEquals("Jl. Tujuan", order.getStringExtra("destination"));
            // Exactly one order screen is started for each request.
            assertNull(shadowOf(app).getNextStartedActivity());

            move(service, -6.3, 106.9);
            // While an order is open, positions go to the passenger node and the pool stays empty.
            assertEquals(-6.3, (Double) Host.read("Pickup_Passanger/" + uid + "/l/0"), 0);
            assertNull(Host.read(pool));
            service.destroy();
        }
    }

    @Test
    public void cancelShowsTheMessageAndTutupReturnsToMainActivity() {
        ServiceController<GPSServiceMotorcycle> service = online(GPSServiceMotorcycle.class, -6.2, 106.816666);
        FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid).setValue(request("cancel"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pelanggan membatalkan", shadowOf(dialog).getMessage().toString());
        // The negative button clears the request and the pool entry, then returns to MainActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Host.read("Pickup_Request/" + uid));
        assertNull(Host.read("Driver_Available_Motorcycle/" + uid));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherStatusPutsTheDriverBackInThePoolWhereTheNextOrderIsSeen() {
        Object[][] services = {{GPSServiceMotorcycle.class, "Motorcycle"}, {GPSServiceCourier.class, "Courier"},
                {GPSServiceShop.class, "Shopping"}, {GPSServiceDCI.class, "DCI"}, {GPSServiceCSR.class, "CSR"}};
        for (Object[] s : services) {
            FirebaseDatabase.reset();
            String pool = "Driver_Available_" + s[1] + "/" + uid;
            ServiceController<? extends Service> service = online((Class<? extends Service>) s[0], -6.2, 106.816666);
            FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid).setValue(request("order"));
            ShadowLooper.idleMainLooper();
            assertNotNull(shadowOf(app).getNextStartedActivity());
            move(service, -6.25, 106.85);
            // Any status other than order or cancel, here finish, is expected to return the driver
            // to the pool.
            FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid + "/Status").setValue("finish");
            ShadowLooper.idleMainLooper();
            // The passenger node still reads waiting, while the pool holds the driver again.
            assertEquals(s[1] + "", "waiting", Host.read("Pickup_Passanger/" + uid + "/Status"));
            assertEquals("081200000001", Host.read(pool + "/id"));
            move(service, -6.3, 106.9);
            assertEquals(s[1] + "", -6.3, (Double) Host.read(pool + "/l/0"), 0);
            // The next order is written without idling; the following move runs the looper, which
            // delivers it, empties the pool and starts another screen.
            FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid).setValue(request("order"));
            move(service, -6.31, 106.91);
            assertNull(Host.read(pool));
            assertNotNull(s[1] + "", shadowOf(app).getNextStartedActivity());
            service.destroy();
        }
    }

    @Test
    public void stoppingAServiceDisconnectsItsLocationClientAndLetsGoOfTheService() {
        for (Class<?> type : new Class<?>[]{GPSServiceMotorcycle.class, GPSServiceCourier.class, GPSServiceShop.class, GPSServiceDCI.class, GPSServiceCSR.class}) {
            ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) type).create();
            GoogleApiClient client = null;
            // Finds the client whose registered connection callbacks are this service.
            for (GoogleApiClient c : GoogleApiClient.getAllClients()) {
                if (c.isConnectionCallbacksRegistered((GoogleApiClient.ConnectionCallbacks) service.get())) client = c;
            }
            // The client holds the service as a listener until it is disconnected.
            ListenerHolder<Service> held = client.registerListener(service.get());
            service.destroy();
            // After destroy, the listener must be released and the client must be neither
            // connecting nor connected.
            assertFalse(type.getSimpleName(), held.hasListener() || client.isConnecting() || client.isConnected());
        }
    }

    private <T extends Service> ServiceController<T> online(Class<T> type, double lat, double lng) {
        // create followed by startCommand brings a service online; the stop test uses create
        // alone.
        ServiceController<T> service = Robolectric.buildService(type).create().startCommand(0, 1);
        move(service, lat, lng);
        return service;
    }

    private static void move(ServiceController<? extends Service> service, double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        ((LocationListener) service.get()).onLocationChanged(location);
        // Idles the main looper with the clock moved on 1575 ms, so work delayed after the fix
        // runs before the test reads Firebase.
        ShadowLooper.idleMainLooper(1575, TimeUnit.MILLISECONDS);
    }


    private static Map<String, Object> request(String status) {
        // Builds the request in the shape the services read: Status, Message_Cancel and
        // Customer_Data. Customer_Data holds phone, price, price type, notes, polyline and LatLng,
        // and LatLng holds distance, Pickup and Destination with lat, lng and loc.
        Map<String, Object> pickup = new HashMap<>(), destination = new HashMap<>(), latLng = new HashMap<>(), customer = new HashMap<>(), request = new HashMap<>();
        pickup.put("lat", -6.21);
        pickup.put("lng", 106.82);
        pickup.put("loc", "Jl. Jemput");
        destination.put("lat", -6.25);
        destination.put("lng", 106.85);
        destination.put("loc", "Jl. Tujuan");
        latLng.put("distance", "5.2");
        latLng.put("Pickup", pickup);
        latLng.put("Destination", destination);
        customer.put("Phone", "0811");
        customer.put("Price", "20000");
        customer.put("Price_Type", "cash");
        customer.put("Information", "-");
        customer.put("Polyline_LatLng", "abc");
        customer.put("LatLng", latLng);
        request.put("Status", status);
        request.put("Message_Cancel", "Pelanggan membatalkan");
        request.put("Customer_Data", customer);
        return request;
    }
}
