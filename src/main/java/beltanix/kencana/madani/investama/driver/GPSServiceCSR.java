/*
 * Keeps a driver's live position in a Firebase Realtime Database and reacts to pickup orders for
 * that driver, as a started service with no binding. Fused location fixes arrive about once a
 * second and are only cached; a Handler runnable checks the cache every 1575 ms and publishes it.
 * While the driver is free, each move rewrites the driver's node under Driver_Available_CSR, and
 * the first publish attaches a listener on the database root. That listener reads Pickup_Request
 * for this user: an order moves the driver into Pickup_Passanger and opens the order screen, and a
 * cancel shows a dialog that resets everything. The four boolean flags are the shared state that
 * switches the runnable and the listener between these modes.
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

public class GPSServiceCSR extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ValueEventListener {

    private DatabaseReference databaseReference;
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    /**
     * Rebuilt from each newly published fix at precision 10; the order path reuses the last value,
     * so it needs at least one publish first.
     */
    private GeoHash geoHash;
    private GoogleApiClient gApiClient;
    private int GOOGLE_API_CLIENT_ID = 0;
    private LocationRequest dLocationRequest;
    /**
     * Latest fused fix, null until the first onLocationChanged; the runnable publishes nothing
     * while it is null.
     */
    private Location dLocation = null;
    /**
     * Last published coordinates, compared against each new fix; both start at 0 and
     * clearDataClass resets them to 0, so the next fix counts as a move and is published.
     */
    private double LAT = 0.0;
    private double LNG = 0.0;
    /**
     * ID is the first column of the first account row, read once in onCreate; UID is refetched
     * from FirebaseAuth before most uses and keys every node this service writes.
     */
    private String ID = null, UID = null;

    /**
     * PICKUP_STATUS is true while the root listener is attached; PICKUP_PASSANGER switches the
     * runnable to pickup mode; PICKUP_PASSANGER_STATUS marks that fcm and Status were written
     * once; ORDER_RECEIVE marks that the order screen was opened.
     */
    boolean PICKUP_STATUS = false;
    boolean PICKUP_PASSANGER = false;
    boolean PICKUP_PASSANGER_STATUS = false;
    boolean ORDER_RECEIVE = false;

    private Handler handler = new Handler();

    /**
     * The activity_driver cursor is queried once here and stays open until onDestroy, so
     * onStartCommand sees the row count from service creation.
     */
    private Cursor cursor_account, cursor_activity_driver;

    private DatabaseHelper databaseHelper;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;


    @Override
    public void onCreate() {
        super.onCreate();
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        databaseHelper = new DatabaseHelper(this);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToFirst();
        cursor_activity_driver = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`",null);
        cursor_activity_driver.moveToFirst();
        // Reads column 0 of the first account row; the cursor is closed right after because only
        // this value is needed.
        ID = cursor_account.getString(0);
        cursor_account.close();

        alertDialog = new AlertDialog.Builder(GPSServiceCSR.this).create();
        // TYPE_SYSTEM_ALERT gives the dialog its own system window, since a Service has no
        // activity window to attach it to.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCancelable(false);

        // The progress dialog is shared: onStartCommand shows it and the publish completion and
        // later ticks dismiss it.
        progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        googleApiService();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // No activity_driver row means the driver has not gone active yet, so a loading message
        // stays up until the first publish completes and driver_available dismisses it.
        if (cursor_activity_driver.getCount() == 0) {
            progressDialog.dismiss();
            progressDialog.setMessage("Mengaktivasi.\n\nJika mengalami kegagalan atau lama pada saat loading ini, silahkan cek kembali aktivitas GPS anda !");
            progressDialog.show();
        }

        // Each start command removes the pending runnable before posting it, so one chain reposts
        // itself every 1575 ms; removeCallbacks in clearDataClass ends it.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1575);

        // START_STICKY makes the system restart the service after it is killed; the intent is
        // unused, so a null restart intent does no harm here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // clearDataClass runs first so the runnable, the root listener and the availability entry
        // are gone before location updates stop.
        clearDataClass();
        // Updates are removed only on a connected client; disconnect is still called for a client
        // that is connecting or failed.
        if (gApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(gApiClient, this);
        }
        gApiClient.disconnect();
        cursor_activity_driver.close();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a high-accuracy fix every 1000 ms, faster than the 1575 ms publish tick, so
        // each tick usually has a fresh fix.
        dLocationRequest = new LocationRequest();
        dLocationRequest.setInterval(1000);
        dLocationRequest.setFastestInterval(1000);
        dLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Returns only when both permissions are denied, so either one is enough; without them
        // dLocation stays null and nothing is published.
        if (ActivityCompat.checkSelfPermission(GPSServiceCSR.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GPSServiceCSR.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only cached here; publishing is paced by the runnable, not by each fix.
        dLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (dLocation != null && !PICKUP_PASSANGER) {
                // Either coordinate differing from the last published pair is a change, so movement
                // along only one axis (due north or due east) is republished too.
                boolean onChangeLatLng = dLocation.getLatitude() != LAT || dLocation.getLongitude() != LNG;
                if (onChangeLatLng) {
                    LAT = dLocation.getLatitude();
                    LNG = dLocation.getLongitude();
                    geoHash = GeoHash.fromLocation(dLocation, 10);
                    UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // Also stored in the field, so the generic branch of onDataChange can publish
                    // to the same Driver_Available_CSR reference.
                    databaseReference = FirebaseDatabase.getInstance().getReference("Driver_Available_CSR");

                    driver_available(databaseReference);
                    // The first publish attaches one listener on the database root; later moves
                    // only dismiss the progress dialog.
                    if (!PICKUP_STATUS) {
                        firebaseDatabase.getReference().addValueEventListener(GPSServiceCSR.this);
                        PICKUP_STATUS = true;
                    } else {
                        progressDialog.dismiss();
                    }

                }
            } else if (PICKUP_PASSANGER) {
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");
                Map<String,Object> map = new HashMap<>();
                map.put("0",dLocation.getLatitude());
                map.put("1",dLocation.getLongitude());

                Map<String,Object> available = new HashMap<>();
                available.put("l",map);
                databaseReference.child(UID).updateChildren(available);
            }
            // Reposting itself keeps the loop alive until clearDataClass removes it.
            handler.postDelayed(this, 1575);
        }
    };

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Because the listener sits on the root, this runs on any change anywhere in the database,
        // and each call re-reads Pickup_Request for this user.
        progressDialog.setCanceledOnTouchOutside(true);
        if (PICKUP_STATUS) {
            DataSnapshot dataSnapshotRequest = dataSnapshot.child("Pickup_Request").child(UID);
            if (!dataSnapshotRequest.getKey().isEmpty()) {
                if (dataSnapshotRequest.getKey().equals(UID)) {
                    Map<String, Object> orderData = (Map<String, Object>) dataSnapshotRequest.getValue();
                    if (orderData != null) {
                        String status = orderData.get("Status").toString();
                        String message_cancel = orderData.get("Message_Cancel").toString();
                        Log.d("ONDATA", status);
                        Map<String, Object> customerData = (Map<String, Object>) orderData.get("Customer_Data");
                        Map<String, Object> latLng = (Map<String, Object>) customerData.get("LatLng");
                        Map<String, Object> destination = (Map<String, Object>) latLng.get("Destination");
                        Map<String, Object> pickup = (Map<String, Object>) latLng.get("Pickup");
                        String polyline_latlng = (String) customerData.get("Polyline_LatLng");
                        String phone = customerData.get("Phone").toString();
                        String price = customerData.get("Price").toString();
                        String price_type = customerData.get("Price_Type").toString();
                        String information = customerData.get("Information").toString();
                        // "order" moves the driver from Driver_Available_CSR to Pickup_Passanger;
                        // the rest of the record is rewritten on every database change while the
                        // order lasts.
                        if (status.equals("order")) {

                            final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");
                            Map<String, Object> map = new HashMap<>();
                            map.put("0", dLocation.getLatitude());
                            map.put("1", dLocation.getLongitude());
                            Map<String, Object> available = new HashMap<>();
                            available.put("l", map);
                            available.put("g", geoHash.toString());
                            available.put("r",dLocation.getBearing());
                            available.put("id", ID);

                            // fcm and Status="waiting" are sent only on the first write, so later
                            // rewrites leave whatever Status was set afterwards unchanged.
                            if (!PICKUP_PASSANGER_STATUS) {
                                available.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                available.put("Status","waiting");
                                PICKUP_PASSANGER_STATUS = true;
                            }

                            dbRef.child(UID).updateChildren(available);
                            FirebaseDatabase.getInstance().getReference().child("Driver_Available_CSR").child(UID).removeValue();
                            // From here the runnable stops republishing availability and streams
                            // coordinates into Pickup_Passanger instead.
                            PICKUP_PASSANGER = true;

                            // ORDER_RECEIVE limits the order screen to one launch per order, even
                            // though this branch runs on every database change.
                            if (!ORDER_RECEIVE) {
                                ORDER_RECEIVE = true;
                                Intent orderIntent = new Intent(GPSServiceCSR.this, OrderReceiveCSR.class);
                                orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                orderIntent.putExtra("phone", phone);
                                orderIntent.putExtra("phone_driver", ID);
                                orderIntent.putExtra("price", price);
                                orderIntent.putExtra("price_type", price_type);
                                orderIntent.putExtra("information", information);
                                // Values are concatenated with "" so each extra is a String; a
                                // missing key arrives as the text "null".
                                orderIntent.putExtra("pickup_lat", "" + pickup.get("lat"));
                                orderIntent.putExtra("pickup_lng", "" + pickup.get("lng"));
                                orderIntent.putExtra("driver_lat", "" + dLocation.getLatitude());
                                orderIntent.putExtra("driver_lng", "" + dLocation.getLongitude());
                                orderIntent.putExtra("pickup", "" + pickup.get("loc"));
                                orderIntent.putExtra("destination_lat", "" + destination.get("lat"));
                                orderIntent.putExtra("destination_lng", "" + destination.get("lng"));
                                orderIntent.putExtra("destination", "" + destination.get("loc"));
                                orderIntent.putExtra("distance", "" + latLng.get("distance"));
                                orderIntent.putExtra("polyline_latng", "" + polyline_latlng);
                                orderIntent.putExtra("order", "progress");

                                startActivity(orderIntent);
                            }

                            progressDialog.show();
                            progressDialog.dismiss();
                        } else if(status.equals("cancel")) {
                            // The one shared alert dialog is refilled with the cancel message; it
                            // cannot be dismissed except by its button.
                            alertDialog.setTitle("Status Order");
                            alertDialog.setMessage(message_cancel);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing resets all flags, stops the runnable and drops the
                                    // availability entry, then deletes this user's request and
                                    // passenger nodes before returning to MainActivity.
                                    clearDataClass();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request").child(UID).removeValue();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(UID).removeValue();
                                    Intent intent = new Intent(GPSServiceCSR.this,MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else {

                            // Any status other than "order" or "cancel" republishes the driver as
                            // available and detaches the root listener; the order flags reset, so
                            // the runnable publishes to the pool again and attaches it on the next
                            // move.
                            driver_available(databaseReference);
                            firebaseDatabase.getReference().removeEventListener(GPSServiceCSR.this);
                            PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;

                        }
                    }
                }
            } else {
                // Shown only when the request key comes back empty, so a missing order under an
                // existing key falls through silently via the null orderData check.
                Toast.makeText(getApplicationContext(),"Pickup Request tidak ada !",Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * setValue replaces the driver's whole node, so no field from an earlier publish survives; it
     * needs dLocation and geoHash already set.
     */
    private void driver_available(final DatabaseReference databaseReference) {

        Map<String, Object> map = new HashMap<>();
        map.put("0", dLocation.getLatitude());
        map.put("1", dLocation.getLongitude());
        Map<String, Object> available = new HashMap<>();
        available.put("l", map);
        available.put("g", geoHash.toString());
        available.put("r",dLocation.getBearing());
        available.put("id", ID);
        available.put("fcm", FirebaseInstanceId.getInstance().getToken());
        // The completion runs whether or not the write failed; it logs the error and always
        // records the driver as active.
        databaseReference.child(UID).setValue(available, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d("DF_DRIVER_AVAILABLE", "" + databaseError);
                // Deleting first keeps activity_driver at exactly one row, the "aktif" status.
                databaseHelper.getReadableDatabase().delete("activity_driver", null, null);
                databaseHelper.getReadableDatabase().execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Undoes everything the runnable and listener set up; the handler loop restarts only on the
     * next onStartCommand.
     */
    private void clearDataClass() {
        LAT = 0;
        LNG = 0;
        firebaseDatabase.getReference().removeEventListener(GPSServiceCSR.this);
        // Removes the driver from the availability pool even if an order already removed it.
        firebaseDatabase.getReference("Driver_Available_CSR").child(UID).removeValue();
        PICKUP_STATUS = false;
        PICKUP_PASSANGER = false;
        PICKUP_PASSANGER_STATUS = false;
        ORDER_RECEIVE = false;

        handler.removeCallbacks(runnable);
    }

    /**
     * connect is asynchronous; location requests start later in onConnected, and onDestroy
     * disconnects this same client.
     */
    private synchronized void googleApiService() {

        gApiClient = new GoogleApiClient.Builder(GPSServiceCSR.this)
                .addConnectionCallbacks(GPSServiceCSR.this)
                .addOnConnectionFailedListener(GPSServiceCSR.this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        gApiClient.connect();

    }
}
