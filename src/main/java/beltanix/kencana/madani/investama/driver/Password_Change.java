/*
 * Activity where a signed-in driver enters an old password, a new password and a confirmation,
 * then sends them to a server. onCreate sets up the toolbar and a four-entry drawer menu, checks
 * the SDK and Google Play services, and opens the local account and activity tables, sending the
 * user to SignIn when neither table holds exactly one row. The click handler compares the new
 * password with its confirmation, then changePassword posts a form through Volley and reads a
 * nested data.code from the JSON reply. Signing out from the drawer stops five GPS services,
 * removes the driver's Firebase entries and empties four local tables.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ValueEventListener callbacks at the end have empty bodies, so this screen does nothing with
 * Firebase data changes.
 */
public class Password_Change extends AppCompatActivity implements View.OnClickListener, ValueEventListener {

    //Drawer and Toolbar
    DrawerLayout MDrawerLayout;
    ActionBarDrawerToggle MToggle;
    Toolbar toolbar;

    //Drawer List
    ListView NavList;
    /**
     * Titles and icons are parallel arrays read by NavigationMenus_List; a title's index is the
     * position the drawer click switch acts on, so both arrays must keep the same order and
     * length.
     */
    String[] NavListTitles = { "Menu utama", "Profile", "History","Sign Out"};
    Integer[] NavListViewIcon = {R.drawable.ic_home_black_24dp,R.drawable.ic_account_circle_black_24dp,R.drawable.ic_access_time_black_24dp, R.drawable.ic_flight_takeoff_black_24dp};
    NavigationMenus_List NavListView;

    //Firebase Controller
    private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

    //Database Local
    private Cursor cursor_account;
    private Cursor cursor_activity;
    private DatabaseHelper databaseHelper;

    //Google Map and Google Api
    GoogleMap gMap;
    GoogleApi gApi;
    LocationRequest dLocationRequest;
    GoogleApiClient gApiClient;
    Marker markerDriver, markerPickup, markerDestination;
    Location dLocation;
    LocationManager dLocationManager;

    private int GOOGLE_API_CLIENT_ID = 0;
    private boolean MY_LOCATION = false, DRIVER_ORDER = false, DRIVER_FOUND = false;
    private int DRIVER_COUNT = 0;

    //Alert Message
    AlertDialog.Builder alertDialog;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    Intent intent;

    //Image and Personal
    Bitmap bitmap;
    String gMapAddPolyLine;

