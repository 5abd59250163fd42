/*
 * Keeps a motorcycle driver's position published to Firebase Realtime Database while the service
 * runs, and reacts to pickup requests addressed to that driver. onCreate reads the driver ID from
 * the local account table, builds the dialogs and connects a Google API client; the fused location
 * updates it requests store the latest fix in dLocation. A handler-posted runnable, restarted by
 * each onStartCommand, checks that fix every 1575 ms. While the driver is free it writes them
 * under Driver_Available_Motorcycle and attaches a root value listener; once an order is taken it
 * only moves the Pickup_Passanger position. onDataChange drives the order states from
 * Pickup_Request/UID, and clearDataClass resets the boolean flags that both paths share.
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
 * The service registers itself as the connection callback, the location listener and the database
 * value listener, so each of those callbacks arrives on this one object and shares its fields.
 */
public class GPSServiceMotorcycle extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, ValueEventListener{

    private LocationRequest dLocationRequest;
    private int GOOGLE_API_CLIENT_ID = 0;
    private GoogleApiClient gApiClient;
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    private DatabaseReference databaseReference;
    private Location dLocation = null;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Last coordinates published to the pool. Zero is the reset value, so after clearDataClass the
     * next fix (unless it is exactly 0,0) counts as a change and is published again.
     */
    private double LAT = 0, LNG = 0;
    private GeoHash geoHash;
    private DatabaseHelper databaseHelper;
    private Cursor cursor_account, cursor_activity_driver;
    private ProgressDialog progressDialog;
    private String ID = null;
    private String UID = null;
    /**
     * PICKUP_STATUS means the root listener is attached, and PICKUP_PASSANGER means an order is in
     * progress, which switches the runnable to position-only updates. PICKUP_PASSANGER_STATUS
     * marks that the fcm token and waiting status were already written, and ORDER_RECEIVE marks
     * that the order screen was already opened.
     */
    boolean PICKUP_STATUS = false, PICKUP_PASSANGER = false, PICKUP_PASSANGER_STATUS = false, ORDER_RECEIVE = false, GPS_STATUS = false;
    private Handler handler = new Handler();
    private AlertDialog alertDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        // getCurrentUser() is dereferenced directly, so the service must only be started while a
        // Firebase user is signed in.
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        databaseHelper = new DatabaseHelper(this);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        // moveToFirst positions the cursor so that getString(0) below reads the first column of
        // the first account row; the table must hold at least one row.
        cursor_account.moveToFirst();

