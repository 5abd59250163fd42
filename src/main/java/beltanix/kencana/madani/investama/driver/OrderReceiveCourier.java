/*
 * Shows a courier order the driver has received, and walks the driver through accepting it,
 * picking it up and finishing it. On start it reads the driver id and any pending activity row
 * from the local SQLite database. If that row says "Deposit", it clears the driver's Firebase
 * entries and jumps straight to the screen named by the row. Otherwise it fills the views and the
 * map from the launching intent's extras and reveals three swipe buttons one after another. The
 * last swipe calls saveHistory, which posts the order to the server every 3 s until it gets code
 * 200, then clears Firebase state and moves on. The launching intent, the activity cursor and the
 * retry handler are shared fields that onDestroy releases.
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

public class OrderReceiveCourier extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * One dialog is shared by the deal swipe and the reject button; each use calls setButton
     * again, so the listeners of the last caller replace earlier ones.
     */
    AlertDialog alertDialog;
    /**
     * First column of the first account row; saveHistory stores it in the new activity row and
     * passes it on as the "id" extra.
     */
    String id;
    GoogleMap gMap;
    /**
     * Starts as the launching intent so its order extras travel along when it is retargeted to
     * another screen; the call button replaces it with a dial intent.
     */
    Intent intent;
    String type_price;
    DatabaseHelper databaseHelper;
    /**
     * cursor_account is closed as soon as the id is read; cursor_activity stays open for the
     * activity's life, may be replaced in saveHistory, and is closed in onDestroy.
     */
    Cursor cursor_activity, cursor_account;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    /**
     * Retries of saveHistory are posted on this handler so onDestroy can cancel any that are still
     * pending.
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
        // MultiDex is installed before super.onCreate so classes in secondary dex files are
        // loadable during the rest of startup.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_receive_courier);
        // One request queue per activity instance; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);

        /**
         * Init database
         */
        databaseHelper = new DatabaseHelper(this);
        // moveToPosition(0) only positions the cursor; the activity table may be empty, so its row
        // is read only after the getCount check below.
        cursor_activity=databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor_activity.moveToPosition(0);
        cursor_account=databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);
        // Reading without a count check requires at least one account row; on an empty table the
        // cursor sits past the end and getString throws.
        id= cursor_account.getString(0);
        cursor_account.close();
        /**
         * Data activity
         */
        intent=getIntent();
        // Only the value "Deposit" redirects; an empty table or any other value falls through to
        // the normal order screen.
        if(cursor_activity.getCount()>=1) {
            if (cursor_activity.getString(0).equals("Deposit")) {
                // Drops the driver from every availability and request node before leaving for the
                // deposit screen.
                depositAction();
                // The target class name is built from the stored value, so a row value of
                // "Deposit" opens beltanix.kencana.madani.investama.driver.Deposit, with the
                // original order extras carried along.
                intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0));
                startActivity(intent);
                // The return stops the rest of onCreate from inflating views and binding listeners
                // on an activity that is already finishing.
                finish();
                return;
            }
        }
        alertDialog=new AlertDialog.Builder(OrderReceiveCourier.this).create();
        // Not cancellable, so the driver must press one of the two buttons to close it.
        alertDialog.setCancelable(false);
        progressDialog=new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Drawing happens later in onMapReady, once the map is ready.
        mapFragment.getMapAsync(OrderReceiveCourier.this);
        Button btnRoute = findViewById(R.id.open_navigate);
        /**
         * Show phone number
         */
        TextView tvId = findViewById(R.id.tv_id);
        tvId.setText(getIntent().getStringExtra("phone"));
        /**
         * Show order price
         */
        TextView tvPrice = findViewById(R.id.tv_price);
        // The "price_type" extra must be present, since equals is called on it directly; "epay"
        // picks the first label and any other value the cash label.
        type_price=getIntent().getStringExtra("price_type");
        /**
         * Show payment type in order
         */
        if(type_price.equals("epay")){
            tvPrice.setText("Rp "+getIntent().getStringExtra("price")+"\n(Smart Pay)");
        }
        else{
            tvPrice.setText("Rp "+getIntent().getStringExtra("price")+"\n(Tunai)");
        }
        TextView tvinfo = findViewById(R.id.tv_information);
        tvinfo.setText(getIntent().getStringExtra("information"));
        /**
         * Show pickup location
         */
        TextView tvPickup = findViewById(R.id.tv_pickup);
        tvPickup.setText(getIntent().getStringExtra("pickup"));
        /**
         * Show destination location
         */
        TextView tvDestination = findViewById(R.id.tv_destination);
        tvDestination.setText(getIntent().getStringExtra("destination"));
        /**
         * Buat driver open google map in navigate
         */
        btnRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation always targets the pickup point, not the destination; the coordinates
                // are parsed from string extras on each click.
                LatLng pickupPosition = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),Double.parseDouble(getIntent().getStringExtra("pickup_lng")));
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+pickupPosition.latitude+","+pickupPosition.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package limits the intent to the Google Maps app instead of letting
                // the system offer a chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });
        /**
         * Init driver action to deal or reject
         */
        final SwipeButton swipDeal = findViewById(R.id.swipe_btn_deal);
        final SwipeButton swipePickup = findViewById(R.id.swipe_btn_pickup);
        final SwipeButton swipFinish = findViewById(R.id.swipe_btn_finish);
        swipDeal.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // The listener also fires when the button returns to inactive; only the active
                // state acts.
                if(active){
                    alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Accepting writes Status "receive" under Pickup_Passanger/<uid>, then
                            // swaps the deal button for the pickup button.
                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(FirebaseAuth.getInstance().getUid().toString()).child("Status").setValue("receive");
                            swipDeal.setVisibility(View.GONE);
                            swipePickup.setVisibility(View.VISIBLE);
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Rejecting removes the uid's nodes under both Pickup_Request and
                            // Pickup_Passanger, stops the courier GPS service and returns to
                            // MainActivity.
                            String iduser=FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(iduser).removeValue();
                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(iduser).removeValue();
                            stopService(new Intent(OrderReceiveCourier.this, GPSServiceCourier.class));
                            startActivity(new Intent(OrderReceiveCourier.this, MainActivity.class));
                            finish();
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Buttons exist only after show(), so the width adjustment must come after it.
                    alertButtonCenterSetting();
                }
            }
        });
        /**
         * Init driver actions after deal
         */
        swipePickup.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active){
                    swipePickup.setVisibility(View.GONE);
                    swipFinish.setVisibility(View.VISIBLE);
                }
            }
        });
        /**
         * Driver finish action
         */
        swipFinish.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if(active){
                    // This is the only caller of saveHistory outside the retry runnable.
                    saveHistory();
                }
            }
        });
    }

    /**
     * Sends the finished order to the history endpoint. A non-200 code, an unparsable body or a
     * network error each call this method again after 3 s, so it keeps resending until the server
     * answers with code 200.
     */
    private void saveHistory() {
        progressDialog.setMessage("Proses menyimpan data history.");
        // The dialog stays up through every retry, with its message changed; only the code-200
        // branch dismisses it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, new HTTP().ORDER_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject response_serverApi = new JSONObject(response);
                    // The "data" field holds JSON as a string, so it is parsed a second time to
                    // reach "code" and "lock".
                    JSONObject data=new JSONObject(response_serverApi.getString("data"));
                    if(data.getInt("code")==200){
                        // With lock equal to 1 the driver is sent to the screen named by a new
                        // activity row; any other lock value goes back to MainActivity.
                        if(data.getInt("lock")==1){
                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();
                            // Deleting every row before the insert leaves exactly one activity
                            // row, so onCreate will redirect to Deposit if the app restarts here.
                            databaseHelper.getWritableDatabase().delete("activity",null,null);
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) " +
                                    "VALUES (?,?)", new String[]{"Deposit",id});
                            cursor_activity.close();
                            // The cursor is re-queried because the old one still points at the
                            // pre-delete data; its first column then supplies the class name, e.g.
                            // "Deposit" gives the ...driver.Deposit screen, as in onCreate.
                            cursor_activity=databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                            cursor_activity.moveToPosition(0);
                            stopService(new Intent(OrderReceiveCourier.this, GPSServiceCourier.class));
                            String iduser=FirebaseAuth.getInstance().getUid();
                            // Completion is written as Status "finish" on the Pickup_Request node,
                            // while acceptance was written on Pickup_Passanger.
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(iduser).child("Status").setValue("finish");
                            intent.setClassName("beltanix.kencana.madani.investama.driver","beltanix.kencana.madani.investama.driver."+cursor_activity.getString(0));
                            // CLEAR_TOP removes activities above an existing instance of the
                            // target, if one is in the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("id",id);
                            startActivity(intent);
                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();
                            stopService(new Intent(OrderReceiveCourier.this, GPSServiceCourier.class));
                            String iduser=FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(iduser).child("Status").setValue("finish");
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                        progressDialog.dismiss();
                    }else{
                        // A reply whose code is not 200 schedules another full attempt in 3000 ms,
                        // with no retry limit.
                        handler.postDelayed(saveHistoryAgain, 3000);
                        progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                        Toast.makeText(getApplicationContext(), "Gagal terhubung keserver untuk menyimpan history !", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is treated like a failed connection
                    // and retried after 3 s.
                    e.printStackTrace();
                    Log.d("Vollley_History", ""+e);
                    handler.postDelayed(saveHistoryAgain, 3000);
                    progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors also retry after 3 s, so with no connection a new
                // request is queued every 3 s until one succeeds or the activity is destroyed.
                handler.postDelayed(saveHistoryAgain, 3000);
                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                Log.d("Vollley_History", ""+error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The order fields are packed into one JSON object sent as "json_history", and a
                // few of them are also sent again as flat form fields.
                Map<String,String> params_data = new HashMap<>();
                params_data.put("Price",getIntent().getStringExtra("price"));
                params_data.put("distance",getIntent().getStringExtra("distance"));
                params_data.put("Price_Type",getIntent().getStringExtra("price_type"));
                params_data.put("Destination",getIntent().getStringExtra("destination"));
                params_data.put("Pickup",getIntent().getStringExtra("pickup"));
                params_data.put("Id_customer",getIntent().getStringExtra("phone"));
                // The fixed values mark this as a finished motorcycle courier order with no cancel
                // message.
                params_data.put("data_type",  "finish");
                params_data.put("message_selection", "-");
                params_data.put("message_typing", "-");
                params_data.put("Id_Driver", getIntent().getStringExtra("phone_driver"));
                params_data.put("Type_Of_Order","motorcycle");
                params_data.put("Working_Type","courier");
                Map<String,String> params = new HashMap<>();
                // Concatenating with an empty string sends the JSONObject's toString, i.e. the
                // serialized JSON text.
                params.put("json_history",""+new JSONObject(params_data));
                params.put("id_customer",getIntent().getStringExtra("phone"));
                params.put("id_driver",getIntent().getStringExtra("phone_driver"));
                params.put("distance",getIntent().getStringExtra("distance"));
                params.put("price",getIntent().getStringExtra("price"));
                // Index 0 of the API array is sent as the id and index 1 as the key.
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key" , new API().KKMITO_API[1]);
                return params;
            }
        };
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks keeps a pending retry from running saveHistory after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        // This closes whichever cursor the field holds at the time, including one re-queried in
        // saveHistory.
        cursor_activity.close();
    }

    private void alertButtonCenterSetting(){
        Button btnPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // The cast assumes the dialog's buttons sit in a LinearLayout; one params object with
        // weight 10 is given to both, so they get equal shares of the width.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnPos.getLayoutParams();
        layoutParams.weight = 10;
        btnPos.setLayoutParams(layoutParams);
        btnNeg.setLayoutParams(layoutParams);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.rgb(233,94,65));
        polylineOptions.width(8);
        // The "polyline_latng" extra is an encoded polyline; PolyUtil.decode turns it into the
        // LatLng list drawn as the route.
        polylineOptions.addAll(PolyUtil.decode(getIntent().getStringExtra("polyline_latng")));
        gMap.addPolyline(polylineOptions);
        /**
         * Set up pickup marker
         */
        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),Double.parseDouble(getIntent().getStringExtra("pickup_lng")))).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pickup)));
        /**
         * Set up destination marker
         */
        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("destination_lat")),Double.parseDouble(getIntent().getStringExtra("destination_lng")))).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_destination)));
        /**
         * Move camera google map to pickup location
         */
        gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")),Double.parseDouble(getIntent().getStringExtra("pickup_lng")))));
        // The camera first jumps to the pickup point, then animates to zoom level 10 around it.
        gMap.animateCamera(CameraUpdateFactory.zoomTo(10));
    }

    @Override
    public void onBackPressed(){
        // The back button is ignored, so the screen is left only through reject, finish or the
        // deposit redirect.
        return;
    }

    @Override
    public void onClick(View view) {
        // This local id hides the driver-id field of the same name inside the method.
        int id = view.getId();
        switch (id){
            case R.id.btn_message:
                Uri sms_uri = Uri.parse("smsto:"+getIntent().getStringExtra("phone"));
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                startActivity(sms_intent);
                break;
            case R.id.btn_call:
                // Reassigning the shared intent field replaces the launching intent that
                // saveHistory later retargets; ACTION_DIAL only fills in the number and leaves
                // placing the call to the user.
                intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+getIntent().getStringExtra("phone")));
                startActivity(intent);
                break;
            case R.id.btn_reject:
                // The positive button only closes the dialog; the negative button performs the
                // same rejection as the deal swipe's negative button.
                alertDialog.setMessage("Tolak tawaran dari customer");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String iduser=FirebaseAuth.getInstance().getUid();
                        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(iduser).removeValue();
                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(iduser).removeValue();
                        stopService(new Intent(OrderReceiveCourier.this, GPSServiceCourier.class));
                        startActivity(new Intent(OrderReceiveCourier.this, MainActivity.class));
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
     * Stops all five GPS services and removes the uid from all five Driver_Available_* nodes and
     * both pickup nodes, so nothing of the driver's live state is left in Firebase before the
     * deposit screen.
     */
    public void depositAction(){
        String iduser= FirebaseAuth.getInstance().getUid();
        stopService(new Intent(OrderReceiveCourier.this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(iduser).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(iduser).removeValue();
    }
}