    //Driver personal data
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_change);
        MultiDex.install(this);

        // Plays the slide animations for the move into this screen.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavList = findViewById(R.id.navigationmenus_listview);
        NavListView = new NavigationMenus_List(Password_Change.this, NavListTitles, NavListViewIcon);
        NavList.setAdapter(NavListView);
        NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every branch finishes this activity after starting the next one, so Back does
                // not return here. Case 3 runs logout before opening SignIn, so the local tables
                // are already empty when SignIn starts.
                switch (i){
                    case(0):
                        startActivity(new Intent(Password_Change.this, MainActivity.class));
                        finish();
                        break;
                    case(1):
                        startActivity(new Intent(Password_Change.this, Profile.class));
                        finish();
                        break;
                    case(2):
                        startActivity(new Intent(Password_Change.this, History.class));
                        finish();
                        break;
                    case(3):
                        logout();
                        startActivity(new Intent(Password_Change.this, SignIn.class));
                        finish();
                        break;
                }
            }
        });

        //Drawer Toggle
        MDrawerLayout = findViewById(R.id.navigationmenus);
        // Registering the toggle as a drawer listener and calling syncState keeps the toolbar's
        // drawer icon in step with whether the drawer is open.
        MToggle = new ActionBarDrawerToggle(Password_Change.this, MDrawerLayout, R.string.app_open,R.string.app_close);
        MDrawerLayout.addDrawerListener(MToggle);
        MToggle.syncState();

        //Intent
        intent = getIntent();

        //Alert dialog
        alertDialog = new AlertDialog.Builder(this);
        // The builder starts non-cancelable, but the mismatch branch in onClick switches it to
        // cancelable before showing it.
        alertDialog.setCancelable(false);

        //Progress Bar
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(true);
        // The queue is made before any early return below, so onDestroy always has a queue to
        // stop.
        requestQueue = Volley.newRequestQueue(this);

        //Check SDK Version
        if (SDKVersion.getStatus()) {
            //start application
        } else {
            //show error
            startActivity(new Intent(this, SDKError.class));
            return;
        }

        //Check Google Play Service availability
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                intent = new Intent(this, PlayServiceError.class);
                intent.putExtra("playservice_status", "update");
                startActivity(intent);
                finish();
            } else {
                intent = new Intent(this, PlayServiceError.class);
                intent.putExtra("playservice_status", "download");
                startActivity(intent);
                finish();
            }
            return;
        }

        //Get local database
        databaseHelper = new DatabaseHelper(this);
        // Each cursor is moved to its first row so that later getString calls read that row.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor_activity.moveToPosition(0);

        // Setup continues when either table holds exactly one row. For example, counts of 1 and 0
        // pass, while counts of 0 and 2 send the user to SignIn.
        if (cursor_account.getCount() == 1 || cursor_activity.getCount() == 1) {
            //account found
        } else {
            startActivity(new Intent(Password_Change.this, SignIn.class));
            return;
        }

        // The first column of the account row is the driver id. changePassword reads the same
        // column again from the cursor when it builds the form.
        id = cursor_account.getString(0);

        // These widget fields are declared at the bottom of the class. They are bound only when
        // onCreate gets this far.
        ed_password_old = findViewById(R.id.ed_password_old);
        ed_password_new = findViewById(R.id.ed_password_new);
        ed_password_confirmation = findViewById(R.id.ed_password_confirmation);
        btn_change_password = findViewById(R.id.btn_password_change);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer, and returning true stops
        // further handling.
        if (MToggle.onOptionsItemSelected(item)) {
            return true;
        }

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
        // Stopping the queue halts Volley's dispatch threads for this screen.
        requestQueue.stop();
        // databaseHelper stays null when onCreate returned before opening the database, and then
        // the cursors were never created, so this check guards the close calls.
        if (databaseHelper != null) {
            cursor_account.close();
            cursor_activity.close();
        }
    }

    @Override
    public void onClick(final View view) {
        // The change-password button is the one view this handler acts on.
        if(view.getId() == R.id.btn_password_change)
        {
            if(validationPassword())
            {
                // changePassword sets the same message again and then shows the dialog.
                progressDialog.setMessage("Menghubungkan keserver");
                changePassword();
            }
            else
            {
                // Shown when the new password and its confirmation differ. The request is not
                // sent.
                alertDialog.setMessage("Password Baru dan konfirmasi tidak sama !");
                alertDialog.setCancelable(true);
                alertDialog.setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    //Untuk validasi Password Baru dan password Konfirmasi
    private Boolean validationPassword()
    {
        // This is an exact, case-sensitive string comparison. Two empty fields count as equal and
        // pass, and the old password is not checked here.
        if(ed_password_new.getText().toString().equals(ed_password_confirmation.getText().toString()))
            return true;
        else
            return false;
    }

    //untuk kirim http Password baru ke Server
    private void changePassword()
    {
        // The dialog is shown before the request is queued, and each of the three outcomes below
        // dismisses it.
        progressDialog.setMessage("Menghubungkan keserver");
        progressDialog.show();
        // The screen's one RequestQueue, made in onCreate and stopped in onDestroy, sends it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().PASSWORD_CHANGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The expected reply looks like {"data":{"code":200}}. getString on "data"
                    // yields its JSON text whether it is a nested object or a string, and that
                    // text is then parsed again to read code.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject data = new JSONObject(jsonObject.getString("data"));
                    final int code = data.getInt("code");

                    // Code 200 opens MainActivity and closes this screen. Any other code keeps the
                    // screen open so the driver can retry. The suffixes 1, 2 and 3 on the failure
                    // toasts tell a non-200 code, a JSON parse error and a network error apart.
                    if (code == 200) //Jika kode 200 = password berhasil di ganti
                    {
                        startActivity(new Intent(Password_Change.this, MainActivity.class));
                        finish();
                        Toast.makeText(getApplicationContext(), "Password berhasil di ganti", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),"Gagal mengganti password !1", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Gagal mengganti password !2", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    Log.d("Volley_Error", "" + e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Gagal mengganti password !3", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                Log.d("Volley_Error", "" + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it encodes the POST body, so the password fields are
                // read at send time rather than at click time. api_id and api_key are entries 0
                // and 1 of the API array.
                Map<String, String> formData = new HashMap<String, String>();
                formData.put("password_old", ed_password_old.getText().toString()); //untuk password
                formData.put("password_new", ed_password_new.getText().toString()); //untuk password baru
                formData.put("id", cursor_account.getString(0) + "");
                formData.put("api_id", new API().KKMITO_API[0]);
                formData.put("api_key", new API().KKMITO_API[1]);
                return formData;
            }
        };
        requestQueue.add(stringRequest);
    }


    //SignOut
    private ImageView img_mylocation;
    /**
     * Called from the drawer's Sign Out entry before SignIn is started.
     */
    public void logout(){
        // The Firebase auth uid is the child key under each node removed below.
        String uid = FirebaseAuth.getInstance().getUid();

        // Stops each of the five GPS services, one for each driver service type.
        stopService(new Intent(Password_Change.this, GPSServiceMotorcycle.class));
        stopService(new Intent(Password_Change.this, GPSServiceCourier.class));
        stopService(new Intent(Password_Change.this, GPSServiceCSR.class));
        stopService(new Intent(Password_Change.this, GPSServiceDCI.class));
        stopService(new Intent(Password_Change.this, GPSServiceShop.class));

        // Removes this driver from all five availability lists and from the Pickup_Request and
        // Pickup_Passanger nodes.
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();

        // Empties the four local tables. On the next launch both the account and activity counts
        // are 0, so onCreate's check fails and sends the user to SignIn.
        databaseHelper.getWritableDatabase().delete("account", null, null);
        databaseHelper.getWritableDatabase().delete("activity", null, null);
        databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
        databaseHelper.getWritableDatabase().delete("driver_working", null, null);
    }

    /**
     * Both callbacks are required by ValueEventListener and are left empty.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {}

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {}

    //History
    private TextView tv_history_status;
    private TextView tv_cost_profile;
    private TextView tv_driver_id;
    private TextView tv_history_content;
    private ImageView iv_driver_photo;
    private LinearLayout ll_payment;
    private LinearLayout ll_header;
    private LinearLayout ll_driver_profile;
    private ListView lv_history;




    /**
     * The button and fields below are bound in onCreate after the local-account check, so they
     * stay null if onCreate returned earlier.
     */
    private Button btn_change_password;
    private EditText ed_password_old;
    private EditText ed_password_new;
    private EditText ed_password_confirmation;
}