        // This cursor stays open for the service's lifetime and is closed in onDestroy;
        // onStartCommand uses its row count to decide whether to show the activation progress.
        cursor_activity_driver = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`", null);
        cursor_activity_driver.moveToFirst();

        ID = cursor_account.getString(0);
        cursor_account.close();

        alertDialog = new AlertDialog.Builder(this).create();
        // The system alert window type lets a Service, which has no activity window of its own,
        // display the dialog.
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

        // An empty activity_driver table means no publish has completed yet (driver_available's
        // completion writes an "aktif" row), so the progress dialog is shown until that first
        // write finishes.
        if(cursor_activity_driver.getCount() == 0){
            progressDialog.setMessage("Mengaktivasi.\n\nJika mengalami kegagalan atau lama pada saat loading ini, silahkan cek kembali aktivitas GPS anda !");
            progressDialog.show();
        }

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1575);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the runnable.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // clearDataClass runs first, so the driver is removed from the pool and the runnable and
        // database listener are stopped before location updates and the client are torn down.
        clearDataClass();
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
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Requests a fix about every second at high accuracy; the runnable samples dLocation at
        // its own 1575 ms pace, so some fixes are overwritten before they are read.
        dLocationRequest = new LocationRequest();
        dLocationRequest.setInterval(1000);
        dLocationRequest.setFastestInterval(1000);
        dLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without either location permission the method returns silently, dLocation stays null,
        // and the runnable never publishes anything.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    /**
     * Only the newest fix is kept; the runnable and onDataChange read it later.
     */
    @Override
    public void onLocationChanged(Location location) { this.dLocation = location; }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot)
    {
        if(PICKUP_STATUS)
        {
            // The listener is attached at the database root, so every change anywhere delivers the
            // whole tree; only the Pickup_Request node for this driver's UID is examined.
            DataSnapshot dataSnapshotPickupRequest = dataSnapshot.child("Pickup_Request").child(UID);

            // getKey() on child(UID) returns UID itself, so both key checks pass whenever UID is
            // non-empty; a missing request shows up instead as a null value at the pickupRequest
            // check.
            if(!dataSnapshotPickupRequest.getKey().isEmpty())
            {
                if(dataSnapshotPickupRequest.getKey().equals(UID))
                {
                    Map pickupRequest = (Map) dataSnapshotPickupRequest.getValue();
                    if(pickupRequest != null)
                    {
                        String status = pickupRequest.get("Status").toString();
                        String message_cancel = pickupRequest.get("Message_Cancel").toString();

                        Log.d("ONDATA", status);

                            // Customer data is read before the status is compared, so for every
                            // status Customer_Data, its LatLng with Pickup and Destination, and
                            // the Phone, Price, Price_Type and Information fields must be present,
                            // or toString throws.
                            Map mCustomer_data = (Map) pickupRequest.get("Customer_Data");
                            Map mCustomer_data_LatLng = (Map) mCustomer_data.get("LatLng");
                            Map mCustomer_data_Destination = (Map) mCustomer_data_LatLng.get("Destination");
                            Map mCustomer_data_Pickup = (Map) mCustomer_data_LatLng.get("Pickup");

                            String Polyline_LatLng = (String) mCustomer_data.get("Polyline_LatLng");
                            String Customer_Phone = mCustomer_data.get("Phone").toString();
                            String Price = mCustomer_data.get("Price").toString();
                            String Price_Type = mCustomer_data.get("Price_Type").toString();
                            String Information = mCustomer_data.get("Information").toString();

                        // Each firing with status "order" refreshes the Pickup_Passanger/UID entry
                        // with location, geohash, bearing and ID. The driver is also removed from
                        // the available pool, and PICKUP_PASSANGER switches the runnable to
                        // position-only updates.
                        if(status.equals("order"))
                        {
                            DatabaseReference databaseReference_Pickup_Passanger = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                            Map geoDataPickUpPassanger = new HashMap();
                            geoDataPickUpPassanger.put("0", dLocation.getLatitude());
                            geoDataPickUpPassanger.put("1", dLocation.getLongitude());

                            Map updatePickupPassanger = new HashMap();
                            updatePickupPassanger.put("l", geoDataPickUpPassanger);
                            updatePickupPassanger.put("g", geoHash.toString());
                            updatePickupPassanger.put("r", dLocation.getBearing());
                            updatePickupPassanger.put("id", ID);

                            // Only the first "order" firing adds the fcm token and the "waiting"
                            // status, so later firings do not overwrite a status another party may
                            // have changed.
                            if(!PICKUP_PASSANGER_STATUS)
                            {
                                updatePickupPassanger.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                updatePickupPassanger.put("Status", "waiting");
                                PICKUP_PASSANGER_STATUS = true;
                            }

                            databaseReference_Pickup_Passanger.child(UID).updateChildren(updatePickupPassanger);

                            FirebaseDatabase.getInstance().getReference().child("Driver_Available_Motorcycle").child(UID).removeValue();

                            PICKUP_PASSANGER = true;

                            // The flag keeps the order screen from being launched again on every
                            // later database change.
                            if(!ORDER_RECEIVE)
                            {
                                ORDER_RECEIVE = true;

                                Intent intent = new Intent(GPSServiceMotorcycle.this, OrderReceiveMotorcycle.class);
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // Service context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("phone", Customer_Phone);
                                intent.putExtra("phone_driver", ID);
                                intent.putExtra("price", Price);
                                intent.putExtra("price_type", Price_Type);
                                intent.putExtra("information", Information);

                                intent.putExtra("pickup_lat", mCustomer_data_Pickup.get("lat") + "");
                                intent.putExtra("pickup_lng", mCustomer_data_Pickup.get("lng") + "");
                                intent.putExtra("driver_lat", dLocation.getLatitude() + "");
                                intent.putExtra("driver_lng", dLocation.getLongitude() + "");
                                intent.putExtra("pickup", mCustomer_data_Pickup.get("loc") + "");

                                intent.putExtra("destination_lat", mCustomer_data_Destination.get("lat") + "");
                                intent.putExtra("destination_lng", mCustomer_data_Destination.get("lng") + "");
                                intent.putExtra("destination", mCustomer_data_Destination.get("loc") + "");

                                intent.putExtra("distance", mCustomer_data_LatLng.get("distance") + "");
                                intent.putExtra("polyline_latng", Polyline_LatLng + "");
                                intent.putExtra("order", "progress");
                                startActivity(intent);
                            }

                            progressDialog.show();
                            progressDialog.dismiss();
                        }
                        else if(status.equals("cancel"))
                        {
                            // On cancel the dialog stays up until the driver taps the button. The
                            // click stops the runnable and listener through clearDataClass and
                            // deletes both request entries, so publishing resumes only after
                            // another onStartCommand.
                            alertDialog.setTitle("Status Order");
                            alertDialog.setMessage(message_cancel);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tutup",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            clearDataClass();

                                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(UID).removeValue();
                                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(UID).removeValue();

                                            Intent intent = new Intent(GPSServiceMotorcycle.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);

                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                        else
                        {
                            // Any other status, including an empty one, puts the driver back in
                            // the pool through databaseReference, which the runnable has set to
                            // Driver_Available_Motorcycle.
                            driver_available(databaseReference);

                            // Detaching resets the order flags, so the runnable publishes to the
                            // pool again and reattaches the listener on the next move.
                            firebaseDatabase.getReference().removeEventListener(this);
                            PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Pickup Request tidak ada !", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {}

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if(dLocation != null && !PICKUP_PASSANGER){
                // Either coordinate differing is a push; a move along one axis only (same
                // latitude or same longitude) is sent to Driver_Available_Motorcycle too.
                boolean locationChange = dLocation.getLatitude() != LAT || dLocation.getLongitude() != LNG;

                if(locationChange)
                {
                    LAT = dLocation.getLatitude();
                    LNG = dLocation.getLongitude();

                    // The geohash is computed with precision argument 10 from the same fix and
                    // stored for driver_available and the order branch to write as "g".
                    geoHash = GeoHash.fromLocation(dLocation, 10);

                    UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    databaseReference = FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle");

                    driver_available(databaseReference);

                    // The listener is attached only once per cycle; on later moves the flag is
                    // already true, and only the progress dialog is dismissed.
                    if(!PICKUP_STATUS)
                    {
                        firebaseDatabase.getReference().addValueEventListener(GPSServiceMotorcycle.this);
                        PICKUP_STATUS = true;
                    }
                    else
                    {
                        progressDialog.dismiss();
                    }
                }
            }
            else if(PICKUP_PASSANGER){
                DatabaseReference databaseReference_Pickup_Passanger = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");
                Map geoDataPickUpPassanger = new HashMap();
                geoDataPickUpPassanger.put("0", dLocation.getLatitude());
                geoDataPickUpPassanger.put("1", dLocation.getLongitude());

                Map updatePickupPassanger = new HashMap();
                updatePickupPassanger.put("l", geoDataPickUpPassanger);

                databaseReference_Pickup_Passanger.child(UID).updateChildren(updatePickupPassanger);
            }

            // The runnable reschedules itself every 1575 ms until clearDataClass removes it; each
            // onStartCommand removes the pending copy before posting, so one loop runs.
            handler.postDelayed(runnable, 1575);
        }
    };

    private void driver_available(DatabaseReference databaseReference)
    {
        // The entry stores "l" as a map with keys "0" and "1" for latitude and longitude, "g" the
        // geohash string, "r" the bearing, plus the driver ID and current fcm token.
        Map geoData = new HashMap();
        geoData.put("0", dLocation.getLatitude());
        geoData.put("1", dLocation.getLongitude());

        Map update = new HashMap();
        update.put("l", geoData);
        update.put("g", geoHash.toString());
        update.put("r", dLocation.getBearing());
        update.put("id", ID);
        update.put("fcm", FirebaseInstanceId.getInstance().getToken());

        // setValue replaces the whole node under the UID. The completion handler then logs the
        // error, which is null on success, and runs its steps whether or not the write failed.
        databaseReference.child(UID).setValue(update, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d("DF_DRIVER_AVAILABLE", databaseError + "");
                progressDialog.dismiss();

                // Deleting all rows and inserting one keeps activity_driver at exactly one "aktif"
                // row, which onStartCommand later reads as activation done.
                databaseHelper.getReadableDatabase().delete("activity_driver", null, null);
                databaseHelper.getReadableDatabase().execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)", new String[]{"aktif"});

                progressDialog.dismiss();
            }
        });
    }

    private void clearDataClass()
    {
        LAT = 0;
        LNG = 0;
        // Removing the root listener and clearing the flags together returns both the runnable and
        // onDataChange to the idle state; the runnable callback is removed last, so no further
        // tick republishes the deleted pool entry.
        firebaseDatabase.getReference().removeEventListener(this);

        firebaseDatabase.getReference("Driver_Available_Motorcycle").child(UID).removeValue();

        PICKUP_STATUS = false;
        PICKUP_PASSANGER = false;
        PICKUP_PASSANGER_STATUS = false;
        ORDER_RECEIVE = false;

        handler.removeCallbacks(runnable);
    }

    private synchronized void googleApiService() {
        // connect() is asynchronous; location updates start only in onConnected, and the failure
        // and suspension callbacks do nothing.
        gApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        gApiClient.connect();
    }
}
