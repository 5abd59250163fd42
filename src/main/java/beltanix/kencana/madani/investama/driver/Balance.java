/*
 * Shows the balance and distance for the locally stored account, fetched from the server every
 * time the activity becomes visible. onCreate reads the account id from the local account table
 * and binds the views. onStart opens a progress dialog and calls getBalance, which posts the id
 * together with the KKMITO_API credentials. A successful reply fills both text views, makes the ui
 * container visible and closes the dialog. A network error, unparsable JSON or a non-200 code
 * posts the same request again after 3 s, with no attempt limit; onStop drops a pending retry and
 * the request in flight.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class Balance extends AppCompatActivity {

    ProgressDialog progressDialog;

    DatabaseHelper databaseHelper;

    Cursor cursor_account;

    String id;

    LinearLayout ui;

    TextView tv_jarak, tV_saldo;

    String balance;

    RequestQueue requestQueue;

    private Handler handler = new Handler();
    private Runnable getBalanceAgain = new Runnable() {
        @Override
        public void run() {
            getBalance();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);
        requestQueue = Volley.newRequestQueue(this);

        //inisialisasi progress dialog
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);

        //inisialiasi database
        databaseHelper = new DatabaseHelper(this);
        // The account table must hold at least one row: on an empty cursor moveToPosition(0)
        // returns false and getString fails, so this screen assumes an account was saved earlier.
        // Column 0 of the first row is taken as the id.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);
        id = cursor_account.getString(0);
        tv_jarak = findViewById(R.id.tv_jarak);
        tV_saldo = findViewById(R.id.tv_saldo);

        //inisialisasi UIs
        ui = findViewById(R.id.ui);

    }

    @Override
    protected void onStart() {
        super.onStart();

        progressDialog.setMessage("Memuat data keserver !");
        progressDialog.show();

        // Called on every onStart, so returning to this screen always sends a fresh request.
        getBalance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    private void getBalance(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().GET_BALANCE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply wraps its payload in a "data" field, which is read as a string and
                    // parsed again; code, total and jarak all live inside it.
                    JSONObject jo_main = new JSONObject(response);

                    JSONObject jo_data = new JSONObject(jo_main.getString("data"));
                    // The success check uses the code inside data, not the HTTP status.
                    if (jo_data.getInt("code") == 200){

                        balance = jo_data.getString("total");
                        tV_saldo.setText("Rp " + balance);

                        String jarak = jo_data.getString("jarak");

                        // An empty jarak shows as "0 KM"; for example "12.5" becomes "12.5 KM" and
                        // "" becomes "0 KM".
                        if (!jarak.isEmpty()){
                            tv_jarak.setText(jarak + " KM");
                        }else {
                            tv_jarak.setText("0 KM");
                        }
                        ui.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    } else {
                        // The dialog stays open while the request is retried, but from here on
                        // touching outside it dismisses it.
                        progressDialog.setMessage("Menghubungkan kembali keserver dikarenakan konektivitas internet melemah !");
                        progressDialog.setCanceledOnTouchOutside(true);
                        handler.postDelayed(getBalanceAgain, 3000);
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                    progressDialog.setMessage("Menghubungkan kembali keserver dikarenakan konektivitas internet melemah !");
                    progressDialog.setCanceledOnTouchOutside(true);
                    handler.postDelayed(getBalanceAgain, 3000);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.setMessage("Menghubungkan kembali keserver dikarenakan konektivitas internet melemah !");
                progressDialog.setCanceledOnTouchOutside(true);
                handler.postDelayed(getBalanceAgain, 3000);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id", id.toString());
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        // Every attempt, including each retry, goes to the screen's one request queue.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }
}
