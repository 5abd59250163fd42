/*
 * Shows an accepted DCI motorcycle order to the driver: a map with the route and the pickup and
 * destination markers, customer details taken from the launching Intent's extras, and three swipe
 * buttons that step through accept, pickup and finish. In onCreate it reads the driver id from the
 * local `account` table and the first row of the `activity` table. If that row is "Deposit", it
 * clears the driver's Firebase availability and pickup data and jumps straight to the activity
 * that row names. Finishing posts the trip to the history endpoint through Volley, retrying on
 * failure, and then goes to Deposit or MainActivity depending on the server's lock flag. The
 * Intent extras are the shared input read by onCreate, onMapReady, the click handlers and
 * getParams.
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

/**
 * Serves as its own map callback and click listener. onClick dispatches on the ids btn_reject,
 * btn_message and btn_call.
 */
public class OrderReceiveDCI extends AppCompatActivity
        implements OnMapReadyCallback,
        View.OnClickListener {

    /**
     * Assigned only in onMapReady, once the map fragment finishes loading asynchronously.
     */
    GoogleMap gMap;

    /**
     * cursor_activity stays open for the activity's lifetime: saveHistory re-queries it after
     * rewriting the table, and onDestroy closes it. cursor_account is closed as soon as the id has
     * been read.
     */
    Cursor cursor_activity,cursor_account;
    DatabaseHelper databaseHelper;

    AlertDialog alertDialog;
    /**
     * id is column 0 of the first `account` row. type_price holds the "price_type" extra, where
     * only "epay" is treated specially.
     */
    String id,type_price;

    /**
     * Starts as the launching Intent. The redirect paths retarget this same object with
     * setClassName, so its extras travel to the next activity. The btn_call case replaces it with
     * a dial Intent.
     */
    Intent intent;

    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    /**
     * The single Runnable instance is what lets onDestroy cancel a pending retry with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private Runnable saveHistoryAgain = new Runnable() {
        @Override
        public void run() {
            saveHistory();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Installs MultiDex before super.onCreate, so classes in secondary dex files are loadable
        // from the first framework callback onward.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_receive_dci);
        requestQueue = Volley.newRequestQueue(this);

        this.databaseHelper = new DatabaseHelper(this);

        // moveToPosition(0) places the cursor on the first row, so getString(0) reads the stored
        // activity name.
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        cursor_activity.moveToPosition(0);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToPosition(0);
        // Precondition: `account` holds at least one row, because this read has no count check.
        id = cursor_account.getString(0);
        cursor_account.close();

        intent = getIntent();
        // The count test comes first, so short-circuiting skips getString on an empty table. For
        // example, the row "Deposit" becomes the class name
        // beltanix.kencana.madani.investama.driver.Deposit. The return after finish() keeps the
        // rest of onCreate from running.
        if(cursor_activity.getCount()>=1 && cursor_activity.getString(0).equals("Deposit")){
            depositAction();
            intent.setClassName("beltanix.kencana.madani.investama.driver",
                    "beltanix.kencana.madani.investama.driver."+cursor_activity.getString(0));
            startActivity(intent);
            finish();
            return;
        }

        // One dialog is shared by the deal swipe and btn_reject, and each setButton call replaces
        // the earlier listener. Because it is not cancelable, the driver must press one of its
        // buttons.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        final Button btn_navigate = findViewById(R.id.open_navigate);

        TextView tv_id = findViewById(R.id.tv_id);
        tv_id.setText(getIntent().getStringExtra("phone"));

        TextView tv_price = findViewById(R.id.tv_price);
        type_price = getIntent().getStringExtra("price_type");
        // The "price_type" extra must be present, since equals is called on it. Any value other
        // than "epay" gets the "(Tunai)" label.
        if(type_price.equals("epay")){
            tv_price.setText("Rp " + getIntent().getStringExtra("price")+"\n(Smart Pay)");
        }else{
            tv_price.setText("Rp " + getIntent().getStringExtra("price")+"\n(Tunai)");
        }

        TextView tv_information = findViewById(R.id.tv_information);
        tv_information.setText(getIntent().getStringExtra("information"));

        TextView tv_pickup = findViewById(R.id.tv_pickup);
        tv_pickup.setText(getIntent().getStringExtra("pickup"));

        TextView tv_destination = findViewById(R.id.tv_destination);
        tv_destination.setText(getIntent().getStringExtra("destination"));

        btn_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pickup_lat and pickup_lng arrive as strings and are parsed on each click. A
                // value such as "-6.2" and "106.8" yields the URI google.navigation:q=-6.2,106.8.
                LatLng customer = new LatLng(
                        Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                        Double.parseDouble(getIntent().getStringExtra("pickup_lng"))
                );
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+customer.latitude+","+customer.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the package makes the navigation URI open only in the Google Maps
                // app.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        // Each stage hides its own button and reveals the next, which fixes the order deal →
        // pickup → finish.
        final SwipeButton swipeButtonDeal = findViewById(R.id.swipe_btn_deal);
        final SwipeButton swipeButtonPickup = findViewById(R.id.swipe_btn_pickup);
        final SwipeButton swipeButtonFinish = findViewById(R.id.swipe_btn_finish);

        swipeButtonDeal.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Only the active state acts; a swipe that deactivates the button does nothing.
                if (active){
                    alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Terima",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The driver's Firebase uid keys the node, and Status
                                    // "receive" under Pickup_Passanger marks the offer as
                                    // accepted.
                                    String user_id_driver = FirebaseAuth.getInstance().getUid().toString();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                            .child(user_id_driver).child("Status").setValue("receive");

                                    swipeButtonDeal.setVisibility(View.GONE);
                                    swipeButtonPickup.setVisibility(View.VISIBLE);
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tolak",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rejecting deletes both pickup nodes for this driver, stops
                                    // the DCI GPS service and returns to MainActivity.
                                    String user_id_driver = FirebaseAuth.getInstance().getUid();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request")
                                            .child(user_id_driver).removeValue();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                            .child(user_id_driver).removeValue();

                                    stopService(new Intent(OrderReceiveDCI.this,GPSServiceDCI.class));

                                    startActivity(new Intent(OrderReceiveDCI.this,
                                            MainActivity.class));
                                    finish();

                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            });
                    // The dialog's buttons exist only after show(), so the layout adjustment must
                    // come after it.
                    alertDialog.show();

                    // Set Center Button Layout
                    alertButtonCenterSetting();
                }
            }
        });

        swipeButtonPickup.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active){
                    swipeButtonPickup.setVisibility(View.GONE);
                    swipeButtonFinish.setVisibility(View.VISIBLE);
                }
            }
        });

        swipeButtonFinish.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active){
                    // Only the final swipe saves history. Every later transition happens in
                    // saveHistory's response handling.
                    saveHistory();
                }
            }
        });

    }

    /**
     * Posts the finished trip to the history endpoint and retries until it succeeds. Every failure
     * path (non-200 code, bad JSON, network error) calls saveHistory() again after 3 s with no
     * retry limit, so an unreachable server keeps getting a request every 3 s while the dialog stays
     * up.
     */
    private void saveHistory(){
        progressDialog.setMessage("Proses menyimpan data history.");
        // The dialog stays up across retries; the failure paths only change its message, and only
        // a 200 response dismisses it.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                new HTTP().ORDER_HISTORY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // The response is expected to carry a "data" value that parses as JSON
                            // again. For example, {"data":{"code":200,"lock":1}} takes the lock
                            // branch, and a code of 500 schedules a retry.
                            JSONObject object = new JSONObject(s);
                            JSONObject data = new JSONObject(object.getString("data"));
                            if(data.getInt("code") == 200){
                                // When lock is 1 the local activity is switched to Deposit and the
                                // driver is sent there. Any other lock value just finishes the
                                // trip and returns to MainActivity.
                                if(data.getInt("lock")==1){
                                    Toast.makeText(getApplicationContext(),"History tersimpan !",Toast.LENGTH_SHORT).show();

                                    //  Update Activity
                                    databaseHelper.getWritableDatabase().delete("activity",null,null);
                                    databaseHelper.getWritableDatabase().execSQL(
                                            "INSERT INTO `activity` (`java`, `id`) VALUES (?,?)",
                                            new String[]{"Deposit",id}
                                    );
                                    // The old cursor still reflects the earlier query, so it is
                                    // closed and re-queried before its value builds the class
                                    // name.
                                    cursor_activity.close();
                                    cursor_activity = databaseHelper.getReadableDatabase()
                                            .rawQuery("SELECT * FROM `activity`",null);
                                    cursor_activity.moveToPosition(0);


                                    // Reset Activity
                                    stopService(new Intent(OrderReceiveDCI.this,GPSServiceDCI.class));

                                    String user_id_driver = FirebaseAuth.getInstance().getUid();
                                    // Both success branches mark Pickup_Request/<uid>/Status as
                                    // "finish".
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request")
                                            .child(user_id_driver).child("Status").setValue("finish");

                                    // Column 0 is now "Deposit", so the target is
                                    // ...driver.Deposit. The retargeted Intent keeps the order
                                    // extras and gains "id", and CLEAR_TOP removes activities
                                    // stacked above an existing instance.
                                    intent.setClassName("beltanix.kencana.madani.investama.driver",
                                            "beltanix.kencana.madani.investama.driver."+
                                                    cursor_activity.getString(0));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("id",id);
                                    startActivity(intent);
                                    finish();
                                }else{
                                    Toast.makeText(getApplicationContext(),"History tersimpan !",Toast.LENGTH_SHORT).show();

                                    // Reset Activity
                                    stopService(new Intent(OrderReceiveDCI.this,GPSServiceDCI.class));

                                    String user_id_driver = FirebaseAuth.getInstance().getUid();
                                    FirebaseDatabase.getInstance().getReference("Pickup_Request")
                                            .child(user_id_driver).child("Status").setValue("finish");

                                    startActivity(new Intent(getApplicationContext(),MainActivity.class));
                                    finish();
                                }
                                progressDialog.dismiss();
                                return;
                            }else{
                                // A code other than 200 posts the same Runnable after 3000 ms,
                                // which calls saveHistory again and re-sends the whole request.
                                handler.postDelayed(saveHistoryAgain, 3000);
                                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                                Toast.makeText(getApplicationContext(),"Gagal terhubung keserver untuk menyimpan history !",Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A malformed body, or missing "data", "code" or "lock" fields, takes
                            // the same 3 s retry path.
                            e.printStackTrace();
                            Log.d("Vollley_History",""+e);
                            handler.postDelayed(saveHistoryAgain, 3000);
                            progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP errors from Volley also retry after 3 s, while the progress
                // dialog stays shown.
                handler.postDelayed(saveHistoryAgain, 3000);
                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                Log.d("Vollley_History",""+volleyError);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body, so the extras are read on
                // each attempt. The fixed values mark the record as a finished DCI motorcycle
                // order with "-" as placeholder message fields.
                Map<String,String> json_history = new HashMap<>();

                json_history.put("Price",getIntent().getStringExtra("price"));
                json_history.put("distance",getIntent().getStringExtra("distance"));
                json_history.put("Price_Type",getIntent().getStringExtra("price_type"));
                json_history.put("Destination",getIntent().getStringExtra("destination"));
                json_history.put("Pickup",getIntent().getStringExtra("pickup"));
                json_history.put("Id_customer",getIntent().getStringExtra("phone"));
                json_history.put("data_type","finish");
                json_history.put("message_selection","-");
                json_history.put("message_typing","-");
                json_history.put("Id_Driver",getIntent().getStringExtra("phone_driver"));
                json_history.put("Type_Of_Order","motorcycle");
                json_history.put("Working_Type","dci");

                Map<String,String> params = new HashMap<>();
                // The inner map is sent as one form field holding its JSON text, alongside flat
                // copies of the customer, driver, distance and price.
                params.put("json_history",""+new JSONObject(json_history));
                params.put("id_customer",getIntent().getStringExtra("phone"));
                params.put("id_driver",getIntent().getStringExtra("phone_driver"));
                params.put("distance",getIntent().getStringExtra("distance"));
                params.put("price",getIntent().getStringExtra("price"));
                // api_id and api_key come from entries 0 and 1 of API().KKMITO_API.
                params.put("api_id"
                        ,new API().KKMITO_API[0]);
                params.put("api_key",new API().KKMITO_API[1]);

                return params;
            }
        };
        // Volley runs the request off the main thread and delivers onResponse and onErrorResponse
        // back on the main thread, so the UI and database calls above run there.
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending callbacks stops a scheduled retry from firing after the activity
        // is gone. Stopping the queue halts further dispatch.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        cursor_activity.close();
    }

    private void alertButtonCenterSetting(){
        // Precondition: the dialog has been shown, otherwise getButton has no buttons to return.
        final Button buttonbackground = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonboring = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonbackground.getLayoutParams();
        // The positive button's LinearLayout params, with weight 10, are applied to both buttons.
        // Sharing the same object gives them equal weight and equal width.
        layoutParams.weight = 10;

        buttonbackground.setLayoutParams(layoutParams);
        buttonboring.setLayoutParams(layoutParams);
    }

    /**
     * Left empty, so the back key does nothing. The driver leaves only through the swipe flow or a
     * reject dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        PolylineOptions polylineOptions = new PolylineOptions();
        // The route is drawn in an orange-red colour, rgb(233,94,65), with a stroke width of 8
        // pixels.
        polylineOptions.color(Color.rgb(233,94,65));
        polylineOptions.width(8);

        // "polyline_latng" holds an encoded polyline string, which PolyUtil.decode expands into
        // the LatLng points of the route.
        polylineOptions.addAll(PolyUtil.decode(getIntent().getStringExtra("polyline_latng")));

        gMap.addPolyline(polylineOptions);

        gMap.addMarker(new MarkerOptions().position(
                new LatLng(
                        Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                        Double.parseDouble(getIntent().getStringExtra("pickup_lng")))
        ).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pickup)));

        gMap.addMarker(new MarkerOptions().position(
                new LatLng(
                        Double.parseDouble(getIntent().getStringExtra("destination_lat")),
                        Double.parseDouble(getIntent().getStringExtra("destination_lng")))
        ).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_destination)));

        // The camera centres on the pickup point first, then animates to zoom level 10 around it.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                Double.parseDouble(getIntent().getStringExtra("pickup_lat")),
                Double.parseDouble(getIntent().getStringExtra("pickup_lng"))

        )));

        // Zoom in the Google Map
        gMap.animateCamera(CameraUpdateFactory.zoomTo(10));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Both buttons are rebuilt on the shared dialog here. The positive button only closes
            // it, while the negative button runs the same removal and exit as the deal dialog's
            // reject.
            case R.id.btn_reject:
                alertDialog.setMessage("Tolak tawaran dari customer");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Terima",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Tolak",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String user_id_driver = FirebaseAuth.getInstance().getUid();
                                FirebaseDatabase.getInstance().getReference("Pickup_Request")
                                        .child(user_id_driver).removeValue();
                                FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                        .child(user_id_driver).removeValue();

                                stopService(new Intent(OrderReceiveDCI.this,GPSServiceDCI.class));

                                startActivity(new Intent(OrderReceiveDCI.this,
                                        MainActivity.class));
                                finish();

                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                // Set Center Button Layout
                alertButtonCenterSetting();
                break;

            case R.id.btn_message:
                // Opens an SMS composer addressed to the "phone" extra.
                Uri uri = Uri.parse("smsto:"+getIntent().getStringExtra("phone"));
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                break;

            case R.id.btn_call:
                // ACTION_DIAL only pre-fills the dialer, so the driver still has to press call.
                this.intent = new Intent(Intent.ACTION_DIAL);
                this.intent.setData(Uri.parse("tel:" +
                        ""+getIntent().getStringExtra("phone")));
                startActivity(this.intent);
                break;
        }
    }

    public void depositAction(){
        // Reached only from onCreate's Deposit redirect. It stops all five GPS services and
        // removes this uid from the five Driver_Available_* nodes and both pickup nodes, so the
        // driver is listed nowhere while in Deposit.
        String user_id_driver = FirebaseAuth.getInstance().getUid();
        //  Stop every GPS service
        stopService(new Intent(OrderReceiveDCI.this,GPSServiceMotorcycle.class));
        stopService(new Intent(OrderReceiveDCI.this,GPSServiceCourier.class));
        stopService(new Intent(OrderReceiveDCI.this,GPSServiceCSR.class));
        stopService(new Intent(OrderReceiveDCI.this,GPSServiceDCI.class));
        stopService(new Intent(OrderReceiveDCI.this,GPSServiceShop.class));

        //  Remove driver availability and pickup data
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request")
                .child(user_id_driver).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                .child(user_id_driver).removeValue();
    }
}
