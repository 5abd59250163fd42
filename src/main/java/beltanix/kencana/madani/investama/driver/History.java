/*
 * Shows the driver's order history. onCreate checks the SDK version and Google Play services, then
 * reads an id from the local account or activity table and posts it with Volley to the history
 * endpoint. The reply's "json" array and its index-matched "time" array become three parallel
 * arrays (message, time, icon) for a History_List adapter. The side drawer leads to the main
 * screen, the profile, this screen again, or sign-out. On sign-out, logout stops the GPS services,
 * removes the user's Firebase nodes and empties four local tables.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onCreate, the drawer handlers and the Volley callbacks do work here; the click and Firebase
 * callbacks required by the two interfaces have empty or no-effect bodies.
 */
public class History extends AppCompatActivity implements View.OnClickListener, ValueEventListener {

    Toolbar toolbar;
    ActionBarDrawerToggle MToggle;
    DrawerLayout MDrawerLayout;

    ListView NavList;
    NavigationMenus_List NavListView;

    /**
     * Order matters: the index of each title is the position value that onItemClick switches on,
     * so reordering this array changes which screen each row opens.
     */
    String[] NavListTitles = {
            "Menu utama",
            "Profile",
            "History",
            "Sign Out"
    };
    /**
     * Icon i is drawn beside title i, so this array must stay the same length and order as
     * NavListTitles.
     */
    Integer[] NavListViewIcon = {
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_account_circle_black_24dp,
            R.drawable.ic_access_time_black_24dp,
            R.drawable.ic_flight_takeoff_black_24dp
    };

    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    ProgressDialog progressDialog;
    AlertDialog.Builder alertDialog;
    Intent intent;
    /**
     * Filled in onCreate from column 0 of the first account row, or else column 1 of the first
     * activity row, and read later by getParams when the request body is built.
     */
    private String id;
    private Cursor cursor_account, cursor_activity;
    private ListView lv_history;
    private TextView tv_history_status, tv_history_content;
    private DatabaseHelper databaseHelper;

    GoogleApiClient gApiClient;
    LocationRequest dLocationRequest;
    LocationManager dLocationManager;
    Location dLocation;
    Bitmap bitmap;
    String gMapAddPolyLine;
    GoogleApi gApi;

    GoogleMap gMap;
    Marker markerDriver;
    Marker markerPickup;
    Marker markerDestination;
    private ImageView img_mylocation, iv_driver_photo;
    private TextView tv_driver_id;

    private int GOOGLE_API_CLIENT_ID = 0;
    private boolean MY_LOCATION = false;

    private String DRIVER_UID = null;
    private boolean DRIVER_ORDER = false;
    private boolean DRIVER_FOUND = false;
    private int DRIVER_COUNT = 0;

    private String DRIVER_ID;
    private String DRIVER_FCM;
    private String DRIVER_NAME;
    private String DRIVER_PHOTO;
    private String PLATE_NUMBER;

    private Button btn_cost;
    private TextView tv_cost_profile;

    private LinearLayout ll_header, ll_driver_profile, ll_payment;

    private String PICKUP_LAT, PICKUP_LNG, DESTINATION_LAT, DESTINATION_LNG;
    private String PRICE_ORDER, PRICE_ORDER_TYPE;

    private EditText ed_pickup, ed_destination, ed_information;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        MultiDex.install(this);
        // Uses the slide animations for the transition into this screen.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        //ToolBar
        toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the support action bar is what makes getSupportActionBar
        // return it on the next line.
        setSupportActionBar(toolbar);

