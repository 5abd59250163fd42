/*
 * Checks the PIN sent during password recovery and hands off to the new-password screen. On create
 * it reads the account and activity tables; if each holds exactly one row it starts MainActivity
 * and skips the rest of setup. Otherwise it starts a two-minute countdown that, when it ends,
 * swaps the timer view for a resend link whose click posts the stored id to the resend endpoint.
 * The verify button posts the id and the typed PIN; on 200 it replaces both tables with a single
 * activity row naming ForgotPassword_Execution and the id, then opens the class named in that row.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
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

public class ForgotPassword_Verification extends Activity{
  private CountDownTimer countDownTimer;
  /**
   * Remaining countdown time in milliseconds, starting at 120000 (two minutes) and overwritten on
   * each tick.
   */
  private long mainTime = 120000;
  /**
   * Captured from the activity row at creation, so it is still available after the success path
   * deletes that row and writes a new one.
   */
  private String id;
  /**
   * The intent that launched this screen, reused as the target of startActivity once its class
   * name is set on verification success.
   */
  private Intent intent;
  RequestQueue requestQueue;
  /**
   * Kept open after onCreate because the verify request's getParams reads it at send time;
   * onDestroy closes it.
   */
  private Cursor databaseHelperActivity;
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    intent = getIntent();
    setContentView(R.layout.forgot_password_verification);
    requestQueue = Volley.newRequestQueue(this);
    final DatabaseHelper databaseHelper = new DatabaseHelper(this);
    Cursor databaseHelperAccount = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`;",null);
    databaseHelperAccount.moveToFirst();
    databaseHelperActivity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`;", null);
    databaseHelperActivity.moveToFirst();
    // The id is read before the early-return check below, so the activity table needs a first row
    // even when the screen hands off at once.
    id = databaseHelperActivity.getString(1).toString();
    if( databaseHelperAccount.getCount() == 1 && databaseHelperActivity.getCount() == 1 ){
      databaseHelperAccount.close();
      startActivity(new Intent(ForgotPassword_Verification.this, MainActivity.class));
      // Returning here leaves countDownTimer null and sets up no views or listeners, which is why
      // onDestroy checks the timer for null.
      return;
    }
    databaseHelperAccount.close();
    final TextView tv_time = findViewById(R.id.tv_time);
    final LinearLayout ll_time_verification = findViewById(R.id.Ll_time_verification);
    final LinearLayout ll_resend_pin = findViewById(R.id.Ll_resend_pin);
    final EditText ed_verification = findViewById(R.id.ed_pin);
    final Button button = findViewById(R.id.btn_verification);
    final ProgressDialog progressDialog = new ProgressDialog(this,R.style.ProgressDialogLoaderColor );
    progressDialog.setCanceledOnTouchOutside(false);
    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
    /*untuk mengirim kembali pin setelah 2 menit berakhir (2 menit = 120.000 milisecond)*/
    ll_resend_pin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        progressDialog.setMessage("Sedang menghubungkan keserver");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Re-queries `activity` on each click.
        final Cursor activityCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
        activityCursor.moveToFirst();
        StringRequest HTTPRequest = new StringRequest(Request.Method.POST, new HTTP().HTTP_FORGOT_PASSWORD_RESEND_PIN, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            progressDialog.dismiss();
            // The response and error listeners both close this cursor; Volley builds the body
            // through getParams before sending, so the id has already been read by then.
            activityCursor.close();
            try {
              JSONObject responseJSONObject = new JSONObject(response);
              // As on the verify path, data is parsed as a nested JSON object from which code,
              // title and message are read.
              int code = Integer.parseInt(new JSONObject(responseJSONObject.getString("data")).getString("code"));
              String title = new JSONObject(responseJSONObject.getString("data")).getString("title");
              String message = new JSONObject(responseJSONObject.getString("data")).getString("message");
              if( code == 200 ) {
                // On success this screen starts a fresh copy of itself, which restarts the
                // two-minute countdown; the current instance is finished.
                startActivity(new Intent(ForgotPassword_Verification.this, ForgotPassword_Verification.class));
                finish();
              }else if( code == 400 ){
                Toast.makeText(ForgotPassword_Verification.this,message, Toast.LENGTH_LONG).show();
              }else {
                Toast.makeText(ForgotPassword_Verification.this, "Gagal terhubung keserver !\n", Toast.LENGTH_LONG).show();
              }
            } catch (JSONException e) {
              Toast.makeText(ForgotPassword_Verification.this, "Gagal terhubung keserver !!\n", Toast.LENGTH_LONG).show();
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            activityCursor.close();
            Toast.makeText(ForgotPassword_Verification.this, "Gagal terhubung keserver !!!", Toast.LENGTH_LONG).show();
          }
        }) {
          @Override
          protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> param = new HashMap<>();
            param.put("id",activityCursor.getString(1).toString());
            param.put("api_id",new API().KKMITO_API[0]);
            param.put("api_key",new API().KKMITO_API[1]);
            return param;
          }
        };
        requestQueue.add(HTTPRequest);
      }
    });
    /*timer menghitung mundur waktu sebelum bisa kirim kembali pin*/
    /*timer akan otomatis aktif dari onCreate*/
    countDownTimer = new CountDownTimer(mainTime,1000) {
      @Override
      public void onTick(long millis) {
        mainTime = millis;
        // The cast applies to mainTime before the division; with 75000 ms left this gives 1 minute
        // and 75000 % 60000 / 1000 = 15 seconds, shown as "1:15".
        int minutes = (int) mainTime / 60000;
        int seconds = (int) mainTime % 60000 / 1000;
        String timeLeft = ""+minutes;
        timeLeft += ":";
        // Pads single-digit seconds, so 65000 ms shows "1:05" rather than "1:5".
        if( seconds < 10 ) timeLeft += "0";
        timeLeft += seconds;
        tv_time.setText(timeLeft);
      }
      /*ketika timer berakhir akan mengaktifkan menu kirim kembali kode pin*/
      @Override
      public void onFinish() {
        // INVISIBLE hides the timer but keeps its layout space, while the resend link becomes
        // clickable only after the full countdown.
        ll_time_verification.setVisibility(View.INVISIBLE);
        ll_resend_pin.setVisibility(View.VISIBLE);
      }
    }.start();
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        progressDialog.setMessage("Sedang Menghubungkan keserver");
        progressDialog.show();
        StringRequest HTTPRequest = new StringRequest(Request.Method.POST, new HTTP().HTTP_FORGOT_PASSWORD_V, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              JSONObject responseJSONObject = new JSONObject(response);
              int code = Integer.parseInt(new JSONObject(responseJSONObject.getString("data")).getString("code"));
              String title = new JSONObject(responseJSONObject.getString("data")).getString("title");
              String message = new JSONObject(responseJSONObject.getString("data")).getString("message");
              if( code == 200 ){
                // Deleting both tables before the insert leaves exactly one activity row, so the
                // next screen's first-row read finds this one.
                databaseHelper.getWritableDatabase().delete("activity",null,null );
                databaseHelper.getWritableDatabase().delete("account", null, null);
                // Uses the id field captured at creation, since the rows it came from were just
                // deleted.
                databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?);",
                    new String[] {"ForgotPassword_Execution", id});
                Cursor activityCursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`;",null);
                activityCursor.moveToFirst();
                intent.setClassName("beltanix.kencana.madani.investama.driver",
                      "beltanix.kencana.madani.investama.driver."+activityCursor.getString(0).toString());
                activityCursor.close();
                startActivity(intent);
                Toast.makeText(ForgotPassword_Verification.this,"Selamat Akun anda telah terverifikasi.\n Menuju perubahan password", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                finish();
              }else {
                // On any non-200 code the server message is shown; the progress dialog is
                // dismissed on this path, on errors and on success.
                progressDialog.dismiss();
                alertBuilder.setMessage(message);
                alertBuilder.setCancelable(false);
                alertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });
                alertBuilder.show();
              }
            } catch (JSONException e) {
              // Non-JSON bodies or missing keys end here; the progress dialog is dismissed so the
              // button can be pressed again.
              Toast.makeText(ForgotPassword_Verification.this, "Gagal tehubung keserver !!", Toast.LENGTH_LONG).show();
              progressDialog.dismiss();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Toast.makeText(ForgotPassword_Verification.this, "Gagal tehubung keserver !!!", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
          }
        }) {
          @Override
          protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> param = new HashMap<>();
            // Reads the id from the cursor opened in onCreate, which still points at the original
            // first activity row.
            param.put("id", databaseHelperActivity.getString(1).toString());
            param.put("pin", ed_verification.getText().toString());
            param.put("api_id", new API().KKMITO_API[0]);
            param.put("api_key", new API().KKMITO_API[1]);
            return param;
          }
        };
        requestQueue.add(HTTPRequest);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The timer stays null when onCreate returned early, so cancel runs only when a countdown was
    // started.
    if (countDownTimer != null) countDownTimer.cancel();
    requestQueue.stop();
    databaseHelperActivity.close();
  }
}
