/*
 * Lets a user set a new password at the end of password recovery. On create it opens the local
 * activity table and keeps a cursor on its first row. The change button checks that both fields
 * match and hold at least 8 characters, then posts the row's second column as id, both passwords
 * and the KKMITO_API pair to the recovery endpoint. The reply's data object carries code, title
 * and message: 200 clears the activity table and moves to SignIn, 400 toasts the message, and any
 * other code shows title and message in an alert. The cursor, helper and queue stay open until
 * onDestroy closes them.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;

public class ForgotPassword_Execution extends Activity{
  RequestQueue requestQueue;
  private DatabaseHelper databaseHelper;
  /**
   * Opened in onCreate and moved to the first row; getParams reads it only when the request body
   * is built, after a click, so it must stay open until onDestroy.
   */
  private Cursor databaseHelper_cursor;
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MultiDex.install(this);
    setContentView(R.layout.forgot_password_execution);
    requestQueue = Volley.newRequestQueue(this);
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    databaseHelper = new DatabaseHelper(this);
    databaseHelper_cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`",null);
    // Without this the cursor sits before the first row and the getString call in getParams has no
    // row to read.
    databaseHelper_cursor.moveToFirst();
    final EditText ed_password = findViewById(R.id.ed_password);
    final EditText ed_password_c = findViewById(R.id.ed_password_confirmation);
    final Button button = findViewById(R.id.btn_change);
    // One builder is shared by every alert on this screen, so each branch sets its own message and
    // button before showing, and settings from an earlier alert carry over unless overwritten.
    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    final ProgressDialog progressDialog = new ProgressDialog(this);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The match check runs before the length check, so "abc" against "abd" reports a mismatch,
        // while "abcdefg" typed twice passes it and then fails the length test (7 < 8).
        if( !ed_password.getText().toString().equals(ed_password_c.getText().toString()) ){
          alertDialog.setMessage("Password tidak sama");
          alertDialog.setCancelable(false);
          alertDialog.setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          alertDialog.show();
        } else if( ed_password.getText().toString().length() < 8 ){
          alertDialog.setMessage("Password tidak boleh kurang dari 8 karakter");
          alertDialog.setCancelable(false);
          alertDialog.setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          alertDialog.show();
        }else{
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setMessage("Proses menghubungkan keserver");
          progressDialog.show();
          // Only input that passes both checks reaches the network; the progress dialog shown just
          // above is dismissed on every response and error path.
          StringRequest HTTPRequest = new StringRequest(Request.Method.POST, new HTTP().HTTP_FORGOT_PASSWORD_EXECUTOIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              progressDialog.dismiss();
              try {
                JSONObject responseJSONObject = new JSONObject(response);
                // The data field is read as a string and parsed again as its own JSON object, once
                // for each of code, title and message; a non-numeric code makes parseInt throw
                // into the catch below.
                int code = Integer.parseInt(new JSONObject(responseJSONObject.getString("data")).getString("code"));
                String title = new JSONObject(responseJSONObject.getString("data")).getString("title");
                String message = new JSONObject(responseJSONObject.getString("data")).getString("message");
                if( code == 200 ) {
                  // Emptying the activity table drops the stored recovery id before the user is
                  // sent to sign in.
                  databaseHelper.getWritableDatabase().delete("activity",null,null);
                  Toast.makeText(getApplicationContext(),"Akun berhasil di pulihkan, silahkan masuk kembali untuk menguji akun !",Toast.LENGTH_LONG).show();
                  startActivity(new Intent(ForgotPassword_Execution.this, SignIn.class));
                  finish();
                }else if( code == 400 ){
                  progressDialog.dismiss();
                  Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
                }else{
                  alertDialog.setCancelable(false);
                  alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });
                  alertDialog.setTitle(title);
                  alertDialog.setMessage(message);
                  alertDialog.show();
                  // Clearing the title after show keeps it from appearing on later alerts built
                  // from the shared builder.
                  alertDialog.setTitle(null);
                }
              } catch (Exception e) {
                // Any failure while parsing, such as a missing key or a non-JSON body, lands here
                // and shows the exception text along with a toast.
                alertDialog.setMessage(e.toString());
                alertDialog.show();
                e.printStackTrace();
                Toast.makeText(ForgotPassword_Execution.this, "Gagal terhubung kerserver !!", Toast.LENGTH_LONG).show();
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              progressDialog.dismiss();
              Toast.makeText(ForgotPassword_Execution.this, "Gagal terhubung keserver !!!", Toast.LENGTH_LONG).show();
            }
          }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
              Map<String, String> param = new HashMap<>();
              // Column 1 of the first activity row is sent as the id; the verification screen
              // writes that row before starting this one.
              param.put("id",databaseHelper_cursor.getString(1).toString());
              param.put("password",ed_password.getText().toString());
              param.put("password_v",ed_password_c.getText().toString());
              param.put("api_id",new API().KKMITO_API[0]);
              param.put("api_key",new API().KKMITO_API[1]);
              return param;
            }
          };
          requestQueue.add(HTTPRequest);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the queue first, then closes the cursor that getParams reads, then the helper that
    // owns the database.
    requestQueue.stop();
    databaseHelper_cursor.close();
    databaseHelper.close();
  }
}
