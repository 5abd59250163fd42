/*
 * Lets a signed-in driver choose one of five working types and runs the matching location service
 * for that choice. onCreate builds the toolbar and navigation drawer. It leaves for an error
 * screen when the SDK or Google Play services check fails, then opens cursors on four local tables
 * and sends the user to sign-in when the account and activity tables lack a single row. Each radio
 * choice goes through databaseActive to store the type in driver_working, and through
 * stopServicesFB before its own service starts. onStart reads the stored type back to re-check the
 * radio button, and logout removes the driver's Firebase entries and empties the local tables.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

public class Working_Changed extends AppCompatActivity implements View.OnClickListener, ValueEventListener{
	private LinearLayout ll_header, ll_driver_profile, ll_payment;
	private ImageView iv_driver_photo, img_mylocation;
	private TextView tv_driver_id, tv_history_content, tv_cost_profile, tv_history_status;
	private Button btn_change_password;
	private ListView lv_history;
	private DatabaseHelper databaseHelper;
	private EditText ed_password_old, ed_password_new, ed_password_confirmation;

	/**
	 * Opened in onCreate and positioned on their first row, then closed in onDestroy.
	 * driver_working is also closed and queried again in every onStart.
	 */
	private Cursor cursor_account, cursor_activity, activity_driver, driver_working;

	AlertDialog.Builder alertDialog;
	ProgressDialog progressDialog;

	Bitmap bitmap;

	DrawerLayout MDrawerLayout;
	Toolbar toolbar;
	ListView NavList;
	ActionBarDrawerToggle MToggle;

	/**
	 * Parallel to NavListViewIcon: the index of each title and icon is the drawer position that
	 * the click switch in onCreate maps to a screen, so reordering one array means reordering the
	 * other and the switch cases.
	 */
	String[] NavListTitles = {"Menu utama", "Profile", "History", "Sign Out"};
	Integer[] NavListViewIcon = {R.drawable.ic_home_black_24dp,
			R.drawable.ic_account_circle_black_24dp, R.drawable.ic_access_time_black_24dp,
			R.drawable.ic_flight_takeoff_black_24dp};
	NavigationMenus_List NavListView;

	Intent intent;

	LocationManager dLocationManager; Location dLocation;
	LocationRequest dLocationRequest;
	GoogleApi gApi; GoogleMap gMap;
	GoogleApiClient gApiClient;
	Marker markerPickup, markerDriver, markerDestination;
	String gMapAddPolyLine; private String id;

	private FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

	private int GOOGLE_API_CLIENT_ID = 0;
	private boolean MY_LOCATION = false, DRIVER_ORDER = false, DRIVER_FOUND = false;
	private int DRIVER_COUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.working_change);

		MultiDex.install(this);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		{
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		{
			NavList = findViewById(R.id.navigationmenus_listview);
			NavListView = new NavigationMenus_List(this, NavListTitles, NavListViewIcon);
			NavList.setAdapter(NavListView);

			// Each choice starts its screen and finishes this one, so Back does not return here.
			// Sign Out calls logout first, so the local tables are already empty when SignIn
			// opens.
			NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 0: {
							startActivity(new Intent(Working_Changed.this, MainActivity.class));
							finish();
							break;
						}

						case 1: {
							startActivity(new Intent(Working_Changed.this, Profile.class));
							finish();
							break;
						}

						case 2: {
							startActivity(new Intent(Working_Changed.this, History.class));
							finish();
							break;
						}

						case 3: {
							logout();
							startActivity(new Intent(Working_Changed.this, SignIn.class));
							finish();
							break;
						}
					}
				}
			});

		}

		{
			MDrawerLayout = findViewById(R.id.navigationmenus);
			MToggle = new ActionBarDrawerToggle(this, MDrawerLayout, R.string.app_open,
					R.string.app_close);
			MDrawerLayout.addDrawerListener(MToggle);
			// Matches the toolbar's drawer icon to the drawer's current open or closed state after
			// the listener is attached.
			MToggle.syncState();
		}

		{
			intent = getIntent();
			alertDialog = new AlertDialog.Builder(this); alertDialog.setCancelable(false);
			progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
			progressDialog.setCancelable(false); progressDialog.setCanceledOnTouchOutside(true);
		}

		// CHECK SDK VERSION
		if(!SDKVersion.getStatus())
		{ startActivity(new Intent(this, SDKError.class)); return; }

		else
		{
			// Reached only when the SDK check passes. Each failure branch finishes this activity,
			// and the return skips the database block, so databaseHelper stays null; onStart and
			// onDestroy test for that.
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
			{
				// The availability result is compared twice: update-required sends "update" in the
				// playservice_status extra, and any other non-success result sends "download".
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
				{
					intent = new Intent(this, PlayServiceError.class);
					intent.putExtra("playservice_status", "update"); startActivity(intent); finish();
				}

				else
				{
					intent = new Intent(this, PlayServiceError.class);
					intent.putExtra("playservice_status", "download");
					startActivity(intent); finish();
				}
				return;
			}
		}

		{
			databaseHelper = new DatabaseHelper(this);
			cursor_account = databaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM `account`", null);
			// moveToPosition(0) lets later code read columns straight away. On an empty table it
			// returns false and there is no row to read, which is why id is taken only when
			// getCount is above zero.
			cursor_account.moveToPosition(0);

			cursor_activity = databaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM `activity`", null);
			cursor_activity.moveToPosition(0);

			activity_driver = databaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM `activity_driver`", null);
			activity_driver.moveToPosition(0);

			// DRIVER WORKING TYPES { OJEK, COURIER, SHOP, DCI, AND CSR } //
			driver_working = databaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM `driver_working`", null);
			driver_working.moveToPosition(0);

			// the account table is empty when nobody is signed in
			id = cursor_account.getCount() > 0 ? cursor_account.getString(0) : null;
			// Sign-in opens only when neither table holds exactly one row. For example, with one
			// account row and zero activity rows the first test is false, so the screen stays
			// open.
			if(!(cursor_account.getCount() == 1) && !(cursor_activity.getCount() == 1))
			{ startActivity(new Intent(this, SignIn.class)); finish(); return; }
		}

		// DRIVER WORKING TYPES { OJEK, COURIER, SHOP, DCI, AND CSR } //
		((RadioGroup) findViewById(R.id.rg_working_status))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup radiogroup, int id)
					{
						// Each branch runs the same steps for its type: clear activity_driver,
						// record the type, stop all five services, then start one. Stopping has to
						// come before starting, or stopServicesFB would also stop the service just
						// launched.
						switch (id)
						{
							case R.id.rb_working_status1:
								databaseHelper.getWritableDatabase().delete("activity_driver",
										null, null);
								databaseActive("ojek"); stopServicesFB();
								startService(new Intent(Working_Changed.this,
										GPSServiceMotorcycle.class));
								Toast.makeText(getApplicationContext(), "Ojek",
										Toast.LENGTH_LONG).show();
								break;

							case R.id.rb_working_status2:
								databaseHelper.getWritableDatabase().delete("activity_driver",
										null, null);
								databaseActive("courier"); stopServicesFB();
								startService(new Intent(Working_Changed.this,
										GPSServiceCourier.class));
								Toast.makeText(getApplicationContext(), "Kurir",
										Toast.LENGTH_LONG).show();
								break;

							case R.id.rb_working_status3:
								databaseHelper.getWritableDatabase().delete("activity_driver",
										null, null);
								databaseActive("shop"); stopServicesFB();
								startService(new Intent(Working_Changed.this,
										GPSServiceShop.class));
								Toast.makeText(getApplicationContext(), "Belanja",
										Toast.LENGTH_LONG).show();
								break;

							case R.id.rb_working_status4:
								databaseHelper.getWritableDatabase().delete("activity_driver",
										null, null);
								databaseActive("dci"); stopServicesFB();
								startService(new Intent(Working_Changed.this,
										GPSServiceDCI.class));
								Toast.makeText(getApplicationContext(),
										"Dokter Call Indonesia",
										Toast.LENGTH_LONG).show();
								break;

							case R.id.rb_working_status5:
								databaseHelper.getWritableDatabase().delete("activity_driver",
										null, null);
								databaseActive("csr"); stopServicesFB();
								startService(new Intent(Working_Changed.this,
										GPSServiceCSR.class));
								Toast.makeText(getApplicationContext(),
										"Corporate Social Responsibility",
										Toast.LENGTH_LONG).show();
								break;
						}
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle handles the toolbar's home press by opening or closing the drawer, and
		// returning true marks the item as consumed.
		if(MToggle.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Queried again so that the type chosen before the screen was left is the one restored.
		if(databaseHelper != null)
		{
			// Closes the cursor from the previous onCreate or onStart before replacing it, so only
			// one cursor on driver_working stays open.
			driver_working.close();
			driver_working = databaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM `driver_working`", null);
			driver_working.moveToPosition(0);
		}
		// DRIVER WORKING TYPES { OJEK, COURIER, SHOP, DCI, AND CSR } //
		if(driver_working != null && driver_working.getCount() == 1)
		{
			String type = driver_working.getString(0);
			// The group's listener was registered in onCreate, so checking a button that was not
			// already checked runs onCheckedChanged again. For example, a stored "dci" checks
			// rb_working_status4, which rewrites driver_working to "dci" and restarts
			// GPSServiceDCI. A string matching no case leaves the group as it was.
			switch(type)
			{
				case "ojek": ((RadioButton) findViewById(R.id.rb_working_status1)).setChecked(true);
					break;

				case "courier": ((RadioButton) findViewById(R.id.rb_working_status2)).setChecked(true);
					break;

				case "shop": ((RadioButton) findViewById(R.id.rb_working_status3)).setChecked(true);
					break;

				case "dci": ((RadioButton) findViewById(R.id.rb_working_status4)).setChecked(true);
					break;

				case "csr": ((RadioButton) findViewById(R.id.rb_working_status5)).setChecked(true);
					break;
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The four cursors are created in the same block as databaseHelper, so a non-null helper
		// means they all exist.
		if(databaseHelper != null)
		{
			cursor_account.close(); cursor_activity.close();
			activity_driver.close(); driver_working.close();
		}
	}

	@Override
	public void onDataChange(DataSnapshot datasnapshot)
	{

	}

	@Override
	public void onCancelled(DatabaseError databaseerror)
	{

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

		}
	}

	// DRIVER WORKING TYPES { OJEK, COURIER, SHOP, DCI, AND CSR } //
	public void stopServicesFB()
	{
		// Stops every type's service whichever one is running. stopService on a service that is
		// not running just returns false, so calling all five is harmless.
		stopService(new Intent(this, GPSServiceMotorcycle.class));
		stopService(new Intent(this, GPSServiceCourier.class));
		stopService(new Intent(this, GPSServiceShop.class));
		stopService(new Intent(this, GPSServiceDCI.class));
		stopService(new Intent(this, GPSServiceCSR.class));
	}

	// DRIVER WORKING TYPES { OJEK, COURIER, SHOP, DCI, AND CSR } //
	private void databaseActive(String type)
	{
		{
			// Deleting before inserting leaves driver_working with a single row. onStart relies on
			// that, because it restores the selection only when getCount() is exactly 1.
			databaseHelper.getWritableDatabase().delete("driver_working", null, null);
			databaseHelper.getWritableDatabase().execSQL(
					"INSERT INTO `driver_working` (`type`) VALUES (?)", new String[]{type});
		}
	}

	public void logout()
	{
		// The user id is the child key removed under each node below.
		String uid = FirebaseAuth.getInstance().getUid();
		stopServicesFB();
		// Clears this driver's entry from the five availability nodes, one per working type, and
		// from the two pickup nodes.
		FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Driver_Available_Courier")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Driver_Available_DCI")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Driver_Available_CSR")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Pickup_Request")
				.child(uid).removeValue();

		FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
				.child(uid).removeValue();

		{
			// These local deletes run right after the Firebase calls are issued and do not wait
			// for removeValue to finish. Emptying account and activity is what makes the check in
			// onCreate send the user to SignIn next time.
			databaseHelper.getWritableDatabase().delete("account", null, null);
			databaseHelper.getWritableDatabase().delete("activity", null, null);
			databaseHelper.getWritableDatabase().delete("activity_driver", null, null);
			databaseHelper.getWritableDatabase().delete("driver_working", null, null);
		}
	}
}
