/*
 * Keeps a driver's live position in the Firebase database from a background service and reacts to
 * orders for that driver. GoogleApiClient delivers fused fixes into dLocation, and a Handler
 * runnable polls it every 1575 ms. While idle, each move is written under
 * Driver_Available_Shopping. While carrying an order, only the coordinates under Pickup_Passanger
 * are updated. After the first idle write, a listener on the database root is attached, and
 * onDataChange reads Pickup_Request/UID: "order" moves the entry to Pickup_Passanger and opens
 * OrderReceiveShop once, "cancel" shows a system alert, and any other status resets the flags.
 * clearDataClass, run from onDestroy and from the cancel button, stops the loop and the listener.
 */
package beltanix.kencana.madani.investama.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.tool.geohash.GeoHash;

/**
 * Foreground-less driver service: polls the latest fused location, publishes it under
 * Driver_Available_Shopping while idle or under Pickup_Passanger while carrying an order, and reacts
 * to this driver's Pickup_Request entry.
 */
public class GPSServiceShop extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ValueEventListener {
    /**
     * Built in googleApiService during onCreate; onConnected requests updates through it and
     * onDestroy removes them and disconnects.
     */
    private GoogleApiClient gApiClient;
    private int GOOGLE_API_CLIENT_ID = 0;
    private LocationRequest dLocationRequest;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;

    /**
     * Used to attach and detach the root listener; FirebaseDatabase.getInstance() returns the same
     * default instance that clearDataClass uses.
     */
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    /**
     * Set by the runnable to the Driver_Available_Shopping node and reused by the fallback branch
     * of onDataChange.
     */
    private DatabaseReference databaseReference;

    /**
     * Stays null until the first onLocationChanged, and the idle branch of the runnable publishes
     * nothing until then.
     */
    private Location dLocation = null;
    /**
     * Computed at 10-character precision on each idle publish; the "order" branch writes this last
     * value as "g".
     */
    private GeoHash geoHash;

    /**
     * LAT and LNG hold the last published coordinates; clearDataClass sets them to 0 so the next
     * fix counts as a move unless it is exactly 0,0.
     */
    private double LAT = 0;
    private double LNG = 0;

    /**
     * First column of the first account row; published as "id" and passed to OrderReceiveShop as
     * phone_driver.
     */
    private String ID = null;
    private String UID = null;

    /**
     * PICKUP_STATUS means the root listener is attached, PICKUP_PASSANGER switches the runnable to
     * Pickup_Passanger, PICKUP_PASSANGER_STATUS limits the fcm and Status write to one, and
     * ORDER_RECEIVE limits the activity launch to one.
     */
    boolean PICKUP_STATUS = false, PICKUP_PASSANGER = false, PICKUP_PASSANGER_STATUS = false, ORDER_RECEIVE = false;

