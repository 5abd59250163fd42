/*
 * Runs as a started background service that tracks the courier's position and offers the courier
 * to customers through Firebase. A Google API client delivers fused location fixes into
 * `dLocation`, and a self-reposting runnable samples that field every 1575 ms. While the courier
 * is free, the runnable publishes each changed position to `Driver_Available_Courier`, and the
 * first publish attaches a listener to the database root. The listener reads
 * `Pickup_Request/<UID>`: an "order" status moves the courier into `Pickup_Passanger` and opens
 * the order screen once, a "cancel" status shows a dialog that tears everything down, and any
 * other status puts the courier back in the pool. The boolean flags, `dLocation`, `geoHash` and
 * `LAT`/`LNG` are shared between the runnable and the database callbacks.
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
 * Implements the client, location and database callback interfaces itself, so
 * `removeEventListener(this)` detaches the same object that
 * `addValueEventListener(GPSServiceCourier.this)` attached.
 */
public class GPSServiceCourier extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ValueEventListener{

    //GOOGLE API CLIENT
    private int GOOGLE_API_CLIENT_ID = 0;

    //GOOGLE API CLIENT
    private GoogleApiClient gApiClient;

    //DEKLARASI LOCATION REQUEST
    private LocationRequest dLocationRequest;

    //DEKLARASI FIREBASE
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Built at field initialisation; the root listener is added and removed through this one
     * instance.
     */
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    /**
     * Set by the runnable to `Driver_Available_Courier` before the listener is attached, so
     * `onDataChange` always finds it set.
     */
    private DatabaseReference databaseReference;

    //DEKLARASI GEO HASH
    private GeoHash geoHash;

    //DEKLARASI PROGRESS DIALOG
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    //DEKLARASI DATABASE HELPER & CURSOR
    private DatabaseHelper databaseHelper;
    /**
     * Read for the driver ID in `onCreate` and closed there; the `activity_driver` cursor stays
     * open until `onDestroy`.
     */
    private Cursor cursor_account;
    private Cursor cursor_activity_driver;

    //DEKLARASI LAT LNG DRIVER
    private Location dLocation = null;
    /**
     * Last published coordinates; 0 means nothing has been sent yet, and `clearDataClass` resets
     * both so the next fix counts as a move.
     */
    private double LAT = 0, LNG = 0;

    //DEKLARAS ID DRIVER
    private String ID = null;
    /**
     * Keys every node this service writes; it is re-read from FirebaseAuth in `onCreate`,
     * `onStartCommand` and the runnable.
     */
    private String UID = null;

    //DEKLARASI BOOLEAN
    boolean PICKUP_STATUS = false;
    /**
     * True while on an order; it switches the runnable from pool publishing to coordinate-only
     * updates in `Pickup_Passanger`.
     */
    boolean PICKUP_PASSANGER = false;
    /**
     * Makes the FCM token and the "waiting" status go into `Pickup_Passanger` only on the first
     * "order" callback.
     */
    boolean PICKUP_PASSANGER_STATUS = false;
    /**
     * Limits `OrderReceiveCourier` to one launch per order.
     */
    boolean ORDER_RECEIVE = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Requires a signed-in Firebase user; `getCurrentUser()` returning null would throw here.
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        databaseHelper = new DatabaseHelper(this);
        // Needs at least one `account` row; the driver ID comes from the first column of the first
        // row.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToFirst();

