/*
 * Checks the trip-history list, the list reached from a locked session, and the balance screen
 * against the loopback backend that the rule starts fresh for each test. Each test signs in driver
 * ID through Host.session. Trips are posted straight to the order-history endpoint by trip(), and
 * the screen built afterwards is read once the main looper has delivered the backend reply. rows()
 * turns every adapter row into a content/time/icon triple, so History and HistoryPolos can be
 * compared field by field. Stopping the server drives the failure toasts, and the looper clock is
 * used to time the three-second balance retry.
 */
package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Serves as both the session account id and the Id_Driver of every posted trip, so the
     * screens' queries for this driver find them.
     */
    private static final String ID = "081200000001";
    /**
     * A new backend and an empty database tree for each test, so trips posted in one test never
     * show up in another.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Before
    public void setUp() {
        Host.session(RuntimeEnvironment.getApplication(), ID, "driver1@example.com", "fbdriver01");
    }

    /** Saves a finished trip at the backend as the order screens do. */
    private void trip(String type, String price, String distance, String selection) throws Exception {
        // Working_Type is what the icon assertions check later. The two rows also differ in their
        // message lines, and the expected texts depend on that.
        JSONObject json = new JSONObject().put("Price", price).put("distance", distance).put("Price_Type", "cash")
                .put("Destination", "Jl. Sudirman 5").put("Pickup", "Jl. Merdeka 1").put("Id_customer", "0857")
                .put("data_type", "finish").put("message_selection", selection).put("message_typing", "-")
                .put("Id_Driver", ID).put("Type_Of_Order", "motorcycle").put("Working_Type", type);
        // Only the JSON is URL-encoded because it contains characters that would break the form
        // body. Price and distance are sent twice, inside the JSON and as plain fields.
        String body = "json_history=" + URLEncoder.encode(json.toString(), "UTF-8") + "&id_customer=0857&id_driver=" + ID
                + "&distance=" + distance + "&price=" + price + "&api_id=YOUR_API_ID&api_key=YOUR_API_KEY";
        HttpURLConnection c = (HttpURLConnection) new URL(new HTTP().ORDER_HISTORY).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Asserting 200 here makes a failed save fail at the post itself, not later as a missing
        // row.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Each listed row as content, time and icon resource. */
    private static List<String[]> rows(Activity screen) {
        // The adapter is set only when the asynchronous load arrives. If it never comes, idleUntil
        // gives up after 10 s, the loop guard yields an empty list, and the caller fails on size
        // rather than on a null.
        ListView list = screen.findViewById(R.id.lv_history);
        Host.idleUntil(() -> list.getAdapter() != null);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes each call inflate a fresh row, so no recycled view carries
            // text over from another row.
            View row = list.getAdapter().getView(i, null, list);
            // The icon is recorded as its source resource id in text form, so it can be compared
            // with R.drawable constants written the same way.
            rows.add(new String[]{((TextView) row.findViewById(R.id.tv_history_content)).getText().toString(),
                    ((TextView) row.findViewById(R.id.tv_history_time)).getText().toString(),
                    "" + shadowOf(((ImageView) row.findViewById(R.id.iv_history)).getDrawable()).getCreatedFromResId()});
        }
        return rows;
    }

    @Test
    public void listsTripsWithTheirIcons() throws Exception {
        trip("ojek", "15000", "3.5", "-");
        trip("courier", "20000", "4", "Hati-hati");
        List<String[]> rows = rows(Robolectric.buildActivity(History.class).setup().get());
        assertEquals(2, rows.size());
        String place = "Penjemputan : Jl. Merdeka 1\n\nTujuan : Jl. Sudirman 5\n\nBiaya : ";
        // Rows follow posting order: the 15000 trip comes first with only price and status, and
        // the 20000 trip second with its two message lines.
        assertEquals(place + "15000\n\nStatus : finish", rows.get(0)[0]);
        assertEquals(place + "20000\n\nMessage Selection : Hati-hati\n\nMessage Typing : -\n\nStatus : finish", rows.get(1)[0]);
        // The timestamp is set when the trip is saved, so only its yyyy-MM-dd HH:mm:ss shape is
        // checked.
        assertTrue(rows.get(1)[1], rows.get(1)[1].matches("Waktu :\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("" + R.drawable.ojek_160x, rows.get(0)[2]);
        assertEquals("" + R.drawable.courier_160x, rows.get(1)[2]);
        // The loading dialog must be closed once the list is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A locked driver's session (as SignIn stores it) reaches HistoryPolos from Deposit.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("UPDATE `account` SET `security` = ''");
        db.execSQL("UPDATE `activity` SET `java` = 'Deposit'");
        Activity deposit = Robolectric.buildActivity(Deposit.class).setup().get();
        deposit.findViewById(R.id.btn_deposit).performClick();
        // Host.next builds whichever screen Deposit started, and its rows are then read the same
        // way.
        List<String[]> polos = rows(Host.next(deposit));
        assertEquals(2, polos.size());
        // Each row is compared element by element, because List.equals would compare String[] by
        // identity.
        for (int i = 0; i < 2; i++) assertArrayEquals(rows.get(i), polos.get(i));
    }

    @Test
    public void noTripsIsTold() throws Exception {
        Activity history = Robolectric.buildActivity(History.class).setup().get();
        // With no trips posted, the load ends in a toast and the list never gets an adapter.
        assertTrue(Host.idleUntil(() -> "Gagal memuat history / History tidak ada".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(((ListView) history.findViewById(R.id.lv_history)).getAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLoadIsTold() throws Exception {
        // With the server down, every request fails to connect.
        backend.server.stop();
        for (Class<? extends Activity> screen : List.of(History.class, HistoryPolos.class)) {
            // Clearing the toasts keeps the first screen's toast from satisfying the wait for the
            // second screen.
            ShadowToast.reset();
            Robolectric.buildActivity(screen).setup();
            assertTrue(screen.getSimpleName(), Host.idleUntil(() -> "Gagal terhubung keserver !".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void balanceShowsTotalAndDistance() throws Exception {
        trip("ojek", "15000", "3.5", "-");
        trip("shop", "20000", "4", "-");
        Activity balance = Robolectric.buildActivity(Balance.class).setup().get();
        View ui = balance.findViewById(R.id.ui);
        assertTrue(Host.idleUntil(() -> ui.getVisibility() == View.VISIBLE));
        // Totals add up the two trips: 15000 + 20000 = 35000 and 3.5 + 4 = 7.5.
        assertEquals(List.of("Rp 35000", "7.5 KM"), Host.texts(ui));
    }

    @Test
    public void failedBalanceIsAskedAgainAfterThreeSecondsWhileShown() throws Exception {
        // Points the session at an account id the backend holds no data for, so the balance
        // request takes its failure path.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE `account` SET `id` = '089900000000'");
        ActivityController<Balance> balance = Robolectric.buildActivity(Balance.class).setup();
        assertTrue(Host.idleUntil(() -> backend.server.calls("driver_balance") == 1));
        // About a second of real time passes while the looper clock stays put. The retry is
        // scheduled on looper time, so the call count must stay at 1.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, backend.server.calls("driver_balance"));
        // Moving the clock 3 s fires the scheduled retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Host.idleUntil(() -> backend.server.calls("driver_balance") == 2));
        // After stop, another 3 s brings no further call, which shows the retry ends when the
        // screen is no longer shown.
        balance.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, backend.server.calls("driver_balance"));
        // Restart asks for the balance again at once.
        balance.restart();
        assertTrue(Host.idleUntil(() -> backend.server.calls("driver_balance") == 3));
    }
}
