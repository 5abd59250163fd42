/*
 * Runs each of the five order-receive screens through an order built from the same intent extras.
 * It checks the shown texts and map, then moves through deal, a confirm dialog, pickup and finish,
 * and finally checks the saved trips and the screen opened next. Other tests cover rejecting an
 * order and the retry after a failed save. open builds the screen, carry runs the accepted path
 * and returns the next intent, swipe drags a slide button with touch events, answer presses a
 * dialog button, and click returns the activity a button started. The uid field is set by each
 * test from Host.session before carry reads the Firebase paths under it.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

@RunWith(RobolectricTestRunner.class)
public class OrderReceiveTest {
    /**
     * Each row holds the screen, the GPS service it stops on rejection, and the Working_Type its
     * saved trip must carry. Row order matters, because saved trips are compared by index.
     */
    private static final Object[][] SCREENS = {
            {OrderReceiveMotorcycle.class, GPSServiceMotorcycle.class, "ojek"},
            {OrderReceiveCourier.class, GPSServiceCourier.class, "courier"},
            {OrderReceiveShop.class, GPSServiceShop.class, "shop"},
            {OrderReceiveDCI.class, GPSServiceDCI.class, "dci"},
            {OrderReceiveCSR.class, GPSServiceCSR.class, "csr"}};
    private static final String DRIVER = "081200000001";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host.Backend backend = new Host.Backend();
    private String uid;

    @Test
    public void eachScreenCarriesTheOrderAndSavesTheTripWithItsWorkType() throws Exception {
        uid = Host.session(app, DRIVER, "driver1@example.com", "fbdriver01");
        for (int i = 0; i < SCREENS.length; i++) {
            // Even rows pay by epay and odd rows in cash, so both payment labels are checked.
            AppCompatActivity screen = open((Class) SCREENS[i][0], DRIVER, i % 2 == 0 ? "epay" : "cash");
            // The navigate button opens navigation to the pickup coordinates from the extras.
            assertEquals("google.navigation:q=-6.21,106.82", click(screen, R.id.open_navigate).getData().toString());
            assertEquals(MainActivity.class.getName(), carry(screen).getComponent().getClassName());
        }
        URLConnection c = new URL(new HTTP().DATA_HISTORY).openConnection();
        c.setDoOutput(true);
        String[] api = new API().KKMITO_API;
        // The history query uses the API credentials from API and the driver's id.
        c.getOutputStream().write(("api_id=" + api[0] + "&api_key=" + api[1] + "&type=driver&id=" + DRIVER).getBytes());
        JSONArray trips = new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONObject("data").getJSONObject("result").getJSONArray("json");
        // One trip per screen, saved in the same order the screens ran.
        assertEquals(SCREENS.length, trips.length());
        for (int i = 0; i < SCREENS.length; i++) assertEquals(SCREENS[i][2], trips.getJSONObject(i).getString("Working_Type"));
    }

    @Test
    public void aTripThatLocksTheAccountLeadsToDeposit() throws Exception {
        // For this account the finished trip leads to Deposit instead of MainActivity.
        uid = Host.session(app, "081200000003", "driver3@example.com", "fbdriver03");
        assertEquals(Deposit.class.getName(), carry(open(OrderReceiveMotorcycle.class, "081200000003", "cash")).getComponent().getClassName());
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "activity"));
        // The activity table is rewritten to a single Deposit row.
        assertEquals("Deposit", DatabaseUtils.stringForQuery(db, "SELECT `java` FROM `activity`", null));
    }

    @Test
    public void rejectingFromTheDealDialogOrTheRejectButtonDropsTheOrder() throws Exception {
        uid = Host.session(app, DRIVER, "driver1@example.com", "fbdriver01");
        for (Object[] s : SCREENS) {
            for (int route = 0; route < 2; route++) {
                // The statuses are seeded on every pass, so the null reads below prove that
                // rejection deleted them.
                FirebaseDatabase.getInstance().getReference("Pickup_Request/" + uid + "/Status").setValue("order");
                FirebaseDatabase.getInstance().getReference("Pickup_Passanger/" + uid + "/Status").setValue("waiting");
                AppCompatActivity screen = open((Class) s[0], DRIVER, "cash");
                // Route 0 declines from the dialog shown after the deal swipe, and route 1
                // declines after the reject button. Both must have the same result.
                if (route == 0) swipe(screen, R.id.swipe_btn_deal);
                else click(screen, R.id.btn_reject);
                answer(AlertDialog.BUTTON_NEGATIVE);
                assertNull(Host.read("Pickup_Request/" + uid));
                assertNull(Host.read("Pickup_Passanger/" + uid));
                // The stopped service must be the one that belongs to this screen.
                assertEquals(((Class) s[1]).getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
                assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                assertTrue(screen.isFinishing());
            }
        }
    }

    @Test
    public void aRefusedTripIsSentAgainOnlyAfterThreeSeconds() throws Exception {
        uid = Host.session(app, DRIVER, "driver1@example.com", "fbdriver01");
        // The phone_driver differs from the signed-in account, so saving the finished trip fails.
        AppCompatActivity screen = open(OrderReceiveMotorcycle.class, "081299999999", "cash");
        swipe(screen, R.id.swipe_btn_deal);
        answer(AlertDialog.BUTTON_POSITIVE);
        swipe(screen, R.id.swipe_btn_pickup);
        swipe(screen, R.id.swipe_btn_finish);
        assertTrue(Host.idleUntil(() -> "Gagal terhubung keserver untuk menyimpan history !".equals(ShadowToast.getTextOfLatestToast())));
        // Real time passes without the looper clock moving, so no retry may run yet.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, backend.server.calls("order_history"));
        // Moving the clock 3 s releases exactly one more save call.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Host.idleUntil(() -> backend.server.calls("order_history") == 2));
    }

    private AppCompatActivity open(Class<? extends AppCompatActivity> type, String driver, String priceType) {
        Intent intent = new Intent(app, type);
        String[] extras = {"phone", "081311112222", "phone_driver", driver, "price", "20000", "price_type", priceType,
                "information", "Bawa helm", "pickup_lat", "-6.21", "pickup_lng", "106.82", "driver_lat", "-6.3",
                "driver_lng", "106.9", "pickup", "Jl. Jemput", "destination_lat", "-6.25", "destination_lng", "106.85",
                "destination", "Jl. Tujuan", "distance", "5.2", "polyline_latng", "_p~iF~ps|U_ulLnnqC_mqNvxq`@", "order", "progress"};
        // The extras are key/value pairs, so i steps by two.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks the order shown, then deal (Terima), pickup, finish; returns the screen opened next. */
    private Intent carry(AppCompatActivity screen) {
        // epay shows as "Smart Pay" and anything else as "Tunai", so a cash order must show "Rp
        // 20000\n(Tunai)".
        String pay = screen.getIntent().getStringExtra("price_type").equals("epay") ? "Smart Pay" : "Tunai";
        List<String> texts = Host.texts(screen.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("081311112222", "Rp 20000\n(" + pay + ")", "Bawa helm", "Jl. Jemput", "Jl. Tujuan", "Geser untuk menerima")));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map callback is posted to the main looper, so map[0] is set only after idling.
        ShadowLooper.idleMainLooper();
        // Marker 0 is the pickup, marker 1 is the destination, and the camera centres on the
        // pickup.
        assertEquals(new LatLng(-6.21, 106.82), map[0].getMarkers().get(0).getPosition());
        assertEquals(new LatLng(-6.25, 106.85), map[0].getMarkers().get(1).getPosition());
        assertEquals(new LatLng(-6.21, 106.82), map[0].getCameraTarget());
        // The route is drawn from the polyline_latng extra, and the test expects three points for
        // it.
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());

        swipe(screen, R.id.swipe_btn_deal);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Accepting sets the passenger status to "receive" and switches the slide label to the
        // pickup step.
        assertEquals("receive", Host.read("Pickup_Passanger/" + uid + "/Status"));
        assertTrue(Host.texts(screen.findViewById(android.R.id.content)).contains("Geser untuk menjemput"));
        swipe(screen, R.id.swipe_btn_pickup);
        assertTrue(Host.texts(screen.findViewById(android.R.id.content)).contains("Geser untuk selesai"));
        swipe(screen, R.id.swipe_btn_finish);
        // Finishing saves over the network, so the next screen appears only after the reply
        // arrives.
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("finish", Host.read("Pickup_Request/" + uid + "/Status"));
        return shadowOf(app).getNextStartedActivity();
    }

    private static void answer(int button) {
        // Asserting that the dialog is showing gives a clear failure when no dialog appeared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private Intent click(AppCompatActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void swipe(AppCompatActivity screen, int id) {
        View button = screen.findViewById(id);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : button.getWidth(), 10, 0));
        // Idling runs whatever the slide posted before the caller checks its result.
        ShadowLooper.idleMainLooper();
    }

}