    /**
     * Created while the service is constructed, so the runnable and the dialogs it touches run on
     * that thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (dLocation != null && !PICKUP_PASSANGER) {
                // Latitude or longitude must differ from the last published values; a move that
                // changes only one of them is republished too.
                boolean location_state = dLocation.getLatitude() != LAT || dLocation.getLongitude() != LNG;
                if (location_state) {
                    LAT = dLocation.getLatitude();
                    LNG = dLocation.getLongitude();

                    // Uses the same fix as LAT and LNG, so "l" and "g" in one write describe one
                    // point.
                    geoHash = GeoHash.fromLocation(dLocation, 10);
                    UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    databaseReference = FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping");
                    driver_available(databaseReference);

                    // The database listener is attached only while detached; later location changes
                    // just dismiss the progress dialog.
                    if (!PICKUP_STATUS) {
                        //Inisialisasi Value Event
                        firebaseDatabase.getReference().addValueEventListener(GPSServiceShop.this);
                        PICKUP_STATUS = true;
                    } else progressDialog.dismiss();
                }
            } else if (PICKUP_PASSANGER) {
                // While carrying an order, "l" is rewritten on every tick whether or not the
                // driver moved; "g", "r" and "id" come only from the order branch of onDataChange.
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                // Key "0" holds latitude and key "1" holds longitude, the same layout that
                // driver_available writes.
                Map location = new HashMap<>();
                location.put("0", dLocation.getLatitude());
                location.put("1", dLocation.getLongitude());

                Map<String, Object> data = new HashMap<>();
                data.put("l", location);

                databaseReference.child(UID).updateChildren(data);
            }
            // The runnable reschedules itself, so the loop runs until handler.removeCallbacks in
            // clearDataClass or onStartCommand.
            handler.postDelayed(this, 1575);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Assumes a signed-in Firebase user; UID is the key under every node this service writes.
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        databaseHelper = new DatabaseHelper(this);

        // The account cursor is closed once ID is read, but the activity_driver cursor stays open
        // until onDestroy so onStartCommand can check its count.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToFirst();

        cursor_activity_driver = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`", null);
        cursor_activity_driver.moveToFirst();

        // Reads the first row, so the account table needs at least one row before the service
        // starts.
        ID = cursor_account.getString(0);
        cursor_account.close();

        alertDialog = new AlertDialog.Builder(this).create();
        // A service has no activity window, so the dialogs use the system alert window type.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // Connecting is asynchronous; location updates begin only in onConnected.
        googleApiService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // An empty activity_driver table means no availability write has completed yet, since
        // driver_available fills it on completion.
        if (cursor_activity_driver.getCount() == 0) {
            progressDialog.setMessage("Mengaktivasi.\n\nJika mengalami kegagalan atau lama pada saat loading ini, silahkan cek kembali aktivitas GPS anda !");
            progressDialog.show();
        }

        // Each start command replaces the pending runnable; START_STICKY asks the system to restart
        // the service if killed.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1575);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clearDataClass();
        // Updates can only be removed through a connected client; disconnect runs in either case.
        if (gApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(gApiClient, this);
        }
        gApiClient.disconnect();
        cursor_activity_driver.close();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service is started but never bound.
        return null;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        dLocationRequest = new LocationRequest();
        // Fixes arrive every 1000 ms while the runnable reads every 1575 ms, so some fixes are
        // replaced before they are published.
        dLocationRequest.setInterval(1000);
        dLocationRequest.setFastestInterval(1000);
        dLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The request is sent only if fine or coarse location is granted. With neither, dLocation
        // stays null and the idle branch publishes nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; all database writes happen in the runnable or in onDataChange.
        this.dLocation = location;
    }

    @Override
    public void onDataChange(DataSnapshot mDataSnapshot) {
        // The listener is on the database root, so this runs for any change anywhere. The flag
        // skips callbacks that arrive after the flags have been reset.
        if (PICKUP_STATUS) {
            DataSnapshot noderef = mDataSnapshot.child("Pickup_Request").child(UID);
            if (!noderef.getKey().isEmpty()) {
                if (noderef.getKey().equals(UID)) {
                    // getValue returns null while this driver has no request, so nothing happens
                    // until one is written.
                    Map map_pickup = (Map) noderef.getValue();
                    if (map_pickup != null) {
                        // Status and Message_Cancel must be present; Map.get returns null for a
                        // missing key, and toString would then throw.
                        String STATUS = map_pickup.get("Status").toString();
                        String CANCEL_MESSAGE = map_pickup.get("Message_Cancel").toString();

                        Log.d("ONDATA", STATUS);

                        Map customer_data = (Map) map_pickup.get("Customer_Data");
                        Map customer_latLng = (Map) customer_data.get("LatLng");

                        Map destination_data = (Map) customer_latLng.get("Destination");
                        Map pickup_data = (Map) customer_latLng.get("Pickup");

                        String polyline_latng = (String) customer_data.get("Polyline_LatLng");

                        String PHONE = customer_data.get("Phone").toString();
                        String PRICE = customer_data.get("Price").toString();
                        String PRICE_TYPE = customer_data.get("Price_Type").toString();
                        String INFORMATION = customer_data.get("Information").toString();

                        if (STATUS.equals("order")) {
                            DatabaseReference reff = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                            Map location = new HashMap<>();
                            location.put("0", dLocation.getLatitude());
                            location.put("1", dLocation.getLongitude());

                            Map<String, Object> data = new HashMap<>();
                            data.put("l", location);
                            data.put("g", geoHash.toString());
                            data.put("r", dLocation.getBearing());
                            data.put("id", ID);

                            // fcm and Status "waiting" go in only on the first "order" callback,
                            // so later callbacks do not reset Status.
                            if (!PICKUP_PASSANGER_STATUS) {
                                data.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                data.put("Status", "waiting");
                                PICKUP_PASSANGER_STATUS = true;
                            }

                            reff.child(UID).updateChildren(data);

                            // Removing the availability entry takes the driver out of the idle
                            // pool while carrying the order.
                            FirebaseDatabase.getInstance().getReference().child("Driver_Available_Shopping").child(UID).removeValue();

                            // From the next tick, the runnable updates Pickup_Passanger instead of
                            // Driver_Available_Shopping.
                            PICKUP_PASSANGER = true;

                            // The root listener fires on every database change, so this guard
                            // starts OrderReceiveShop only once per order.
                            if (!ORDER_RECEIVE) {
                                ORDER_RECEIVE = true;
                                Intent openActivity = new Intent(this, OrderReceiveShop.class);
                                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                openActivity.putExtra("phone", PHONE);
                                openActivity.putExtra("phone_driver",ID);
                                openActivity.putExtra("price", PRICE);
                                openActivity.putExtra("price_type", PRICE_TYPE);
                                openActivity.putExtra("information", INFORMATION);

                                // String concatenation turns each value into text; a missing key
                                // is passed as the text "null".
                                openActivity.putExtra("pickup_lat", "" + pickup_data.get("lat"));
                                openActivity.putExtra("pickup_lng", "" + pickup_data.get("lng"));

                                openActivity.putExtra("driver_lat", "" + dLocation.getLatitude());
                                openActivity.putExtra("driver_lng", "" + dLocation.getLongitude());

                                openActivity.putExtra("pickup", "" + pickup_data.get("loc"));

                                openActivity.putExtra("destination_lat", "" + destination_data.get("lat"));
                                openActivity.putExtra("destination_lng", "" + destination_data.get("lng"));

                                openActivity.putExtra("destination", "" + destination_data.get("loc"));

                                openActivity.putExtra("distance", "" + customer_latLng.get("distance"));

                                openActivity.putExtra("polyline_latng", "" + polyline_latng);
                                openActivity.putExtra("order", "progress");
                                startActivity(openActivity);
                            }

                            progressDialog.show();
                            progressDialog.dismiss();
                        } else if (STATUS.equals("cancel")) {
                            alertDialog.setTitle("Status Order");
                            alertDialog.setMessage(CANCEL_MESSAGE);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // clearDataClass runs first, so the listener is detached
                                    // before the two nodes are removed. The runnable is also
                                    // stopped, and it resumes only on a later onStartCommand.
                                    clearDataClass();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request").child(UID).removeValue();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(UID).removeValue();

                                    Intent back = new Intent(GPSServiceShop.this, MainActivity.class);
                                    // NEW_TASK is required to start an activity from a service
                                    // context; CLEAR_TOP brings back an existing MainActivity
                                    // instead of stacking a new one.
                                    back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(back);

                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // Any other status republishes availability and detaches the root
                            // listener; the order flags reset, so the runnable publishes to the
                            // pool again and attaches it on the next move.
                            driver_available(databaseReference);
                            firebaseDatabase.getReference().removeEventListener(this);
                            PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;
                        }
                    }
                }
            } else Toast.makeText(getApplicationContext(), "Pickup Request tidak ada !", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * Writes the driver's full entry: "l" as latitude/longitude, "g" geohash, "r" bearing, "id"
     * and "fcm" token. It needs dLocation and geoHash set, which the runnable does just before
     * calling it.
     */
    private void driver_available(DatabaseReference reff) {
        Map location = new HashMap<>();
        location.put("0", dLocation.getLatitude());
        location.put("1", dLocation.getLongitude());

        Map<String, Object> data = new HashMap<>();
        data.put("l", location);
        data.put("g", geoHash.toString());
        data.put("r", dLocation.getBearing());
        data.put("id", ID);

        data.put("fcm", FirebaseInstanceId.getInstance().getToken());

        // setValue replaces the whole UID child, unlike the updateChildren calls on
        // Pickup_Passanger, which merge keys.
        reff.child(UID).setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d("DF_DRIVER_AVAILABLE", "" + databaseError);

                progressDialog.dismiss();

                // activity_driver is reduced to a single "aktif" row on every completion, success or
                // error, which stops the loader on later starts.
                databaseHelper.getReadableDatabase().delete("activity_driver", null, null);
                databaseHelper.getReadableDatabase().execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});

                progressDialog.dismiss();
            }
        });
    }

    private DatabaseHelper databaseHelper;
    private Cursor cursor_account, cursor_activity_driver;

    /**
     * Returns the service to its idle state: the coordinates are reset, the root listener and this
     * driver's availability entry are removed, and the order flags are cleared. It also stops the
     * polling loop, so nothing is published again until onStartCommand posts the runnable.
     */
    private void clearDataClass() {
        LAT = 0;
        LNG = 0;

        //Hapus value Event
        FirebaseDatabase.getInstance().getReference().removeEventListener(this);
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(UID).removeValue();

        PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;

        handler.removeCallbacks(runnable);
    }

    /**
     * Registers this service for both connection callbacks and adds the location and places APIs;
     * onConnected then requests the updates.
     */
    private synchronized void googleApiService() {
        //Connect GoogleApiClient
        gApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        gApiClient.connect();
    }

}
