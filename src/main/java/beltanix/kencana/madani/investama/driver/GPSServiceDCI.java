/*
 * Keeps a signed-in driver's position published in Firebase and reacts to a pickup request stored
 * under the driver's uid. Fused location fixes arrive about once a second and only overwrite
 * dLocation. A handler runnable samples that field every 1575 ms: while the driver is free it
 * writes a location entry (l, g, r, id, fcm) under Driver_Available_DCI, and while an order is
 * active it updates the position under Pickup_Passanger. A value listener on the database root
 * reads Pickup_Request and moves the service between these modes through four boolean flags that
 * clearDataClass resets. The local activity_driver table records that activation completed.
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

public class GPSServiceDCI extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ValueEventListener{
    private int GOOGLE_API_CLIENT_ID = 0;
    private GoogleApiClient gApiClient;
    private FirebaseAuth firebaseAuth;
    private DatabaseHelper databaseHelper;
    private LocationRequest dLocationRequest;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    /**
     * cursor_account is read only in onCreate for ID and then closed. cursor_activity_driver stays
     * open until onDestroy, and its row count decides whether the activation dialog is shown.
     */
    private Cursor cursor_account, cursor_activity_driver;
    private GeoHash geoHash;
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    private DatabaseReference databaseReference;
    /**
     * Latest fix from onLocationChanged; it is null until the first fix, and until then the
     * runnable publishes nothing in free mode.
     */
    private Location dLocation = null;
    /**
     * Last published coordinates; they start at 0.0 and clearDataClass resets them to 0.0, so the
     * next fix counts as a change unless it lies exactly at 0,0.
     */
    private double LAT = 0.0;
    private double LNG = 0.0;
    /**
     * ID is the first column of the first account row, sent as "id" and as the phone_driver extra;
     * UID is the current Firebase user's uid, read again in onCreate, onStartCommand and the
     * runnable.
     */
    private String ID = null, UID = null;
    /**
     * Set once the root listener is attached; onDataChange ignores snapshots while it is false.
     */
    boolean PICKUP_STATUS = false;
    /**
     * Set once an order is accepted; the runnable then stops publishing availability and updates
     * Pickup_Passanger instead.
     */
    boolean PICKUP_PASSANGER = false;
    /**
     * Set after the fcm token and "waiting" status have been written, so later order snapshots
     * send only position fields.
     */
    boolean PICKUP_PASSANGER_STATUS = false;
    /**
     * Set once OrderReceiveDCI has been launched for the current order.
     */
    boolean ORDER_RECEIVE = false;
    /**
     * Built with no looper argument, so it uses the thread that creates the service, and the
     * runnable runs there.
     */
    private Handler handler = new Handler();
    // Periodically pushes the driver's position to Firebase and reschedules itself
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (dLocation != null && !PICKUP_PASSANGER) {
                // Either coordinate differing from the last pushed fix counts, so a move along only
                // one axis (same latitude or same longitude) is published as well.
                final boolean locationChange = dLocation.getLatitude() != LAT || dLocation.getLongitude() != LNG;
                if (locationChange) {
                    LAT = dLocation.getLatitude();
                    LNG = dLocation.getLongitude();
                    // A 10-character geohash stored as "g"; it is computed only here, so later
                    // writes in onDataChange reuse the hash from the last published move.
                    geoHash = GeoHash.fromLocation(dLocation, 10);
                    UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // Kept in a field because onDataChange's fallback branch publishes through it;
                    // that branch only runs after PICKUP_STATUS is set below, and by then this
                    // field is assigned.
                    databaseReference = FirebaseDatabase.getInstance().getReference("Driver_Available_DCI");
                    driver_available(databaseReference);

                    if(!PICKUP_STATUS){
                        // The listener is attached to the database root, so onDataChange fires for
                        // any change anywhere in the tree; PICKUP_STATUS keeps it from being
                        // attached more than once at a time.
                        firebaseDatabase.getReference().addValueEventListener(GPSServiceDCI.this);
                        PICKUP_STATUS = true;
                    }else{
                        // Later moves only dismiss the activation dialog; driver_available's
                        // completion also dismisses it.
                        progressDialog.dismiss();
                    }
                }
            }else if(PICKUP_PASSANGER){
                // While an order is active only "l" is refreshed, through updateChildren, so the
                // g, r, id, fcm and Status fields written in onDataChange stay as they are; this
                // runs every tick, moved or not.
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                Map map_geofire = new HashMap();
                map_geofire.put("0", dLocation.getLatitude());
                map_geofire.put("1", dLocation.getLongitude());

                Map map = new HashMap<>();
                map.put("l", map_geofire);

                databaseReference.child(UID).updateChildren(map);
            }

            // Rescheduled on every branch; only handler.removeCallbacks in clearDataClass or
            // onStartCommand breaks the loop.
            handler.postDelayed(runnable, 1575);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A signed-in Firebase user is a precondition, since the result of getCurrentUser is
        // dereferenced directly.
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        databaseHelper = new DatabaseHelper(this);
        cursor_account = databaseHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM `account`", null);
        // The account table must hold at least one row, because getString(0) reads the row this
        // moves to.
        cursor_account.moveToFirst();

        cursor_activity_driver = databaseHelper.getReadableDatabase()
                .rawQuery("SELECT * FROM `activity_driver`", null);
        cursor_activity_driver.moveToFirst();

        ID = cursor_account.getString(0);
        cursor_account.close();

        alertDialog = new AlertDialog.Builder(this).create();
        // A Service has no activity window, so dialogs are given the system alert window type to
        // be shown from it.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        googleApiService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // An empty activity_driver means activation has not been recorded; driver_available's
        // completion inserts an "aktif" row. The count comes from the query made in onCreate.
        if(cursor_activity_driver.getCount() == 0){
            progressDialog.setMessage("Mengaktivasi.\n\nJika mengalami kegagalan atau lama pada saat loading ini, silahkan cek kembali aktivitas GPS anda !");
            progressDialog.show();
        }

        // Started again on every onStartCommand; the pending copy is removed first, so repeated
        // start intents keep one runnable on the handler.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1575);

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null redelivery makes no difference.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop, drops the root listener and removes the availability entry, then stops
        // the location updates and disconnects the Google API client.
        clearDataClass();
        if (gApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(gApiClient, this);
        }
        gApiClient.disconnect();
        cursor_activity_driver.close();
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Fixes are requested every 1000 ms while the runnable samples every 1575 ms, so some
        // fixes are overwritten before they are published.
        dLocationRequest = new LocationRequest();
        dLocationRequest.setInterval(1000);
        dLocationRequest.setFastestInterval(1000);
        dLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Updates are skipped only when both fine and coarse permission are missing; then
        // dLocation stays null and nothing is published.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; publishing follows the runnable's schedule.
        dLocation = location;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(PICKUP_STATUS) {
            // The value here is null when no request exists for this uid, and the map check below
            // skips that case.
            DataSnapshot snapshot = dataSnapshot.child("Pickup_Request").child(UID);
            if (!snapshot.getKey().isEmpty()) {
                if (snapshot.getKey().equals(UID)) {
                    Map map = (Map) snapshot.getValue();
                    if (map != null) {
                        // Every field read here, including Customer_Data, LatLng, Destination,
                        // Pickup, Phone, Price, Price_Type and Information, is read before the
                        // status is checked, whatever the status is.
                        final String STATUS = map.get("Status").toString();
                        final String MESSAGE_CANCEL = map.get("Message_Cancel").toString();

                        Log.d("ONDATA", STATUS);

                        Map customer_data = (Map) map.get("Customer_Data");
                        Map latlng_data = (Map) customer_data.get("LatLng");
                        Map customer_destination = (Map) latlng_data.get("Destination");
                        Map customer_pickup = (Map) latlng_data.get("Pickup");
                        final String POLYLINE_DATA = (String) customer_data.get("Polyline_LatLng");
                        final String PHONE = customer_data.get("Phone").toString();
                        final String PRICE = customer_data.get("Price").toString();
                        final String PRICE_TYPE = customer_data.get("Price_Type").toString();
                        final String INFORMATION = customer_data.get("Information").toString();

                        // The listener fires on any change in the database, so this branch runs
                        // again on each one while the status stays "order", rewriting the position
                        // and removing the pool entry each time.
                        if (STATUS.equals("order")) {
                            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                            Map map_geofire = new HashMap();
                            map_geofire.put("0", dLocation.getLatitude());
                            map_geofire.put("1", dLocation.getLongitude());

                            Map map_updates = new HashMap<>();
                            map_updates.put("l", map_geofire);
                            map_updates.put("g", geoHash.toString());
                            map_updates.put("r", dLocation.getBearing());
                            map_updates.put("id", ID);

                            // Only the first order snapshot adds the fcm token and sets Status to
                            // "waiting"; updateChildren in later snapshots leaves Status as
                            // whatever was last stored.
                            if(!PICKUP_PASSANGER_STATUS) {
                                map_updates.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                map_updates.put("Status", "waiting");
                                PICKUP_PASSANGER_STATUS = true;
                            }

                            mDatabase.child(UID).updateChildren(map_updates);

                            FirebaseDatabase.getInstance().getReference()
                                    .child("Driver_Available_DCI")
                                    .child(UID)
                                    .removeValue();

                            // Switches the runnable from the availability pool to Pickup_Passanger
                            // updates.
                            PICKUP_PASSANGER = true;

                            // The flag gives one launch per order even though onDataChange fires
                            // repeatedly; values are passed as strings, so a missing map entry
                            // arrives as "null".
                            if(!ORDER_RECEIVE) {
                                ORDER_RECEIVE = true;
                                Intent intent = new Intent(this, OrderReceiveDCI.class);
                                // Starting an activity from a service context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("phone", PHONE);
                                intent.putExtra("phone_driver", ID);
                                intent.putExtra("price", PRICE);
                                intent.putExtra("price_type", PRICE_TYPE);
                                intent.putExtra("information", INFORMATION);
                                intent.putExtra("pickup_lat", "" + customer_pickup.get("lat"));
                                intent.putExtra("pickup_lng", "" + customer_pickup.get("lng"));
                                intent.putExtra("driver_lat", "" + dLocation.getLatitude());
                                intent.putExtra("driver_lng", "" + dLocation.getLongitude());
                                intent.putExtra("pickup", "" + customer_pickup.get("loc"));
                                intent.putExtra("destination_lat", "" + customer_destination.get("lat"));
                                intent.putExtra("destination_lng", "" + customer_destination.get("lng"));
                                intent.putExtra("destination", "" + customer_destination.get("loc"));
                                intent.putExtra("distance", "" + latlng_data.get("distance"));
                                intent.putExtra("polyline_latng", "" + POLYLINE_DATA);
                                intent.putExtra("order", "progress");
                                startActivity(intent);
                            }

                            progressDialog.show();
                            progressDialog.dismiss();
                        } else if (STATUS.equals("cancel")) {
                            // The dialog is shown again on every snapshot that still says
                            // "cancel"; cleanup runs only when the driver taps Tutup.
                            alertDialog.setTitle("Status Order");
                            alertDialog.setMessage(MESSAGE_CANCEL);

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // clearDataClass stops the runnable and detaches the listener;
                                    // the service keeps running idle until another onStartCommand
                                    // posts the runnable again.
                                    clearDataClass();

                                    FirebaseDatabase.getInstance().getReference("Pickup_Request")
                                            .child(UID)
                                            .removeValue();

                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                            .child(UID)
                                            .removeValue();

                                    Intent intent = new Intent(GPSServiceDCI.this, MainActivity.class);
                                    // CLEAR_TOP finishes any activities above an existing
                                    // MainActivity in its task so it comes to the front.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    dialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }else{
                            // Any other status re-publishes availability through the
                            // Driver_Available_DCI reference, then detaches the root listener;
                            // the order flags reset, so the runnable publishes to the pool again
                            // and reattaches it on the next move.
                            driver_available(databaseReference);
                            firebaseDatabase.getReference().removeEventListener(GPSServiceDCI.this);
                            PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;
                        }
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "Pickup Request tidak ada !", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {}

    /**
     * setValue replaces the whole node under UID, so any field not in this map is dropped from the
     * pool entry. Needs dLocation and geoHash already set, which the runnable does before calling.
     */
    private void driver_available(DatabaseReference mDatabase){
        Map map_geofire = new HashMap();
        map_geofire.put("0", dLocation.getLatitude());
        map_geofire.put("1", dLocation.getLongitude());

        Map map_items = new HashMap();
        map_items.put("l", map_geofire);
        map_items.put("g", geoHash.toString());
        map_items.put("r", dLocation.getBearing());
        map_items.put("id", ID);

        map_items.put("fcm", FirebaseInstanceId.getInstance().getToken());
        mDatabase.child(UID).setValue(map_items, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The completion runs on both success and failure; databaseError is null on
                // success and is only logged.
                Log.d("DF_DRIVER_AVAILABLE", ""+databaseError);
                progressDialog.dismiss();

                // A null where clause deletes every row, so the table ends up with a single
                // "aktif" row.
                databaseHelper.getReadableDatabase().delete("activity_driver", null, null);
                databaseHelper.getReadableDatabase().execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Resets the service to its idle state, called from onDestroy and from the cancel dialog;
     * zeroing LAT and LNG makes the next fix publish again. Pickup_Request and Pickup_Passanger
     * entries are left to the callers.
     */
    private void clearDataClass(){
        LAT = 0.0;
        LNG = 0.0;

        FirebaseDatabase.getInstance().getReference().removeEventListener(this);

        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI")
                .child(UID)
                .removeValue();


        PICKUP_STATUS = false;
        PICKUP_PASSANGER = false;
        PICKUP_PASSANGER_STATUS = false;
        ORDER_RECEIVE = false;

        handler.removeCallbacks(runnable);
    }

    /**
     * connect() returns at once; onConnected later requests location updates, so dLocation stays
     * null until then.
     */
    private synchronized void googleApiService(){
        gApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        gApiClient.connect();
    }
}