        //ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Navigation Menu
        NavList = findViewById(R.id.navigationmenus_listview);
        NavListView = new NavigationMenus_List(this, NavListTitles, NavListViewIcon);
        NavList.setAdapter(NavListView);
        NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position follows NavListTitles. For example, position 3 (the fourth row)
                // runs logout before opening SignIn, so local tables are cleared before the
                // sign-in screen reads them.
                switch (position) {
                    case 0:
                        startActivity(new Intent(History.this, MainActivity.class));
                        finish();
                        break;
                    case 1:
                        startActivity(new Intent(History.this, Profile.class));
                        finish();
                        break;
                    case 2:
                        // Starts a fresh copy of this screen and finishes the current one, which
                        // repeats the checks and the history request.
                        startActivity(new Intent(History.this, History.class));
                        finish();
                        break;
                    case 3:
                        // logout uses databaseHelper, which onCreate assigns only when the SDK and
                        // Play services checks both pass.
                        logout();
                        startActivity(new Intent(History.this, SignIn.class));
                        finish();
                        break;
                }
            }
        });

        //Navigation Menu Button
        MDrawerLayout = findViewById(R.id.navigationmenus);
        // Ties the drawer to the action bar's home button; the two string resources are the
        // accessibility descriptions for opening and closing.
        MToggle = new ActionBarDrawerToggle(this, MDrawerLayout, R.string.app_open, R.string.app_close);
        MDrawerLayout.addDrawerListener(MToggle);
        // Brings the drawer indicator into line with the drawer's current open or closed state
        // after registration.
        MToggle.syncState();

        intent = getIntent();
        //AlertDialog
        alertDialog = new AlertDialog.Builder(History.this);
        alertDialog.setCancelable(false);
        //progressdialog
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(true);

        //Check SDK Valid
        if (!SDKVersion.getStatus()) {
            // A failed SDK check leaves the screen at once, before any database or network work.
            startActivity(new Intent(this, SDKError.class));
            finish();
        }
        //Check GoogleService Valid
        else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            // SERVICE_VERSION_UPDATE_REQUIRED is handled apart from the other failures: it sends
            // the "update" extra, while every other failure sends "download".
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                intent = new Intent(this, PlayServiceError.class);
                intent.putExtra("playservice_status", "update");
                startActivity(intent);
                finish();
            } else {
                intent = new Intent(this, PlayServiceError.class);
                intent.putExtra("playservice_status", "download");
                startActivity(intent);
                finish();
            }
        } else {
            // Kept in a field because logout needs it again to clear the tables.
            databaseHelper = new DatabaseHelper(History.this);
            //Sqlite
            cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
            // Moving to row 0 lets getString(0) read the first account row; on an empty table the
            // move fails, which is why the id line checks getCount first.
            cursor_account.moveToPosition(0);
            //Sqlite
            cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
            // cursor_activity is positioned separately, by moveToFirst in the id fallback below.
            cursor_account.moveToPosition(0);

            //Cursor Account
            id = cursor_account.getCount() > 0 ? cursor_account.getString(0) : null;
            // Without an account row the id stored beside the screen in `activity` is sent, as
            // Deposit reads it.
            if (id == null && cursor_activity.moveToFirst()) id = cursor_activity.getString(1);

            // The history load runs when either table holds exactly one row.
            if (cursor_account.getCount() == 1 || cursor_activity.getCount() == 1) {
                // The dialog stays up until one of historyData's handlers dismisses it.
                progressDialog.setMessage("Memuat data history");
                progressDialog.show();

                //init
                tv_history_content = findViewById(R.id.tv_history_content);
                // Must run after id is assigned above, because the request's parameters read that
                // field.
                historyData();

            } else {
                // Reached, for example, when both tables are empty, as they are right after
                // logout, or when account has two rows and activity has none.
                startActivity(new Intent(History.this, SignIn.class));
            }
            // Closing is possible here because id has already been copied into a String; the
            // request does not touch either cursor.
            cursor_account.close();
            cursor_activity.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap to open or close the drawer; other items fall
        // through to the default handling.
        if (MToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * Builds a form-encoded POST to the history endpoint and hands it to a new Volley queue. The
     * reply is nested: the root's "data" holds "code" and "result", and "result" holds the "json"
     * and "time" arrays.
     */
    private void historyData(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().DATA_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonRoot = new JSONObject(response);
                    // "data" is read with getString and parsed again, so it is accepted either as
                    // an embedded JSON object or as a JSON text inside a string.
                    JSONObject jsonData = new JSONObject(jsonRoot.getString("data"));

                    // Only code 200 builds the list. Any other code, for example 404, dismisses
                    // the dialog and shows the failure toast instead.
                    if (jsonData.getInt("code") == 200) {
                        JSONObject jsonResult = new JSONObject(jsonData.getString("result"));
                        // "json" holds one object per trip, and "time" holds the matching
                        // timestamp at the same index.
                        JSONArray jsonArray = jsonResult.getJSONArray("json");
                        JSONArray timeArray = jsonResult.getJSONArray("time");
                        // The row count comes from "json" alone. "time" must have at least as many
                        // entries, or getString(a) throws, and the JSONException handler below
                        // then dismisses the progress dialog and tells the user.
                        int lengthArray = jsonArray.length();
                        // All three arrays are sized from "json". An empty array therefore
                        // produces an empty list, and the dialog is still dismissed.
                        String[] MESSAGE = new String[lengthArray];
                        String[] TIME = new String[lengthArray];
                        // A slot stays null when Working_Type matches none of the five cases
                        // below, so History_List can receive null icon entries.
                        Integer [] WORKING_TYPE = new Integer[lengthArray];

                        for(int a = 0; a<lengthArray; a++){
                            // True only when both message fields are exactly "-". For example,
                            // selection "-" with typing "hello" gives false and the longer text.
                            boolean separateMessage = jsonArray.getJSONObject(a).getString("message_selection").equals("-") &&
                                    jsonArray.getJSONObject(a).getString("message_typing").equals("-");

                            if(separateMessage){
                                // The short form has four labelled lines: pickup, destination,
                                // price and status, each separated by a blank line.
                                MESSAGE[a] = "Penjemputan : "+jsonArray.getJSONObject(a).getString("Pickup")+
                                        "\n\nTujuan : "+jsonArray.getJSONObject(a).getString("Destination")+
                                        "\n\nBiaya : "+jsonArray.getJSONObject(a).getString("Price")+
                                        "\n\nStatus : "+jsonArray.getJSONObject(a).getString("data_type");

                                TIME[a] = "Waktu :"+timeArray.getString(a);

                            }else {
                                // The long form adds the selection and typed messages between
                                // price and status.
                                MESSAGE[a] = "Penjemputan : " + jsonArray.getJSONObject(a).getString("Pickup") +
                                        "\n\nTujuan : " + jsonArray.getJSONObject(a).getString("Destination") +
                                        "\n\nBiaya : " + jsonArray.getJSONObject(a).getString("Price") +
                                        "\n\nMessage Selection : " + jsonArray.getJSONObject(a).getString("message_selection") +
                                        "\n\nMessage Typing : " + jsonArray.getJSONObject(a).getString("message_typing") +
                                        "\n\nStatus : " + jsonArray.getJSONObject(a).getString("data_type");

                                TIME[a] = "Waktu :"+timeArray.getString(a);
                            }


                            // The match is exact and case-sensitive, so "Ojek" or "food" gets no
                            // icon.
                            switch (jsonArray.getJSONObject(a).getString("Working_Type")){
                                case "ojek":
                                    WORKING_TYPE[a] = R.drawable.ojek_160x;
                                    break;

                                case "courier":
                                    WORKING_TYPE[a] = R.drawable.courier_160x;
                                    break;

                                case "shop":
                                    WORKING_TYPE[a] = R.drawable.shop_160x;
                                    break;

                                case "dci":
                                    WORKING_TYPE[a] = R.drawable.doctor_160x;
                                    break;

                                case "csr":
                                    WORKING_TYPE[a] = R.drawable.firefighter_106x;
                                    break;

                            }

                        }

                        // The three arrays reach the adapter index-aligned: row a shows
                        // MESSAGE[a], TIME[a] and WORKING_TYPE[a].
                        History_List historyList = new History_List(History.this, MESSAGE, TIME, WORKING_TYPE);
                        // The list view is looked up only on a successful reply; onCreate finds
                        // only the content text view.
                        lv_history = findViewById(R.id.lv_history);
                        lv_history.setAdapter(historyList);
                        progressDialog.dismiss();

                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Gagal memuat history / History tidak ada", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A parse failure is logged, the progress dialog is dismissed and the user told.
                    e.printStackTrace();
                    Log.d("Vollley_History", "" + e);
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Gagal memuat history / History tidak ada", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is logged, the progress dialog dismissed and the user told.
                Log.d("Vollley_History", "" + error);
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("type", "driver");
                // Index 0 of API's array is sent as the API id and index 1 as the key.
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };

        // Each call creates a new queue. The request runs in the background, and Volley delivers
        // the listeners on the main thread, where the dialog and list can be touched.
        Volley.newRequestQueue(History.this).add(stringRequest);
    }

    /**
     * Tears down the driver session in three steps: the five GPS services are stopped, then the
     * user's Firebase nodes are removed, then the local tables are emptied. The Firebase removals
     * are not awaited, so this returns before the server confirms them.
     */
    public void logout(){
        // The signed-in Firebase user's uid is the child key removed under each of the seven nodes
        // below.
        String USER_ID = FirebaseAuth.getInstance().getUid();
        //STOP SERVICE GPS
        stopService(new Intent(History.this, GPSServiceMotorcycle.class));
        stopService(new Intent(History.this, GPSServiceCourier.class));
        stopService(new Intent(History.this, GPSServiceCSR.class));
        stopService(new Intent(History.this, GPSServiceDCI.class));
        stopService(new Intent(History.this,GPSServiceShop.class));
        //DELETE DATA
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(USER_ID).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(USER_ID).removeValue();
        //DELETE SQLITE DATABASE
        databaseHelper.getWritableDatabase().delete("account",null,null);
        databaseHelper.getWritableDatabase().delete("activity",null,null);
        databaseHelper.getWritableDatabase().delete("activity_driver",null,null);
        databaseHelper.getWritableDatabase().delete("driver_working",null,null);
    }
}
