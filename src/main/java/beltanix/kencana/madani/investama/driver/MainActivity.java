/*
 * Main screen for a signed-in driver: it shows a map, and an on/off switch starts one location
 * service chosen by the working type stored in local SQLite. onCreate checks the platform SDK,
 * then Play services, then the local session tables, and sends the user to an error or sign-in
 * screen if any check fails. When the map is ready, a Google API client is built; once it
 * connects, location updates arrive every second. Before starting any GPS service, the code calls
 * stopServicesFB, so at most one service runs at a time. onStart reads the activity_driver table
 * again to restore the online state after returning from another screen.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

/**
 * The activity itself is the callback object for the map, the API client connection, fused
 * location updates, clicks and Firebase value events, so each callback below receives `this` as
 * its listener.
 */
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, View.OnClickListener, ValueEventListener {

    DrawerLayout MDrawerLayout;
    ActionBarDrawerToggle MToggle;
    ListView NavList;
    NavigationMenus_List NavListView;
    Toolbar toolbar;
    /**
     * Parallel to NavListViewIcon: index i of both arrays fills drawer row i, and those indices
     * are the positions handled in the item click switch in onCreate.
     */
    String[] NavListTitles = {"Menu utama", "Profile", "History", "Balance", "Sign Out"};
    Integer[] NavListViewIcon = {
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_account_circle_black_24dp,
            R.drawable.ic_access_time_black_24dp,
            R.drawable.ic_account_balance_wallet_black_24dp,
            R.drawable.ic_flight_takeoff_black_24dp};
    Intent intent;
    ProgressDialog progressDialog;
    AlertDialog.Builder alertDialog;
    GoogleMap gMap;
    Marker markerPickup, markerDestination;
    Location dLocation;
    GoogleApiClient gApiClient;
    GoogleApi gApi;
    LocationManager dLocationManager;
    LocationRequest dLocationRequest;
    private Button btn_cost;
    private ImageView img_mylocation;
    private TextView tv_destination_latlng, tv_pickup_latlng;
    private EditText ed_pickup, ed_destination;
    private Switch driver_activation;
    private TextView tv_working_type;
    private boolean MY_LOCATION = false;
    /**
     * Passed to enableAutoManage as the client id; only one auto-managed client per id may be
     * attached to this activity.
     */
    private int GOOGLE_API_CLIENT_ID = 0;
    private DatabaseHelper databaseHelper;
    /**
     * Opened in onCreate; onStart closes and reopens the activity_driver and driver_working
     * cursors, and onDestroy closes all four, but only if the database helper was created.
     */
    private Cursor cursor_account, cursor_activity, cursor_driver_status, driver_working;
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    private String PICKUP_LAT, PICKUP_LNG;
    private NetworkChangeReceiver networkChangeReceiver;
    private String DESTINATION_LAT, DESTINATION_LNG;

    private SupportMapFragment map;
    private View mapView;

    private String DRIVER_UID = null;
    private LinearLayout ll_payment;
    private int DRIVER_COUNT = 0;
    private boolean DRIVER_ORDER = false, DRIVER_FOUND = false;

    /**
     * Registered in onCreate for the notification action but does nothing; unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_motorcycle);

        MultiDex.install(MainActivity.this);
        // Paired with the unregister call in onDestroy, so the receiver lives for the whole
        // activity lifetime rather than only while visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("beltanix.kencana.madani.investama.driver.TARGET_NOTIFICATION"));
        // Only created here; it is registered in onResume and unregistered in onPause.
        networkChangeReceiver = new NetworkChangeReceiver();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavList = findViewById(R.id.navigationmenus_listview);
        NavListView = new NavigationMenus_List(MainActivity.this, NavListTitles, NavListViewIcon);
        NavList.setAdapter(NavListView);
        NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Balance (position 3) is the only entry that does not finish this activity, so
                // Back returns here; position 0 opens a fresh MainActivity and finishes this one,
                // which reloads all state.
                switch (position) {
                    case 0:
                        startActivity(new Intent(MainActivity.this, MainActivity.class));
                        finish();
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, Profile.class));
                        finish();
                        break;
                    case 2:
                        startActivity(new Intent(MainActivity.this, History.class));
                        finish();
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this, Balance.class));
                        break;
                    case 4:
                        // logout clears the local session tables before SignIn starts, so a later
                        // onCreate finds no account rows and redirects again.
                        logout();
                        startActivity(new Intent(MainActivity.this, SignIn.class));
                        finish();
                        break;
                }
            }
        });
        MDrawerLayout = findViewById(R.id.navigationmenus);
        MToggle = new ActionBarDrawerToggle(this, MDrawerLayout, R.string.app_open, R.string.app_close);
        MDrawerLayout.addDrawerListener(MToggle);

        // Syncs the hamburger icon with the drawer's current open or closed state after the
        // listener is attached.
        MToggle.syncState();
        intent = getIntent();
        alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setCancelable(false);
        progressDialog = new ProgressDialog(MainActivity.this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        // In the platform Dialog, setting this to true also makes the dialog cancelable again, so
        // the earlier setCancelable(false) no longer holds and a touch outside closes the loader.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage("Memuat Map");
        // Dismissed in onMapReady after the map is styled and the API client is started;
        // onDataChange may also dismiss it.
        progressDialog.show();

        // The checks run in order: SDK level first, then Play services, then the local session.
        // Each failure starts another screen and finishes this one, which leaves databaseHelper
        // null.
        if (!SDKVersion.getStatus()) {
            startActivity(new Intent(MainActivity.this, SDKError.class));
            finish();
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) != ConnectionResult.SUCCESS) {
            // Any other failure than SERVICE_VERSION_UPDATE_REQUIRED is sent to the download
            // screen.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                intent = new Intent(MainActivity.this, PlayServiceError.class);
                intent.putExtra("playservice_status", "update");
                startActivity(intent);
                finish();
            } else {
                intent = new Intent(MainActivity.this, PlayServiceError.class);
                intent.putExtra("playservice_status", "download");
                startActivity(intent);
                finish();
            }
        } else {
            databaseHelper = new DatabaseHelper(MainActivity.this);
            cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
            // moveToPosition(0) on an empty cursor simply returns false; every getString below is
            // guarded by a getCount() == 1 check.
            cursor_account.moveToPosition(0);
            cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
            cursor_activity.moveToPosition(0);
            cursor_driver_status = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`", null);
            cursor_driver_status.moveToPosition(0);
            driver_working = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `driver_working`", null);
            driver_working.moveToPosition(0);
            // Exactly one row in either table is enough to continue. For example, account = 1 and
            // activity = 0 shows the map, while 0 and 0, or 2 and 2, go to SignIn.
            if (cursor_account.getCount() == 1 || cursor_activity.getCount() == 1) {
                map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapView = map.getView();
                // onMapReady is called back asynchronously on this activity; the API client and
                // location updates start only from there.
                map.getMapAsync(this);
                dLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                driver_activation = findViewById(R.id.driver_activation);
                // The listener fires only when the checked state actually changes, including
                // changes made by setChecked in onStart.
                driver_activation.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    // driver_working is queried in onCreate and onStart; rows
                                    // inserted while the screen shows are not seen.
                                    if (driver_working.getCount() == 1) {
                                        // Column 0 of the single driver_working row holds the
                                        // type. A value outside the five cases starts no service,
                                        // and the switch stays on.
                                        String driver_status = driver_working.getString(0).toString();
                                        switch (driver_status) {
                                            case "ojek":
                                                stopServicesFB();
                                                startService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
                                                break;
                                            case "dci":
                                                stopServicesFB();
                                                startService(new Intent(MainActivity.this, GPSServiceDCI.class));
                                                break;
                                            case "csr":
                                                stopServicesFB();
                                                startService(new Intent(MainActivity.this, GPSServiceCSR.class));
                                                break;
                                            case "shop":
                                                stopServicesFB();
                                                startService(new Intent(MainActivity.this, GPSServiceShop.class));
                                                break;
                                            case "courier":
                                                stopServicesFB();
                                                startService(new Intent(MainActivity.this, GPSServiceCourier.class));
                                                break;
                                        }
                                    } else {
                                        // With no row, or with more than one, the table is reset
                                        // to a single "ojek" row so later reads see exactly one
                                        // row, and the motorcycle service starts.
                                        databaseHelper.getWritableDatabase().delete("driver_working", null, null);
                                        databaseHelper.getWritableDatabase().execSQL("INSERT INTO `driver_working` (`type`) VALUES (?)", new String[]{"ojek"});
                                        stopServicesFB();
                                        startService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
                                    }
                                } else {
                                    // Removing the activity_driver row marks the driver offline;
                                    // the next onStart then also clears driver_working.
                                    databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
                                    stopServicesFB();
                                    stopService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
                                }
                            }
                        }
                );
                tv_working_type = findViewById(R.id.tv_working_type);
                // The label is set only here, so a default "ojek" row inserted later by the switch
                // or by onStart shows only after the next onCreate.
                if (driver_working.getCount() == 1) {
                    String driver_status = driver_working.getString(0).toString();
                    switch (driver_status) {
                        case "ojek":
                            tv_working_type.setText("Status : ojek");
                            break;
                        case "dci":
                            tv_working_type.setText("Status : Dokter Call Indonesia");
                            break;
                        case "csr":
                            tv_working_type.setText("Status : Corporate Social Responsibility");
                            break;
                        case "shop":
                            tv_working_type.setText("Status : Belanja");
                            break;
                        case "courier":
                            tv_working_type.setText("Status : Kurir");
                            break;
                    }
                } else {
                    // Shown when driver_working has zero rows or more than one.
                    tv_working_type.setText("-");
                }

            } else {
                startActivity(new Intent(MainActivity.this, SignIn.class));
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        OrderReceiveMotorcycle orderReceiveMotorcycle = new OrderReceiveMotorcycle();
        orderReceiveMotorcycle.finish();
        // Queried again so that a screen coming back from another one sees the current state.
        cursor_driver_status.close();
        driver_working.close();
        cursor_driver_status = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`", null);
        cursor_driver_status.moveToPosition(0);
        driver_working = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `driver_working`", null);
        driver_working.moveToPosition(0);
        // One activity_driver row means the driver was online: the matching service is restarted
        // and the switch is turned on.
        if (cursor_driver_status.getCount() == 1) {
            if (driver_working.getCount() == 1) {
                String driver_status = driver_working.getString(0).toString();
                switch (driver_status) {
                    case "ojek":
                        stopServicesFB();
                        startService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
                        break;
                    case "dci":
                        stopServicesFB();
                        startService(new Intent(MainActivity.this, GPSServiceDCI.class));
                        break;
                    case "csr":
                        stopServicesFB();
                        startService(new Intent(MainActivity.this, GPSServiceCSR.class));
                        break;
                    case "shop":
                        stopServicesFB();
                        startService(new Intent(MainActivity.this, GPSServiceShop.class));
                        break;
                    case "courier":
                        stopServicesFB();
                        startService(new Intent(MainActivity.this, GPSServiceCourier.class));
                        break;
                }
            } else {
                // Like the switch handler, this clears driver_working before inserting the "ojek"
                // default, so the online marker stays.
                databaseHelper.getWritableDatabase().delete("driver_working", null, null);
                databaseHelper.getWritableDatabase().execSQL("INSERT INTO `driver_working` (`type`) VALUES (?)", new String[]{"ojek"});
                stopServicesFB();
                startService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
            }
            // If the switch was off, this fires the listener, which stops every service and starts
            // the one for the stored type again.
            driver_activation.setChecked(true);
        } else {
            // Offline path: both tables are cleared so that a later switch-on starts from the
            // "ojek" default.
            databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
            databaseHelper.getWritableDatabase().delete("driver_working", null, null);
            stopServicesFB();
            // If the switch was on, this fires the listener's off branch, which deletes
            // activity_driver again and stops the services.
            driver_activation.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered only while the activity is in the foreground; onPause performs the matching
        // unregister, so each resume/pause pair stays balanced.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // databaseHelper is null when onCreate redirected to an error screen; in that case no
        // cursor was opened and none may be closed.
        if (databaseHelper != null) {
            cursor_account.close();
            cursor_activity.close();
            cursor_driver_status.close();
            driver_working.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the home/up button to open or close the drawer before any
        // other menu handling.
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
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Reads Pickup_Request/<DRIVER_UID>/Status from the snapshot. Nothing happens unless the
        // snapshot's own key is "Status".
        DataSnapshot child_data = dataSnapshot.child("Pickup_Request").child(DRIVER_UID);
        if (dataSnapshot.getKey().equals("Status")) {
            // "Waiting" dismisses the loader, "accept" and "reject" replace its message, and
            // "order" takes no action. Each status is compared separately, so at most one matches.
            if (child_data.child("Status").getValue().equals("Waiting")) {
                progressDialog.dismiss();
            }
            if (child_data.child("Status").getValue().equals("accept")) {
                progressDialog.setMessage("Di terima");
            }
            if (child_data.child("Status").getValue().equals("reject")) {
                progressDialog.setMessage("Di reject");
            }
            if (child_data.child("Status").getValue().equals("order")) {
            }
        }

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for updates every 1000 ms, with a fastest rate of 1000 ms, at high accuracy; each
        // fix arrives in onLocationChanged.
        dLocationRequest = new LocationRequest()
                .setInterval(1000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Without either location permission, no updates are requested and dLocation keeps its
        // last value.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix. When both pickup strings are set, the label shows them joined by a
        // comma; for example, "1.5" and "2.5" show "1.5,2.5".
        dLocation = location;
        if (PICKUP_LAT != null && PICKUP_LNG != null) {
            tv_pickup_latlng.setText(PICKUP_LAT + "," + PICKUP_LNG);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        // setMyLocationEnabled needs a location permission. If both are missing, the method
        // returns here, so the style, the API client and the loader dismissal are all skipped.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        gMap.setMyLocationEnabled(true);
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the my-location button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and move it to the bottom
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // A rule value of 0 removes the top alignment before the bottom alignment is added,
            // and setMargins places 30 px to the right and below.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
        }
        gMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_silver));
        // The API client is built only after the map is ready, so location updates never begin
        // before gMap is set.
        googleApiService();
        progressDialog.dismiss();

    }

    private synchronized void googleApiService() {
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // unresolved connection errors to onConnectionFailed; this activity is also the connection
        // callback.
        gApiClient = new GoogleApiClient.Builder(MainActivity.this)
                .addConnectionCallbacks(MainActivity.this)
                .addOnConnectionFailedListener(MainActivity.this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .enableAutoManage(this, GOOGLE_API_CLIENT_ID, MainActivity.this)
                .build();
        gApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stops all five GPS services. Stopping a service that is not running has no effect, so
     * callers run this before every start to keep at most one service running.
     */
    public void stopServicesFB() {
        stopService(new Intent(MainActivity.this, GPSServiceMotorcycle.class));
        stopService(new Intent(MainActivity.this, GPSServiceCourier.class));
        stopService(new Intent(MainActivity.this, GPSServiceShop.class));
        stopService(new Intent(MainActivity.this, GPSServiceDCI.class));
        stopService(new Intent(MainActivity.this, GPSServiceCSR.class));
    }

    public void logout() {
        stopService(new Intent(this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));

        // The signed-in user's id is the key removed from each availability node and from both
        // pickup nodes.
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
        // Detaches this activity as a value listener on the database root reference.
        FirebaseDatabase.getInstance().getReference().removeEventListener(this);

        // Emptying all four local tables makes the next onCreate find no session rows and redirect
        // to SignIn.
        databaseHelper.getWritableDatabase().delete("account", null, null);
        databaseHelper.getWritableDatabase().delete("activity", null, null);
        databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
        databaseHelper.getWritableDatabase().delete("driver_working", null, null);

    }
}
