/*
 * Launch screen. It runs the SDK and Play services checks, then routes using the local tables. A
 * first activity row of "Deposit" opens Deposit, one row in each table opens MainActivity, and
 * anything else waits two seconds and opens SignIn. The tables are read only when both checks
 * pass.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

public class Splash extends Activity {

    AlertDialog.Builder alertDialog;
    ProgressDialog progressDialog;

    private DatabaseHelper databaseHelper;
    private Cursor cursor_activity, cursor_account;

    Intent intent;

    private final Handler handler = new Handler();
    /**
     * Opens SignIn and finishes the splash. It first removes any other pending posts of itself
     * from the handler.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(runnable);
            startActivity(new Intent(Splash.this, SignIn.class));
            finish();
        }
    };

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        MultiDex.install(this);

        intent = getIntent();

        alertDialog = new AlertDialog.Builder(Splash.this);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(Splash.this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // When the SDK check fails, SDKError is started without finishing, and the tables are
        // never opened.
        if (!SDKVersion.getStatus()) {
            startActivity(new Intent(Splash.this, SDKError.class));
        } else {

            // An "update required" result sends "update" to PlayServiceError; any other failing
            // result sends "download". Both finish the splash.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    intent = new Intent(Splash.this, PlayServiceError.class);
                    intent.putExtra("playservice_status", "update");
                    startActivity(intent);
                    finish();
                } else {
                    intent = new Intent(Splash.this, PlayServiceError.class);
                    intent.putExtra("playservice_status", "download");
                    startActivity(intent);
                    finish();
                }
            } else {

                databaseHelper = new DatabaseHelper(this);
                cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
                cursor_account.moveToPosition(0);
                cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                cursor_activity.moveToPosition(0);
                if (cursor_activity.getCount() >= 1) {
                    // A first activity row of "Deposit" goes to Deposit, whatever the account
                    // table holds.
                    if (cursor_activity.getString(0).equals("Deposit")) {
                        cursor_activity.close();
                        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                        cursor_activity.moveToPosition(0);
                        startActivity(new Intent(Splash.this, Deposit.class));
                        finish();
                    } else {
                        // Any other first row with exactly one account row and one activity row
                        // means a completed sign-in, so MainActivity opens at once.
                        if (cursor_account.getCount() == 1 && cursor_activity.getCount() == 1) {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        } else {
                            // For example, two activity rows or zero account rows fall through to
                            // the two-second delay, then to SignIn.
                            handler.postDelayed(runnable, 2000);
                        }
                    }
                } else {
                    handler.postDelayed(runnable, 2000);
                }
                // Both cursors are closed on each path that read them, including after a
                // navigation has started.
                cursor_account.close();
                cursor_activity.close();
            }
        }
    }

}