        cursor_activity_driver = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity_driver`",null);
        // Kept open so `onStartCommand` can test whether the driver has ever been activated.
        cursor_activity_driver.moveToFirst();

        ID = cursor_account.getString(0);
        cursor_account.close();

        alertDialog = new AlertDialog.Builder(this).create();
        // A system-alert window type lets these dialogs appear from a service, which has no
        // activity window of its own.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // Connecting is asynchronous; location updates are only requested once `onConnected` runs.
        googleApiService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // An empty `activity_driver` table means not yet activated. The message stays up until the
        // completion of the first `driver_available` write dismisses it.
        if (cursor_activity_driver.getCount() == 0) {
            progressDialog.dismiss();
            progressDialog.setMessage("Mengaktivasi.\n\nJika mengalami kegagalan atau lama pada saat loading ini, silahkan cek kembali aktivitas GPS anda !");
            progressDialog.show();
        }

        // Each start command removes the pending copy of the loop before posting it, so repeated
        // starts still run one loop.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1575);
        // `START_STICKY` has the system restart the service after it is killed; the intent is not
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears listeners, the availability entry and the loop, then stops the location updates
        // and disconnects the Google API client.
        clearDataClass();
        // Removing updates requires a connected client.
        if (gApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(gApiClient, this);
        }
        gApiClient.disconnect();
        cursor_activity_driver.close();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a fix every 1000 ms at high accuracy. Each fix only replaces `dLocation`, and
        // the runnable samples every 1575 ms, so some fixes are never published.
        dLocationRequest = new LocationRequest();
        dLocationRequest.setInterval(1000);
        dLocationRequest.setFastestInterval(1000);
        dLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine or coarse permission nothing is requested, `dLocation` stays null, and the
        // runnable never publishes.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(gApiClient, dLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    @Override
    public void onLocationChanged(Location location) {
        dLocation = location;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The listener sits on the database root, so any write anywhere fires it, including this
        // service's own position writes; only `Pickup_Request/<UID>` is read.
        if (PICKUP_STATUS){
            DataSnapshot pickup_request = dataSnapshot.child("Pickup_Request").child(UID);

            if(!pickup_request.getKey().isEmpty()) {
                if (pickup_request.getKey().equals(UID)){
                    // The value is null when no request exists for this driver, and then the whole
                    // block is skipped.
                    Map<String,Object> getRequest = (Map<String,Object>)pickup_request.getValue();

                    if (getRequest != null) {
                        // The request must contain Status, Message_Cancel and the `Customer_Data`
                        // fields read below; a missing one throws when it is dereferenced.
                        String check_status = getRequest.get("Status").toString();
                        String check_message_cancel = getRequest.get("Message_Cancel").toString();
                        Log.d("ONDATA",check_status);
                        Map<String,Object> getCustomerData = (Map<String,Object>)getRequest.get("Customer_Data");
                        Map<String,Object> getCustomer_LatLng = (Map<String,Object>)getCustomerData.get("LatLng");

                        Map<String,Object> getCustomer_Destination = (Map<String,Object>)getCustomer_LatLng.get("Destination");
                        Map<String,Object> getCustomer_Pickup = (Map<String,Object>)getCustomer_LatLng.get("Pickup");

                        String getCustomer_Polyline = (String)getCustomerData.get("Polyline_LatLng");
                        String getCustomer_Phone = getCustomerData.get("Phone").toString();
                        String getCustomer_Price = getCustomerData.get("Price").toString();
                        String getCustomer_Price_Type = getCustomerData.get("Price_Type").toString();
                        String getCustomer_Information = getCustomerData.get("Information").toString();

                        // "order": the courier takes the request, so its position is moved from
                        // the pool into `Pickup_Passanger`.
                        if (check_status.equals("order")){
                            DatabaseReference databasePickupPassanger = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                            Map<String, Object> map_koordinat = new HashMap<>();
                            map_koordinat.put("0", dLocation.getLatitude());
                            map_koordinat.put("1", dLocation.getLongitude());

                            //GEO HASH
                            Map<String, Object> data = new HashMap<>();
                            data.put("l", map_koordinat);
                            data.put("g", geoHash.toString());
                            data.put("r", dLocation.getBearing());
                            data.put("id", ID);

                            // `updateChildren` merges, so later callbacks refresh l, g, r and id
                            // and keep the Status that other writers set after "waiting".
                            if (!PICKUP_PASSANGER_STATUS) {
                                data.put("fcm", FirebaseInstanceId.getInstance().getToken());
                                data.put("Status","waiting");

                                PICKUP_PASSANGER_STATUS = true;
                            }

                            databasePickupPassanger.child(UID).updateChildren(data);
                            // Taken out of the availability pool while on an order.
                            FirebaseDatabase.getInstance().getReference().child("Driver_Available_Courier").child(UID).removeValue();

                            PICKUP_PASSANGER = true;

                            // Every database change re-enters this branch, including the
                            // runnable's own coordinate writes, so without this flag the order
                            // screen would reopen on each tick.
                            if (!ORDER_RECEIVE){
                                ORDER_RECEIVE = true;

                                // Every extra is a string; values concatenated with "" become
                                // "null" when a key is missing.
                                Intent intent = new Intent(this, OrderReceiveCourier.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("phone",getCustomer_Phone);
                                intent.putExtra("phone_driver",ID);
                                intent.putExtra("price",getCustomer_Price);
                                intent.putExtra("price_type",getCustomer_Price_Type);
                                intent.putExtra("information",getCustomer_Information);
                                intent.putExtra("pickup_lat", ""+getCustomer_Pickup.get("lat"));
                                intent.putExtra("pickup_lng", ""+getCustomer_Pickup.get("lng"));
                                intent.putExtra("driver_lat", ""+dLocation.getLatitude());
                                intent.putExtra("driver_lng", ""+dLocation.getLongitude());
                                intent.putExtra("pickup", ""+getCustomer_Pickup.get("loc"));
                                intent.putExtra("destination_lat", ""+getCustomer_Destination.get("lat"));
                                intent.putExtra("destination_lng", ""+getCustomer_Destination.get("lng"));
                                intent.putExtra("destination", ""+getCustomer_Destination.get("loc"));
                                intent.putExtra("distance", ""+getCustomer_LatLng.get("distance"));
                                intent.putExtra("polyline_latng", ""+getCustomer_Polyline);
                                intent.putExtra("order","progress");

                                startActivity(intent);
                            }

                            progressDialog.show();
                            progressDialog.dismiss();
                        }

                        else if(check_status.equals("cancel")) {
                            // The same dialog object is reused; `setButton` replaces any earlier
                            // listener on the negative button.
                            alertDialog.setTitle("Status Order");
                            alertDialog.setMessage(check_message_cancel);
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Stops the loop and the listener; nothing reposts the
                                    // runnable here, so publishing resumes only with a new start
                                    // command.
                                    clearDataClass();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request").child(UID).removeValue();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(UID).removeValue();

                                    Intent intent = new Intent(GPSServiceCourier.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                        else{
                            // Any other status re-advertises the courier using the current fix and
                            // the last geohash.
                            driver_available(databaseReference);
                            firebaseDatabase.getReference().removeEventListener(this);
                            // The order flags reset, so the runnable publishes to the pool again and
                            // reattaches the listener on the next move.
                            PICKUP_STATUS = PICKUP_PASSANGER = PICKUP_PASSANGER_STATUS = ORDER_RECEIVE = false;
                        }
                    }

                }

            }
            else{
                Toast.makeText(getApplicationContext(), "Pickup Request tidak ada !",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {}

    /**
     * `setValue` replaces the whole pool entry. By contrast, the passenger path uses
     * `updateChildren`, which only merges the given fields.
     */
    private void driver_available(DatabaseReference databaseReference){
        Map<String, Object> map_driver = new HashMap<>();
        map_driver.put("0", dLocation.getLatitude());
        map_driver.put("1", dLocation.getLongitude());

        Map<String, Object> data = new HashMap<>();
        data.put("l", map_driver);
        data.put("g", geoHash.toString());
        data.put("r", dLocation.getBearing());
        data.put("id", ID);
        data.put("fcm", FirebaseInstanceId.getInstance().getToken());

        // The completion runs whether or not the write failed; the error is only logged.
        databaseReference.child(UID).setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d("DF_DRIVER_AVAILABLE", "" + databaseError);

                // Deleting before inserting keeps `activity_driver` to the single "aktif" row.
                databaseHelper.getReadableDatabase().delete("activity_driver",null,null);
                databaseHelper.getReadableDatabase().execSQL("INSERT INTO `activity_driver` (`status`) VALUES (?)",new String[]{"aktif"});
                progressDialog.dismiss();

            }
        });

    }

    /**
     * Created when the service is constructed on the main thread, so the runnable and the Firebase
     * callbacks share the flags on that one thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Pool publishing needs a fix and no active order.
            if (dLocation != null && !PICKUP_PASSANGER) {
                // Either coordinate differing from the last sent fix counts; a move along only
                // latitude or only longitude is published on that tick too.
                boolean locationChange = dLocation.getLatitude() != LAT || dLocation.getLongitude() != LNG;
                if (locationChange) {
                    LAT = dLocation.getLatitude();
                    LNG = dLocation.getLongitude();

                    // Computed before `driver_available` and before the listener is attached, so
                    // both always find a geohash.
                    geoHash = GeoHash.fromLocation(dLocation, 10);

                    UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    databaseReference = FirebaseDatabase.getInstance().getReference("Driver_Available_Courier");

                    driver_available(databaseReference);

                    // The first publish attaches the root listener. Later publishes only dismiss
                    // the activation dialog.
                    if (!PICKUP_STATUS) {
                        firebaseDatabase.getReference().addValueEventListener(GPSServiceCourier.this);
                        PICKUP_STATUS = true;
                    } else {
                        progressDialog.dismiss();
                    }
                }
            } else if (PICKUP_PASSANGER){
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Pickup_Passanger");

                Map<String, Object> map_koordinat = new HashMap<>();
                map_koordinat.put("0", dLocation.getLatitude());
                map_koordinat.put("1", dLocation.getLongitude());

                Map<String, Object> data = new HashMap<>();
                data.put("l", map_koordinat);

                databaseReference.child(UID).updateChildren(data);
            }

            // Reposts itself unconditionally; only `removeCallbacks` in `onStartCommand` or
            // `clearDataClass` stops the loop.
            handler.postDelayed(this, 1575);
        }

    };

    /**
     * Resets the service to its free, idle state. It leaves the `Pickup_Request` and
     * `Pickup_Passanger` nodes to the caller, as the cancel handler does.
     */
    private void clearDataClass(){
        LAT = 0;
        LNG = 0;

        firebaseDatabase.getReference().removeEventListener(this);
        firebaseDatabase.getReference("Driver_Available_Courier").child(UID).removeValue();

        PICKUP_STATUS = false;
        PICKUP_PASSANGER = false;
        PICKUP_PASSANGER_STATUS = false;
        ORDER_RECEIVE = false;

        handler.removeCallbacks(runnable);
    }

    //PANGGIL GOOGLE API SERVICE
    private synchronized void googleApiService(){
        // Registers this service for connection and failure callbacks, with the location and
        // Places geo-data APIs.
        gApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        gApiClient.connect();
    }
}
