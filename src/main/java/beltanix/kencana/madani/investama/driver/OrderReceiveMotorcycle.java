/*
 * Shows one motorcycle ride order to a driver and moves it through three steps: accept, pickup and
 * finish. On creation it reads the first row of the local `activity` table. If that row names
 * "Deposit", it clears the driver's Firebase availability and order nodes and jumps straight to
 * that screen. Otherwise it fills the screen from the launching intent's extras, draws the route
 * once the map is ready and chains three swipe buttons, each revealing the next. The last swipe
 * posts a history record through Volley and retries every 3 s until the server returns code 200,
 * then opens either the Deposit screen or the main activity. The launching intent is shared state:
 * its extras feed the labels, the map and the request, and the same object is reused to start the
 * next screen.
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
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.PolyUtil;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderReceiveMotorcycle extends AppCompatActivity implements OnMapReadyCallback,View.OnClickListener {
    /**
     * cursor_activity stays open for the activity's whole life and is reopened after a successful
     * save; onDestroy closes it. cursor_account is closed as soon as the id is read.
     */
    Cursor cursor_activity,cursor_account;
    /**
     * id is column 0 of the first `account` row and is written into the new `activity` row after a
     * save; type_price holds the "price_type" extra.
     */
    String id,type_price;
    GoogleMap gMap;
    Intent intent;
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    DatabaseHelper databaseHelper;
    RequestQueue requestQueue;
    /**
     * The handler is built during field initialisation on the thread creating the activity, so
     * retries posted to it run there.
     */
    private Handler handler = new Handler();
    /**
     * This single runnable is posted for every retry. onDestroy removes all handler callbacks, so
     * no retry fires after the activity is destroyed.
     */
    private Runnable saveHistoryAgain = new Runnable() {
        @Override
        public void run() {
            saveHistory();
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // MultiDex is installed before super.onCreate so classes from secondary dex files can load
        // from here on.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_receive);
        requestQueue = Volley.newRequestQueue(this);
        databaseHelper = new DatabaseHelper(this);
        // moveToPosition(0) on an empty table leaves the cursor unpositioned; the getCount() check
        // below runs first and keeps getString(0) from being reached in that case.
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        cursor_activity.moveToPosition(0);
        // Reading column 0 right after moving to row 0 requires at least one row in `account`.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToPosition(0);
        id = cursor_account.getString(0);
        cursor_account.close();
        intent = getIntent();
        if (cursor_activity.getCount()>=1 && cursor_activity.getString(0).equals("Deposit")){
            // Availability and order data are cleared in Firebase before leaving, so this driver
            // is no longer listed while on the Deposit screen.
            depositAction();
            // The target class is the package name plus the stored value, e.g. "Deposit" becomes
            // beltanix.kencana.madani.investama.driver.Deposit. Reusing the incoming intent keeps
            // its extras.
            intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver."+cursor_activity.getString(0));
            startActivity(intent);
            finish();
        } else {

            // One dialog is shared by the swipe prompt and the reject button; each setButton call
            // replaces the earlier listener. Because it is not cancelable, the driver must press
            // one of its buttons.
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            // Used only by saveHistory, which shows it and then changes its text on each retry.
            progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor);


            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The route and markers are drawn later, in onMapReady, when the map is loaded.
            mapFragment.getMapAsync(this);
            Button btn_navigate = findViewById(R.id.open_navigate);
            TextView tv_id = findViewById(R.id.tv_id);
            // The "phone" extra identifies the customer here and is reused for the call, the SMS
            // and the history fields.
            tv_id.setText(getIntent().getStringExtra("phone"));
            TextView tv_price = findViewById(R.id.tv_price);
            type_price = getIntent().getStringExtra("price_type");
            // The "price_type" extra must be present. For example, price "15000" with "epay" shows
            // "Rp 15000" over "(Smart Pay)"; any other type shows "(Tunai)".
            if (type_price.equals("epay")){
                tv_price.setText("Rp "+ getIntent().getStringExtra("price") +"\n(Smart Pay)");
            } else {
                tv_price.setText("Rp "+ getIntent().getStringExtra("price")+"\n(Tunai)");
            }
            TextView tv_information = findViewById(R.id.tv_information);
            tv_information.setText(getIntent().getStringExtra("information"));
            TextView tv_pickup = findViewById(R.id.tv_pickup);
            tv_pickup.setText(getIntent().getStringExtra("pickup"));
            TextView tv_destination = findViewById(R.id.tv_destination);
            tv_destination.setText(getIntent().getStringExtra("destination"));

            btn_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Coordinates come as string extras and are parsed as doubles; for example
                    // "-6.2" and "106.8" give "google.navigation:q=-6.2,106.8". Setting the
                    // package sends the intent to the Google Maps app for turn-by-turn navigation
                    // to the pickup point.
                    LatLng pickup = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),Double.parseDouble(getIntent().getStringExtra("pickup_lng")));
                    String uri_navigation = "google.navigation:q=" + pickup.latitude + "," + pickup.longitude;
                    Uri uri = Uri.parse(uri_navigation);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
            });

            // The three buttons form a sequence: each handler hides its own button and shows the
            // next, so finish can only be swiped after pickup, and pickup only after accepting.
            final SwipeButton swipeButtonDeal = findViewById(R.id.swipe_btn_deal);
            final SwipeButton swipeButtonPickup = findViewById(R.id.swipe_btn_pickup);
            final SwipeButton swipeButtonFinish = findViewById(R.id.swipe_btn_finish);
            swipeButtonDeal.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    // Only the swipe into the active state acts; the inactive state change does
                    // nothing.
                    if (active){
                        alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Accepting writes "receive" to this driver's
                                        // Pickup_Passanger Status node. The node key is the
                                        // signed-in user's uid, so a signed-in user is needed.
                                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(FirebaseAuth.getInstance().getUid().toString()).child("Status").setValue("receive");
                                        swipeButtonDeal.setVisibility(View.GONE);
                                        swipeButtonPickup.setVisibility(View.VISIBLE);
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String id = FirebaseAuth.getInstance().getUid();
                                        // Rejecting deletes both the request and the passenger
                                        // node for this uid, stops the motorcycle GPS service and
                                        // returns to the main activity.
                                        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(id).removeValue();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(id).removeValue();
                                        stopService(new Intent(OrderReceiveMotorcycle.this, GPSServiceMotorcycle.class));
                                        startActivity(new Intent(OrderReceiveMotorcycle.this, MainActivity.class));
                                        finish();
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        // This must run after show(), because AlertDialog.getButton returns the
                        // buttons only once the dialog has been created.
                        alertButtonCenterSetting();
                    }
                }
            });
            swipeButtonPickup.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if (active){
                        swipeButtonPickup.setVisibility(View.GONE);
                        swipeButtonFinish.setVisibility(View.VISIBLE);
                    }
                }
            });
            swipeButtonFinish.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if (active){
                        // Starts the save; any failure is retried through the handler, not by
                        // swiping again.
                        saveHistory();
                    }
                }
            });
        }
    }
    /**
     * Shows the progress dialog and queues one POST. Each failure path posts saveHistoryAgain,
     * which calls this method again and builds a new request with the same parameters. There is no
     * retry limit.
     */
    private void saveHistory(){
        final StringRequest strRequest;
        progressDialog.setMessage("Proses menyimpan data history.");
        progressDialog.show();
        // The URL comes from HTTP.ORDER_HISTORY. The body is form-encoded from the map returned by
        // getParams below.
        strRequest = new StringRequest(Request.Method.POST, new HTTP().ORDER_HISTORY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {

                            JSONObject jsonObject = new JSONObject(s);
                            // "data" may be a nested object or a string holding one; getString
                            // returns JSON text either way. For example
                            // {"data":{"code":200,"lock":1}} gives code 200 and lock 1.
                            JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                            if (jsonObjectData.getInt("code") == 200) {
                                // lock 1 sends the driver to the Deposit screen; any other value
                                // returns to the main activity.
                                if (jsonObjectData.getInt("lock") == 1){
                                    Toast.makeText(getApplicationContext(),"History tersimpan !",Toast.LENGTH_SHORT).show();
                                    // The table is emptied and then given exactly one ("Deposit",
                                    // id) row, so a later onCreate of this activity takes the
                                    // redirect branch.
                                    databaseHelper.getWritableDatabase().delete("activity",null,null);
                                    databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)",new String[]{"Deposit",id});
                                    cursor_activity.close();
                                    // The cursor is reopened so that column 0 read below is the
                                    // freshly stored "Deposit".
                                    cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
                                    cursor_activity.moveToPosition(0);

                                    stopService(new Intent(OrderReceiveMotorcycle.this, GPSServiceMotorcycle.class));

                                    String uid = FirebaseAuth.getInstance().getUid();
                                    // The request's Status is set to "finish" rather than removed,
                                    // unlike on reject.
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).child("Status").setValue("finish");

                                    // Reuses the launching intent so its extras travel on. The
                                    // target class is built from the stored value, and the driver
                                    // id is added as the "id" extra.
                                    intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("id", id);
                                    startActivity(intent);
                                    finish();

                                } else {
                                    Toast.makeText(getApplicationContext(),"History tersimpan !",Toast.LENGTH_SHORT).show();
                                    stopService(new Intent(OrderReceiveMotorcycle.this, GPSServiceMotorcycle.class));

                                    String id = FirebaseAuth.getInstance().getUid();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request").child(id).child("Status").setValue("finish");

                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    finish();

                                }
                                // Dismissed after either success branch, including after finish()
                                // has been called.
                                progressDialog.dismiss();
                            } else {
                                // Any response other than 200 sends the whole request again after
                                // 3 s. The dialog stays open and only its text changes.
                                handler.postDelayed(saveHistoryAgain, 3000);
                                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                                Toast.makeText(getApplicationContext(),"Gagal terhubung keserver untuk menyimpan history !",Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // An unparsable response is retried in the same way as a non-200 code,
                            // but without a toast.
                            e.printStackTrace();
                            Log.d("Vollley_History",""+e);
                            handler.postDelayed(saveHistoryAgain, 3000);
                            progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors follow the same 3 s retry, and the progress dialog stays
                // open.
                handler.postDelayed(saveHistoryAgain, 3000);
                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                Log.d("Vollley_History",""+error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Price",getIntent().getStringExtra("price"));
                params.put("distance",getIntent().getStringExtra("distance"));
                params.put("Price_Type",getIntent().getStringExtra("price_type"));
                params.put("Destination",getIntent().getStringExtra("destination"));
                params.put("Pickup",getIntent().getStringExtra("pickup"));
                params.put("Id_customer",getIntent().getStringExtra("phone"));
                // Fixed values: the record type is "finish" and both message fields carry "-".
                params.put("data_type","finish");
                params.put("message_selection","-");
                params.put("message_typing","-");
                params.put("Id_Driver",getIntent().getStringExtra("phone_driver"));
                params.put("Type_Of_Order","motorcycle");
                params.put("Working_Type","ojek");

                Map<String, String> paramsMain = new HashMap<>();
                paramsMain.put("json_history",""+new JSONObject(params));
                paramsMain.put("id_customer",getIntent().getStringExtra("phone"));
                paramsMain.put("id_driver",getIntent().getStringExtra("phone_driver"));
                paramsMain.put("distance",getIntent().getStringExtra("distance"));
                paramsMain.put("price",getIntent().getStringExtra("price"));
                // Element 0 of the API pair goes in as api_id and element 1 as api_key.
                paramsMain.put("api_id",new API().KKMITO_API[0]);
                paramsMain.put("api_key",new API().KKMITO_API[1]);
                return paramsMain;
            }
        };

        requestQueue.add(strRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending retries are dropped first, so saveHistory cannot run against a stopped queue or
        // a closed cursor.
        handler.removeCallbacksAndMessages(null);
        // Stopping the queue halts its dispatchers, so queued requests are not sent after
        // destruction.
        requestQueue.stop();
        cursor_activity.close();
    }

    /**
     * Both dialog buttons get the same LayoutParams object with weight 10, so they share the row
     * width equally.
     */
    private void alertButtonCenterSetting() {
        Button btn_positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btn_negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_positive.getLayoutParams();
        layoutParams.weight = 10;
        btn_positive.setLayoutParams(layoutParams);
        btn_negative.setLayoutParams(layoutParams);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.rgb(233, 94, 65));
        polylineOptions.width(8);
        polylineOptions.addAll(PolyUtil.decode(getIntent().getStringExtra("polyline_latng")));

        gMap.addPolyline(polylineOptions);
        LatLng pickup = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),Double.parseDouble(getIntent().getStringExtra("pickup_lng")));
        gMap.addMarker(new MarkerOptions().position(pickup).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pickup)));
        LatLng destination = new LatLng(Double.parseDouble(getIntent().getStringExtra("destination_lat")),Double.parseDouble(getIntent().getStringExtra("destination_lng")));
        gMap.addMarker(new MarkerOptions().position(destination).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_destination)));
        gMap.moveCamera(CameraUpdateFactory.newLatLng(pickup));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(10));
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_reject) {
            alertDialog.setMessage("Tolak tawaran dari customer");
            // In this reject prompt the positive button only closes the dialog, so the driver
            // stays on the order.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String id = FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(id).removeValue();
                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(id).removeValue();
                            stopService(new Intent(OrderReceiveMotorcycle.this, GPSServiceMotorcycle.class));
                            startActivity(new Intent(OrderReceiveMotorcycle.this, MainActivity.class));
                            finish();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            alertButtonCenterSetting();
        } else if (i == R.id.btn_call) {
            // ACTION_DIAL opens the dialer with the customer's number filled in but does not place
            // the call, so no call permission is needed.
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getIntent().getStringExtra("phone")));
            startActivity(intent);
        } else if (i == R.id.btn_message) {
            // The smsto: URI opens a messaging app addressed to the customer's number.
            Uri uri = Uri.parse("smsto:" + getIntent().getStringExtra("phone"));
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        }
    }

    /**
     * Stops all five GPS services and removes this uid from all five Driver_Available nodes, as
     * well as from the Pickup_Request and Pickup_Passanger nodes.
     */
    public void depositAction(){
        String id = FirebaseAuth.getInstance().getUid();
        stopService(new Intent(this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(id).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(id).removeValue();

    }

    /**
     * The empty body disables the back key, so the screen is left only through the reject, finish
     * or Deposit redirect paths.
     */
    @Override
    public void onBackPressed() {

    }
}
