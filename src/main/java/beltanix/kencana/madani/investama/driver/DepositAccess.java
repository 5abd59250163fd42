/*
 * Unlocks a driver account by PIN. The screen reads the stored account id from the local activity
 * table, shows a two-minute countdown, and lets the user either submit a PIN or, once the
 * countdown ends, ask for a new PIN by SMS. Submitting first asks the server for the lock status,
 * and only a 200 there sends the typed PIN in a second request. A 200 on that rewrites the
 * activity table to point at MainActivity and opens it. Network errors and unparseable replies are
 * retried three seconds later through the shared Handler, as are non-200 replies to the status and
 * SMS requests, and onDestroy clears those pending retries, the request queue and the timer.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositAccess extends AppCompatActivity implements View.OnClickListener{
    EditText ed_pin;
    /**
     * One dialog is shared by all requests, and retries change its message in place.
     */
    ProgressDialog progressDialog;
    /**
     * Account id read in onCreate and sent with all three requests.
     */
    String id;
    AlertDialog.Builder alert;
    DatabaseHelper databaseHelper;
    private CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds (120000 = 2 minutes). onTick overwrites it with the time
     * left, but each new instance starts again at 120000.
     */
    private long mainTime = 120000;
    RequestQueue requestQueue;
    /**
     * Runs the retry Runnables below on the main thread, each posted with a 3000 ms delay.
     */
    private Handler handler = new Handler();
    /**
     * Each request re-posts its own Runnable by reference, so onDestroy can cancel them all with
     * one removeCallbacksAndMessages(null) call.
     */
    private Runnable unlockAkunAgain = new Runnable() {
        @Override
        public void run() {
            unlockAkun();
        }
    };
    private Runnable updatePINtoNullPointAgain = new Runnable() {
        @Override
        public void run() {
            updatePINtoNullPoint();
        }
    };
    private Runnable resendSMSAgain = new Runnable() {
        @Override
        public void run() {
            resendSMS();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_unlock);
        requestQueue = Volley.newRequestQueue(this);
        databaseHelper = new DatabaseHelper(this);
        // Only the first row is used, and its second column (index 1) is taken as the account id.
        // On an empty table moveToFirst returns false and getString throws, so this screen needs a
        // row written earlier.
        Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        c.moveToFirst();
        id = c.getString(1);
        c.close();

        progressDialog = new ProgressDialog(this);
        alert = new AlertDialog.Builder(this);

        ed_pin = findViewById(R.id.ed_pin);
        // Sets up the countdown and the resend row; the unlock button goes through onClick
        // instead.
        resendPIN();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued retries so none fires after the activity is gone; a null token matches
        // every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        // The timer was created by resendPIN in onCreate; cancelling it stops onTick from updating
        // a destroyed view.
        countDownTimer.cancel();
    }

    @Override
    public void onClick(View view) {
        // Only the unlock button is acted on, and any other view routed here is ignored.
        if (view.getId() == R.id.btn_unlock){
            unlockAkun();
        }
    }

    private void unlockAkun(){
        // Dismissing before setting the message and showing again lets every attempt reuse the
        // same dialog.
        progressDialog.dismiss();
        progressDialog.setMessage("Menghubungkan kesever");
        progressDialog.show();

        // The status request carries only id, category and API credentials, with no PIN. The PIN
        // goes out in updatePINtoNullPoint, which runs only after this returns code 200.
        StringRequest requestData = new StringRequest(Request.Method.POST, new HTTP().GET_LOCK_STATUS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // data is fetched as a string and parsed again, so it may arrive as a
                            // nested object or as a JSON-encoded string; a missing data or code
                            // field lands in the catch below.
                            if (new JSONObject(json.getString("data")).getInt("code") == 200){
                                // The server checks the typed PIN in the unlock call and tells a missing or wrong one.
                                updatePINtoNullPoint();
                                // The dialog closes once the update request is queued, before its
                                // reply arrives; that reply reports back by toast or alert.
                                progressDialog.dismiss();
                            }else {
                                Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !", Toast.LENGTH_LONG).show();
                                // A non-200 reply is retried every 3 s with no count limit, until
                                // a 200 arrives or onDestroy removes the callback.
                                handler.postDelayed(unlockAkunAgain, 3000);
                                progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !", Toast.LENGTH_LONG).show();
                            handler.postDelayed(unlockAkunAgain, 3000);
                            progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                        handler.postDelayed(unlockAkunAgain, 3000);
                        progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("category", "motorcycle");
                // Index 0 goes out as api_id and index 1 as api_key, the same in every request
                // body here.
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        requestQueue.add(requestData);
    }

    /**
     * Sends the PIN typed in ed_pin to the lock-update endpoint. The text is read when Volley
     * builds the request body, not when this method is called.
     */
    private void updatePINtoNullPoint(){
        StringRequest requestUpdate = new StringRequest(Request.Method.POST, new HTTP().GET_LOCK_UPDATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject json = new JSONObject(response);
                            if (new JSONObject(json.getString("data")).getInt("code") == 200){
                                Toast.makeText(getApplicationContext(), "Selamat menjalankan kembali aktivitas :)",
                                        Toast.LENGTH_LONG).show();
                                // Clearing before inserting keeps a single row, java =
                                // MainActivity with the same id; ForgotPassword's onCreate reads
                                // this table to decide where to go.
                                databaseHelper.getWritableDatabase().execSQL("DELETE FROM `activity`");
                                databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)",
                                        new String[]{"MainActivity",id});
                                // This activity is not finished here, so it stays on the back
                                // stack.
                                startActivity(new Intent(DepositAccess.this, MainActivity.class));
                            }else {
                                // A non-200 reply shows the server's message and is not retried;
                                // the user can edit the PIN and press unlock again. The builder is
                                // reused, so each call replaces its message and button.
                                alert.setMessage(new JSONObject(json.getString("data")).getString("message"));
                                alert.setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                alert.show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Gagal terhubung keserver ! 4",
                                    Toast.LENGTH_LONG).show();
                            // Only unparseable replies and network errors are retried here, 3 s
                            // later.
                            handler.postDelayed(updatePINtoNullPointAgain, 3000);
                            progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                        handler.postDelayed(updatePINtoNullPointAgain, 3000);
                        progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("category", "motorcycle");
                params.put("pin", ed_pin.getText().toString());
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        requestQueue.add(requestUpdate);
    }

    private void resendPIN(){
        // Views are captured as finals so the listener and timer callbacks below can use them.
        final TextView tv_time = findViewById(R.id.tv_time);
        final LinearLayout ll_time_verification = findViewById(R.id.Ll_time_verification);
        final LinearLayout ll_resend_pin = findViewById(R.id.Ll_resend_pin);

        // onFinish makes this row visible; tapping it shows a non-dismissable-by-touch dialog and
        // requests a new SMS.
        ll_resend_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("Sedang menghubungkan keserver");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                resendSMS();
            }
        });

        // Ticks every 1000 ms while counting down from mainTime, and each tick stores the time
        // left back into mainTime.
        countDownTimer = new CountDownTimer(mainTime, 1000) {
            @Override
            public void onTick(long l) {
                mainTime = l;
                // The cast applies to mainTime before the division, so all of this is integer
                // maths. For example, l = 65000 gives min 1, dt 5000 and sec 5, shown as 1:05,
                // while l = 120000 shows 2:00.
                int min  = (int) mainTime/60000;
                int dt = (int) mainTime%60000;
                int sec = dt/1000;

                String s = ""+min;
                s += ":";

                // Pads single-digit seconds so 1:05 is not shown as 1:5.
                if (sec < 10){
                    s += "0";
                }
                s += sec;

                tv_time.setText(s);
            }

            @Override
            public void onFinish() {
                // At zero the countdown text is hidden and the resend row takes its place.
                ll_time_verification.setVisibility(View.GONE);
                ll_resend_pin.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Asks the server to send a fresh PIN by SMS for the stored id; this body has no category or
     * PIN.
     */
    private void resendSMS(){
        StringRequest requestData = new StringRequest(Request.Method.POST, new HTTP().REQUEST_PIN_FOR_UNLOCK_ACCOUNT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Here code is read as a string and converted with parseInt, where the
                            // other two requests use getInt.
                            if (Integer.parseInt(new JSONObject(json.getString("data")).getString("code")) == 200){
                                Toast.makeText(getApplicationContext(), "PIN telah kami kirim melalui SMS :)", Toast.LENGTH_LONG).show();
                                // On success the screen relaunches itself and finishes this
                                // instance, so the new one reads the id again and the countdown
                                // restarts from 120000.
                                startActivity(new Intent(DepositAccess.this, DepositAccess.class));
                                progressDialog.dismiss();
                                finish();
                            }else {
                                progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan koneksi melambat !");
                                // Non-200 replies, parse failures and network errors all retry the
                                // SMS request 3 s later.
                                handler.postDelayed(resendSMSAgain, 3000);
                            }
                        } catch (JSONException e) {
                            progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan koneksi melambat !");
                            handler.postDelayed(resendSMSAgain, 3000);
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan koneksi melambat !");
                        handler.postDelayed(resendSMSAgain, 3000);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        requestQueue.add(requestData);
    }
}
