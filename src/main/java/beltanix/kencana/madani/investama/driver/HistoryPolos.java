/*
 * Shows the driver's past orders in a list. On creation it checks the SDK and Google Play Services
 * and leaves for an error screen if either check fails. Otherwise it reads the account id from the
 * first row of the local account table, shows a progress dialog and posts that id to the history
 * endpoint with Volley. The response handler turns each history entry into a text block, a time
 * label and a service icon, and passes the three parallel arrays to History_List as the list
 * adapter. A logout method stops the five GPS services and removes the signed-in user's Firebase
 * nodes and local table rows; like historyData, it relies on the id and databaseHelper fields that
 * onCreate sets only after both checks pass.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click and Firebase value callbacks, but their bodies here are empty, so
 * registering this activity as one of those listeners triggers no work.
 */
public class HistoryPolos extends AppCompatActivity implements
        View.OnClickListener,
        ValueEventListener{

    //Order data
    private String DESTINATION_LAT;
    private String DESTINATION_LNG;
    private String DRIVER_FCM;
    private String DRIVER_ID;
    private String DRIVER_NAME;
    private String DRIVER_PHOTO;
    private String PICKUP_LAT;
    private String PICKUP_LNG;
    private String PLATE_NUMBER;
    private String PRICE_ORDER;
    private String PRICE_ORDER_TYPE;
    private String DRIVER_UID = null;
    private boolean DRIVER_ORDER = false;
    private boolean DRIVER_FOUND = false;
    private int DRIVER_COUNT = 0;

    //Button Header
    DrawerLayout MDrawerLayout;
    ListView NavList;
    Toolbar toolbar;
    private LinearLayout ll_header;
    private ImageView img_mylocation;
    //ListView Navigation
    String[] NavListTitles={
            "Menu utama",
            "Profile",
            "History",
            "Sign Out"};
    /**
     * Parallel to NavListTitles: entry i is the icon for title i, with four of each, so a new menu
     * item must be added to both arrays at the same position.
     */
    Integer[] NavListViewIcon={
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_account_circle_black_24dp,
            R.drawable.ic_access_time_black_24dp,
            R.drawable.ic_flight_takeoff_black_24dp
    };
    NavigationMenus_List NavListView;
    ActionBarDrawerToggle MToggle;
    Intent intent;

    //View
    private TextView tv_history_content;
    private TextView tv_history_status;
    private TextView tv_cost_profile;
    private TextView tv_driver_id;
    private Button btn_cost;
    private EditText ed_destination;
    private EditText ed_information;
    private EditText ed_pickup;
    private ImageView iv_driver_photo;
    private LinearLayout ll_driver_profile;
    private LinearLayout ll_payment;
    Bitmap bitmap;

    //Map & Location
    Location dLocation;
    LocationManager dLocationManager;
    LocationRequest dLocationRequest;
    GoogleApi gApi;
    GoogleApiClient gApiClient;
    GoogleMap gMap;
    String gMapAddPolyLine;
    Marker markerDestination;
    Marker markerDriver;
    Marker markerPickup;
    private int GOOGLE_API_CLIENT_ID = 0;
    private boolean MY_LOCATION = false;
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

    //Account & Database
    ProgressDialog progressDialog;
    /**
     * Account id taken from column 0 of the first account row in onCreate. getParams reads it when
     * Volley builds the request body, so it must be set before historyData runs.
     */
    private String id;
    private DatabaseHelper databaseHelper;
    private Cursor cursor_account;
    private Cursor cursor_activity;
    AlertDialog.Builder alertDialog;

    //DataHistory
    private ListView lv_history;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_polos);
        MultiDex.install(this);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        intent=getIntent();
        alertDialog=new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(true);

        //SDK version and Play Services check
        if(!SDKVersion.getStatus()){
            startActivity(new Intent(this, SDKError.class));
            return;
        }else {
            // Any result other than SUCCESS leads to PlayServiceError. The extra tells that screen
            // "update" for SERVICE_VERSION_UPDATE_REQUIRED and "download" for every other failure
            // code, and the activity finishes.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
                    intent=new Intent(this,PlayServiceError.class);
                    intent.putExtra("playservice_status","update");
                    startActivity(intent);
                    finish();
                }else {
                    intent=new Intent(this,PlayServiceError.class);
                    intent.putExtra("playservice_status","download");
                    startActivity(intent);
                    finish();
                }
                // Returning here keeps the database reads and the history request from running
                // without Play Services.
                return;
            }
        }
        //DATABASE
        databaseHelper =new DatabaseHelper(this);
        // With an empty account table, moveToPosition(0) returns false and getString(0) throws, so
        // a stored account row is a precondition for opening this screen.
        cursor_account=databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToPosition(0);
        cursor_activity=databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        cursor_account.moveToPosition(0);
        // The value is copied into the field before the cursor is closed on the next line, since a
        // closed cursor can no longer be read.
        id = cursor_account.getString(0);
        cursor_account.close();
        cursor_activity.close();

        // The dialog stays up until historyData's response or error handler dismisses it.
        progressDialog.setMessage("Memuat data history");
        progressDialog.show();
        tv_history_content = findViewById(R.id.tv_history_content);
        // The request runs asynchronously, so onCreate returns with the dialog still showing and
        // the list still empty.
        historyData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item and consumes it when it handles it.
        // Any other item falls through to the default handling.
        if(MToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i= v.getId();

    }

    //Loads the driver's order history from the server and fills the list
    private void historyData() {
        // Posts the form fields from getParams to the DATA_HISTORY address. Volley calls both
        // listeners on the main thread, so they can update views and the dialog directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().DATA_HISTORY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The data field is read with getString and parsed again, which works
                            // whether the server sends it as a nested object or as a JSON-encoded
                            // string. The same holds for result below.
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            int code =data.getInt("code");
                            // Only code 200 fills the list. Any other code, for example 404,
                            // dismisses the dialog, shows the failure toast and leaves the list
                            // empty.
                            if (code ==200) {
                                JSONObject result= new JSONObject(data.getString("result"));
                                JSONArray arrayJson = result.getJSONArray("json");
                                JSONArray arrayTime= result.getJSONArray("time");
                                // Array sizes follow the json array. If time is shorter,
                                // getString(i) throws and the whole list is dropped in the catch,
                                // which tells the user.
                                int arrayLenght = arrayJson.length();
                                String[] tv_contents = new String[arrayLenght];
                                String[] tv_time=new String[arrayLenght];
                                Integer[] iv_contents = new Integer[arrayLenght];
                                for (int i = 0; i<arrayLenght;i++){
                                    // When both message fields equal "-", the entry gets the
                                    // four-field text. If either holds anything else, for example
                                    // selection "-" and typing "late", both messages are shown,
                                    // giving six fields.
                                    boolean initialMessageSelection=
                                            arrayJson.getJSONObject(i)
                                            .getString("message_selection").equals("-");
                                    boolean initialMessageTyping=arrayJson.getJSONObject(i)
                                            .getString("message_typing").equals("-");
                                    if(initialMessageSelection && initialMessageTyping){
                                        tv_contents[i]="Penjemputan : "+arrayJson.getJSONObject(i)
                                                .getString("Pickup")
                                                +"\n\nTujuan : "+arrayJson.getJSONObject(i)
                                                .getString("Destination")
                                                +"\n\nBiaya : "+arrayJson.getJSONObject(i)
                                                .getString("Price")
                                                +"\n\nStatus : "+arrayJson.getJSONObject(i)
                                                .getString("data_type");
                                        // Entry i's time comes from position i of the separate
                                        // time array, so the server must keep both arrays in the
                                        // same order.
                                        tv_time[i]="Waktu :"+arrayTime.getString(i);
                                    }else {
                                        tv_contents[i]="Penjemputan : "+arrayJson.getJSONObject(i)
                                                .getString("Pickup")
                                                +"\n\nTujuan : "+arrayJson.getJSONObject(i)
                                                .getString("Destination")
                                                +"\n\nBiaya : "+arrayJson.getJSONObject(i)
                                                .getString("Price")

                                                +"\n\nMessage Selection : "+arrayJson.getJSONObject(i)
                                                .getString("message_selection")

                                                +"\n\nMessage Typing : "+arrayJson.getJSONObject(i)
                                                .getString("message_typing")
                                                +"\n\nStatus : "+arrayJson.getJSONObject(i)
                                                .getString("data_type");
                                        tv_time[i]="Waktu :"+arrayTime.getString(i);
                                    }
                                    // Maps the service type to its row icon. A Working_Type
                                    // outside these five values leaves iv_contents[i] null.
                                    switch (arrayJson.getJSONObject(i).getString("Working_Type")) {
                                        case "ojek":
                                            iv_contents[i] = R.drawable.ojek_160x;
                                            break;
                                        case "courier":
                                            iv_contents[i] = R.drawable.courier_160x;
                                            break;
                                        case "shop":
                                            iv_contents[i] = R.drawable.shop_160x;
                                            break;
                                        case "dci":
                                            iv_contents[i] = R.drawable.doctor_160x;
                                            break;
                                        case "csr":
                                            iv_contents[i] = R.drawable.firefighter_106x;
                                            break;
                                    }
                                }
                                // The three arrays have equal length, and the adapter reads
                                // position i of each one to draw row i.
                                History_List historyListView = new History_List(HistoryPolos.this, tv_contents,tv_time, iv_contents);
                                lv_history = findViewById(R.id.lv_history);
                                // Setting a new adapter replaces any rows shown before.
                                lv_history.setAdapter(historyListView);
                                // Dismissed on every path: here, on a non-200 code, on a parse
                                // failure and on a Volley error.
                                progressDialog.dismiss();
                            }else {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Gagal memuat history / History tidak ada", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A missing key or malformed value in any single entry ends the whole
                            // parse here, so no rows are shown at all.
                            e.printStackTrace();
                            Log.d("Vollley_History", "" + e);
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Gagal memuat history / History tidak ada", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and non-2xx HTTP statuses arrive here instead of
                // onResponse, and they get the connection-failure toast rather than the history
                // one.
                Log.d("Vollley_History", "" + error);
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this while building the POST body and form-encodes the map. id is
                // read at that moment, so onCreate must already have set it.
                Map<String,String> Param = new HashMap<String, String>();
                Param.put("id",id);
                Param.put("type","driver");
                // Entries 0 and 1 of API's KKMITO_API are sent as api_id and api_key, with a new
                // API object built for each.
                Param.put("api_id",new API().KKMITO_API[0]);
                Param.put("api_key", new API().KKMITO_API[1]);
                return Param;
            }
        };
        //API Volley
        RequestQueue requestQueue= Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * Needs databaseHelper from onCreate and a signed-in FirebaseAuth user, because uid is used as
     * the child key for every removal. The removeValue calls are fired without waiting for them to
     * complete.
     */
    public void logout(){
        String uid = FirebaseAuth.getInstance().getUid();
        // stopService has no effect on a service that is not running, so stopping all five is
        // correct whichever one was started.
        stopService(new Intent(this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));
        // Each node is keyed by uid, so only this user's entry is removed from each availability
        // and pickup node.
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
        // Passing a null where clause deletes every row but keeps the four tables and their
        // schema.
        databaseHelper.getWritableDatabase().delete("account", null, null);
        databaseHelper.getWritableDatabase().delete("activity",null, null);
        databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
        databaseHelper.getWritableDatabase().delete("driver_working",null, null);
    }
}
