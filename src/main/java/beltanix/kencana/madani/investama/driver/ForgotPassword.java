/*
 * Starts a password reset for a driver id. Before showing the form, onCreate checks the SDK and
 * Google Play services and may redirect to an error screen, resume a step stored in the local
 * activity table, or go to MainActivity. Pressing the forgot button posts the typed id to the
 * server. On code 200 the activity table is rewritten to a single ForgotPassword_Verification row
 * and that screen opens; code 400 shows a toast, and other codes show an alert with the server's
 * title and message.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

import org.json.JSONObject;

public class ForgotPassword extends Activity implements View.OnClickListener {
    ProgressDialog progressDialog;
    private DatabaseHelper databaseHelper;
    EditText ed_id;
    AlertDialog.Builder alertDialog;
    Intent intent;
    /**
     * Both cursors are opened and closed within onCreate; only their row counts and the first
     * activity column are used.
     */
    private Cursor cursor_account, cursor_activity;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        MultiDex.install(this);

        // Starts as the launching Intent; the resume branch below retargets it, so any extras it
        // carries pass along.
        intent = getIntent();
        requestQueue = Volley.newRequestQueue(this);

        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        //DATABASE
        databaseHelper = new DatabaseHelper(this);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`",null);
        cursor_account.moveToPosition(0);
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        cursor_activity.moveToPosition(0);

        //CEK SDK
        if (!SDKVersion.getStatus()){
            startActivity(new Intent(this, SDKError.class));
        }else {
            //CEK PLAY SERVICE
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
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
            }else {
                //CEK DATA DATABASE
                if (cursor_activity.getCount() == 1 && cursor_account.getCount() != 1){
                    intent.setClassName("beltanix.kencana.madani.investama.driver",
                            "beltanix.kencana.madani.investama.driver."+
                                    cursor_activity.getString(0).toString());
                    startActivity(intent);
                    finish();
                }else if (cursor_account.getCount() == 1 && cursor_activity.getCount() == 1){
                    startActivity(new Intent(this, MainActivity.class));
                }else {

                    // ed_id is bound only in this branch, and proccess reads it for the request
                    // body.
                    ed_id = findViewById(R.id.ed_id);
                }
            }
        }
        // Closed only after all branches, since the resume branch still reads from
        // cursor_activity.
        cursor_account.close();
        cursor_activity.close();


    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_forgot){
            // proccess sets its own message right after, replacing this one.
            progressDialog.setMessage("Menghubungkan keserver");
            progressDialog.show();
            proccess();
        }
    }

    private void proccess(){
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Proses menghubungkan keserver");
        progressDialog.show();
        StringRequest requestData = new StringRequest(Request.Method.POST, new HTTP().HTTP_FORGOT_PASSWORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed before parsing, so every branch below runs with no
                        // progress shown.
                        progressDialog.dismiss();
                        try{
                            JSONObject json = new JSONObject(response);
                            // data must hold code, title and message; if any is missing, the parse
                            // throws and falls to the catch, which shows the exception text.
                            int code = Integer.parseInt(new JSONObject(json.getString("data")).getString("code"));
                            String title = new JSONObject(json.getString("data")).getString("title");
                            String message = new JSONObject(json.getString("data")).getString("message");

                            if (code == 200){
                                // HAPUS DATA LAMA DAN SIMPAN NEW DATA
                                databaseHelper.getWritableDatabase().delete("activity",null,null);//clear old database
                                databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?);",
                                        new String[]{"ForgotPassword_Verification", ed_id.getText().toString()});
                                Cursor cs = databaseHelper.getReadableDatabase().rawQuery( "SELECT * FROM `activity`;",null);
                                cs.moveToFirst();
                                intent.setClassName("beltanix.kencana.madani.investama.customer",
                                        "beltanix.kencana.madani.investama.customer."+ cs.getString(0).toString());
                                cs.close();
                                // finish removes this form from the back stack, so pressing back
                                // on the verification screen does not return here.
                                startActivity(new Intent(ForgotPassword.this, ForgotPassword_Verification.class));
                                finish();
                            }else if(code == 400){
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }else {
                                // The builder is shared, so each failure overwrites the previous
                                // title, message and button.
                                alertDialog.setCancelable(false);
                                alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                alertDialog.setTitle(title);
                                alertDialog.setMessage(message);
                                alertDialog.show();
                            }

                        } catch (Exception e){
                            // Parse failures are shown three ways: an alert with the exception
                            // text, a toast and a log line.
                            alertDialog.setMessage(e.toString());
                            alertDialog.show();
                            e.printStackTrace();
                            Toast.makeText(ForgotPassword.this,"Gagal terhubung kerserver !!",
                                    Toast.LENGTH_LONG).show();
                            Log.i("Eror", e.toString());
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors only toast and log; nothing is retried here.
                        Toast.makeText(ForgotPassword.this, "Gagal terhubung keserver !!!",
                                Toast.LENGTH_LONG).show();
                        Log.i("Eror", error.toString());
                        progressDialog.dismiss();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The id is read from ed_id when Volley builds the body, after the button press.
                params.put("id", ed_id.getText().toString());
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        requestQueue.add(requestData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued request is sent once the screen is
        // destroyed.
        requestQueue.stop();
    }
}
