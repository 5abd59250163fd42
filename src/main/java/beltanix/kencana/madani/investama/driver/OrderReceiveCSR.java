/*
 * Shows one accepted CSR customer order, taken from the launching intent's extras, and steps the
 * driver through it with three swipe buttons in a fixed order: deal, then pickup, then finish. The
 * deal step records acceptance or removes the order in Firebase. The finish step posts the trip
 * history to the server and keeps retrying until it gets a 200 code. The server's lock flag then
 * decides whether the driver goes to the Deposit screen or back to MainActivity. A local
 * `activity` table row of "Deposit" short-circuits the whole screen: on start the driver is taken
 * offline and redirected there. The map shows the encoded route polyline with pickup and
 * destination markers.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.PolyUtil;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map callback and click listener. Most of its state is read from
 * getIntent() each time it is needed, so every extra must be present whenever the code that reads
 * it runs.
 */
public class OrderReceiveCSR extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    DatabaseHelper databaseHelper;
    /**
     * cursor_account is closed right after its first column is read. cursor_activity stays open
     * for the life of the activity, is swapped for a fresh query in saveHistory, and is closed in
     * onDestroy.
     */
    Cursor cursor_account, cursor_activity;
    /**
     * Taken from column 0 of the first `account` row. It is written into the new `activity` row
     * and passed on as the "id" extra to Deposit.
     */
    String id;
    String  type_price;
    /**
     * Starts as the launching intent, and its extras are forwarded when it is retargeted to
     * Deposit. The call case in onClick replaces it with a dial intent.
     */
    Intent intent;
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    GoogleMap gMap;
    RequestQueue requestQueue;
    /**
     * Created during construction on the main thread, so retries posted to it run on the main
     * looper. onDestroy clears them.
     */
    private Handler handler = new Handler();
    /**
     * Posted with a 3000 ms delay by each failure path of saveHistory, so every retry is a full
     * new request.
     */
    private Runnable saveHistoryAgain = new Runnable() {
        @Override
        public void run() {
            saveHistory();
        }
    };
    /**
     * Reads the local account id first, and the account table must have at least one row for
     * getString to succeed. It then either redirects straight to Deposit or builds the order
     * screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Multidex must be installed before super.onCreate so that classes from secondary dex
        // files can load during activity setup.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_receive_csr);
        requestQueue = Volley.newRequestQueue(this);

        databaseHelper = new DatabaseHelper(OrderReceiveCSR.this);
        // Only the first row of `activity` is read. An empty table takes the else branch, because
        // getCount is checked before getString.
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor_activity.moveToPosition(0);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);
        id = cursor_account.getString(0);
        cursor_account.close();
        intent = getIntent();

        // When the stored activity is "Deposit", nothing of the order screen is built. The driver
        // is taken offline, and the launching intent with its extras is retargeted to the class
        // named by that row.
        if(cursor_activity.getCount() >= 1 && cursor_activity.getString(0).equals("Deposit")){
            depositAction();
            intent.setClassName("beltanix.kencana.madani.investama.driver","beltanix.kencana.madani.investama.driver."+cursor_activity.getString(0));
            startActivity(intent);
            finish();
        }else{
            alertDialog = new AlertDialog.Builder(OrderReceiveCSR.this).create();
            alertDialog.setCancelable(false);

            progressDialog = new ProgressDialog(OrderReceiveCSR.this,R.style.ProgressDialogLoaderColor);

            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady runs later, once the fragment's map is ready. It reads the route and
            // coordinate extras at that time.
            mapFragment.getMapAsync(OrderReceiveCSR.this);

            final Button navigate = findViewById(R.id.open_navigate);

            TextView tv_id = findViewById(R.id.tv_id);
            tv_id.setText(getIntent().getStringExtra("phone"));

            TextView tv_price = findViewById(R.id.tv_price);
            // price_type must be present, because equals is called on it. Any value other than
            // "epay" is labelled as cash.
            type_price = getIntent().getStringExtra("price_type");
            if(type_price.equals("epay")){
                tv_price.setText("Rp "+getIntent().getStringExtra("price")+"\n(Smart Pay)");
            }else{
                tv_price.setText("Rp "+getIntent().getStringExtra("price")+"\n(Tunai)");
            }

            TextView tv_information = findViewById(R.id.tv_information);
            tv_information.setText(getIntent().getStringExtra("information"));

            TextView tv_pickup = findViewById(R.id.tv_pickup);
            tv_pickup.setText(getIntent().getStringExtra("pickup"));

            TextView tv_destination = findViewById(R.id.tv_destination);
            tv_destination.setText(getIntent().getStringExtra("destination"));

            navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The coordinates are parsed on each click, so pickup_lat and pickup_lng must
                    // hold decimal numbers when the button is pressed.
                    LatLng fromPositionPickup = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                            Double.parseDouble(getIntent().getStringExtra("pickup_lng")));


                    Uri gmmIntentUri = Uri.parse("google.navigation:q="+ fromPositionPickup.latitude + "," + fromPositionPickup.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Restricting the package makes the google.navigation URI open only in the
                    // Google Maps app, which starts turn-by-turn guidance to the pickup point.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });

            final SwipeButton swipeButtonDeal = findViewById(R.id.swipe_btn_deal);
            final SwipeButton swipeButtonPickup = findViewById(R.id.swipe_btn_pickup);
            final SwipeButton swipeButtonFinish = findViewById(R.id.swipe_btn_finish);

            // Only active == true is handled, so sliding the button back does nothing. The three
            // buttons are shown one at a time, which enforces the order deal, pickup, finish.
            swipeButtonDeal.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if(active){
                        // The shared alertDialog gets new button listeners here. setButton
                        // replaces whatever the reject path in onClick set earlier.
                        alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Terima",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                        DatabaseReference databaseReference = firebaseDatabase.getReference("Pickup_Passanger");
                                        // Accepting writes Status "receive" under this driver's
                                        // uid in Pickup_Passanger, then reveals the pickup button.
                                        databaseReference.child(FirebaseAuth.getInstance().getUid().toString()).child("Status").setValue("receive");

                                        swipeButtonDeal.setVisibility(View.GONE);
                                        swipeButtonPickup.setVisibility(View.VISIBLE);

                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tolak",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Declining deletes both the request and passenger nodes
                                        // for this driver. It then stops location updates and
                                        // returns to MainActivity.
                                        String uid  = FirebaseAuth.getInstance().getUid();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();

                                        stopService(new Intent(OrderReceiveCSR.this, GPSServiceCSR.class));
                                        startActivity(new Intent(OrderReceiveCSR.this, MainActivity.class));
                                        finish();

                                        dialog.cancel();
                                        dialog.dismiss();

                                    }
                                });

                        alertDialog.show();
                        // Must follow show(), because the dialog's buttons do not exist until the
                        // dialog has been created.
                        alertButtonCenterSetting();
                    }
                }
            });

            swipeButtonPickup.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if(active){
                        // Pickup has no server or Firebase side effect. It only swaps in the
                        // finish button.
                        swipeButtonPickup.setVisibility(View.GONE);
                        swipeButtonFinish.setVisibility(View.VISIBLE);
                    }
                }
            });

            swipeButtonFinish.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if(active){
                        // The finish button stays visible while saving. A retry loop may already
                        // be running when this is called.
                        saveHistory();
                    }
                }
            });
        }
    }

    /**
     * Shows the progress dialog and queues a POST to HTTP's ORDER_HISTORY URL with the form fields
     * built in getParams. A success response is parsed on the main thread, and the method
     * reschedules itself on failure. show() is repeated on every retry, which only refreshes the
     * message of a dialog that is already open.
     */
    private void saveHistory(){

        progressDialog.setMessage("Proses menyimpan data history.");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().ORDER_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try{

                    jsonObject = new JSONObject(response);
                    // The "data" field is read through getString and then parsed. This works
                    // whether the server sends it as an embedded JSON string or as a nested
                    // object, because getString yields the object's JSON text.
                    JSONObject data = new JSONObject(jsonObject.getString("data"));
                    if(data.getInt("code") == 200){

                        // lock == 1 sends the driver to the Deposit screen; any other value returns
                        // to MainActivity.
                        if(data.getInt("lock") == 1){
                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();

                            // The table is emptied before the insert, so it holds exactly one row:
                            // the "Deposit" marker. onCreate checks for this row on the next
                            // launch.
                            databaseHelper.getWritableDatabase().delete("activity",null,null);
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)",
                                    new String[]{"Deposit",id});

                            // The cursor is reopened because the old one does not reflect the
                            // delete and insert. getString(0) below must read the new row.
                            cursor_activity.close();
                            cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                            cursor_activity.moveToPosition(0);

                            stopService(new Intent(OrderReceiveCSR.this, GPSServiceCSR.class));

                            String uid  = FirebaseAuth.getInstance().getUid();
                            // Both branches mark the request finished in Firebase rather than
                            // deleting it, unlike the reject paths.
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).child("Status").setValue("finish");

                            // The target class is built from the activity row just inserted, which
                            // resolves to beltanix.kencana.madani.investama.driver.Deposit. The
                            // extras of the original order are kept, and id is added to them.
                            intent.setClassName("beltanix.kencana.madani.investama.driver","beltanix.kencana.madani.investama.driver."+cursor_activity.getString(0));
                            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing Deposit
                            // instance in the task instead of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("id", id);
                            startActivity(intent);
                            finish();

                        }else{



                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();

                            stopService(new Intent(OrderReceiveCSR.this, GPSServiceCSR.class));
                            String uid  = FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).child("Status").setValue("finish");

                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();

                        }

                        // Reached only after a 200 code. Failure paths leave the dialog open with
                        // a retry message until a later attempt succeeds.
                        progressDialog.dismiss();

                    }else{
                        // Each failed attempt (a non-200 code, a parse error or a network error)
                        // calls saveHistory again after 3 s, with no retry limit, so a server that
                        // keeps failing gets a request from this screen every 3 s until one
                        // succeeds.
                        handler.postDelayed(saveHistoryAgain, 3000);
                        progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                        Toast.makeText(getApplicationContext(), "Gagal terhubung keserver untuk menyimpan history !",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Vollley_History",""+e);
                    handler.postDelayed(saveHistoryAgain, 3000);
                    progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.postDelayed(saveHistoryAgain, 3000);
                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                Log.d("Vollley_History",""+error);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> json_order = new HashMap<>();

                json_order.put("Price", getIntent().getStringExtra("price"));
                json_order.put("distance", getIntent().getStringExtra("distance"));
                json_order.put("Price_Type", getIntent().getStringExtra("price_type"));
                json_order.put("Destination", getIntent().getStringExtra("destination"));
                json_order.put("Pickup", getIntent().getStringExtra("pickup"));
                json_order.put("Id_customer", getIntent().getStringExtra("phone"));
                // The fixed values mark this as a finished motorcycle trip in the csr working
                // type, with placeholder messages of "-".
                json_order.put("data_type", "finish");
                json_order.put("message_selection", "-");
                json_order.put("message_typing", "-");
                json_order.put("Id_Driver", getIntent().getStringExtra("phone_driver"));
                json_order.put("Type_Of_Order", "motorcycle");
                json_order.put("Working_Type", "csr");

                Map<String, String> params = new HashMap<String, String>();
                // Concatenating with "" calls JSONObject.toString(). Key order in the text follows
                // the HashMap and is not fixed.
                params.put("json_history", ""+new JSONObject(json_order));
                params.put("id_customer", getIntent().getStringExtra("phone"));
                params.put("id_driver", getIntent().getStringExtra("phone_driver"));
                params.put("distance", getIntent().getStringExtra("distance"));
                params.put("price", getIntent().getStringExtra("price"));
                // The first and second entries of API's KKMITO_API array are sent as api_id and
                // api_key.
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);

                return params;}
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Removing all callbacks stops a pending saveHistoryAgain from firing after the activity is
     * gone. Stopping the queue halts any further dispatch of requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        cursor_activity.close();
    }

    /**
     * Both buttons end up sharing one LayoutParams object with weight 10. With equal weights, the
     * button row splits the spare width evenly, so the two buttons are the same size.
     */
    private void alertButtonCenterSetting(){

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.weight = 10;
        positiveButton.setLayoutParams(positiveButtonLL);

        negativeButton.setLayoutParams(positiveButtonLL);

    }


    /**
     * PolyUtil.decode turns the Google encoded polyline string in polyline_latng into points. The
     * route is drawn 8 px wide in rgb(233, 94, 65), and pickup and destination markers use their
     * own drawables.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.rgb(233, 94, 65));
        polylineOptions.width(8);
        polylineOptions.addAll(PolyUtil.decode(getIntent().getStringExtra("polyline_latng")));

        gMap.addPolyline(polylineOptions);
        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                Double.parseDouble(getIntent().getStringExtra("pickup_lng")))
        ).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pickup)));

        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("destination_lat")),
                Double.parseDouble(getIntent().getStringExtra("destination_lng")))
        ).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_destination)));

        // The camera jumps to center on the pickup point, then animates to zoom level 10 around
        // that center.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                Double.parseDouble(getIntent().getStringExtra("pickup_lng")))));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(10));
    }


    /**
     * Left empty, so the back key cannot leave the order screen. The driver must accept, reject or
     * finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Dispatches on the clicked view's id. Call and message open the dialer and the SMS composer
     * for the customer's phone extra, and nothing is sent automatically.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_call:
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+getIntent().getStringExtra("phone")));
                startActivity(intent);
                break;
            case R.id.btn_message:
                Uri uri = Uri.parse("smsto:"+getIntent().getStringExtra("phone"));
                Intent message_sms = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(message_sms);
                break;
            case R.id.btn_reject:
                alertDialog.setMessage("Tolak tawaran dari customer");
                // In this dialog "Terima" only closes it. The rejection happens only through the
                // negative button, which does the same cleanup as declining in the deal step.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Terima",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tolak",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String uid  = FirebaseAuth.getInstance().getUid();
                                FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
                                FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();

                                stopService(new Intent(OrderReceiveCSR.this, GPSServiceCSR.class));
                                startActivity(new Intent(OrderReceiveCSR.this, MainActivity.class));
                                finish();

                                dialog.cancel();
                                dialog.dismiss();

                            }
                        });

                alertDialog.show();
                alertButtonCenterSetting();
                break;
        }
    }

    /**
     * Stops all five GPS services and deletes this driver's uid from every Driver_Available list
     * and both pickup nodes. This takes the driver fully offline before the Deposit screen opens.
     * FirebaseAuth must have a signed-in user, because uid is passed to child().
     */
    public void depositAction(){
        String uid =FirebaseAuth.getInstance().getUid();

        stopService(new Intent(this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));

        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
    }
}
