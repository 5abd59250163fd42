/*
 * Shows an account number, a deposit amount and an HTML description from the lock-status endpoint,
 * with buttons leading to DepositAccess and HistoryPolos. onCreate gets the id in one of two ways.
 * If the local activity table holds exactly one row, the id comes from that row. Otherwise it
 * comes from the launching intent and is then saved as the table's only row, tagged "Deposit".
 * onStart calls getNCA, which posts the id, category "motorcycle" and the credentials. On success
 * it fills the views and closes the dialog. On any failure it shows a toast and posts again after
 * 3 s; onStop drops a pending retry and the request in flight, and onStart sends it again.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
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

public class Deposit extends Activity implements View.OnClickListener {

    TextView tv_nca, tv_deposit;

    DatabaseHelper databaseHelper;

    Intent intent;

    ProgressDialog progressDialog;

    String id;

    WebView webView;

    RequestQueue requestQueue;

    private Handler handler = new Handler();
    private Runnable getNCAAgain = new Runnable() {
        @Override
        public void run() {
            getNCA();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit);
        requestQueue = Volley.newRequestQueue(this);

        //inisialisasi progreess dialog
        progressDialog = new ProgressDialog(this);
        // The dialog can be neither cancelled nor dismissed by touch, so it stays until a request
        // succeeds.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        //inisialisasi database
        databaseHelper = new DatabaseHelper(this);

        //inisialisasi data intent
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor.moveToFirst();
        intent = getIntent();
        // With exactly one row, column 1 is read as the id and the intent extra is ignored. With
        // zero rows or several, the table is cleared and the intent's id is stored. For example, a
        // first launch on an empty table inserts ("Deposit", id), and a later launch reuses that
        // stored id.
        if (cursor.getCount() == 1){
            id = cursor.getString(1);
        } else {
            databaseHelper.getWritableDatabase().delete("activity", null, null);
            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)", new String[]{"Deposit", getIntent().getStringExtra("id")});
            id = getIntent().getStringExtra("id");
        }

        tv_nca = findViewById(R.id.tv_nca);
        tv_deposit = findViewById(R.id.tv_deposit);
        webView = findViewById(R.id.webview);

    }

    @Override
    protected void onStart() {
        super.onStart();
        getNCA();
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

    private void getNCA() {
        // getNCA is re-entered from its own callbacks, so the dialog is dismissed and shown again
        // to restart it for each attempt.
        progressDialog.dismiss();
        progressDialog.setMessage("Menghubungkan kesever");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().GET_LOCK_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo_main = new JSONObject(response);
                    JSONObject jo_data = new JSONObject(jo_main.getString("data"));
                    if (jo_data.getInt("code") == 200){

                        String deskripsi = jo_data.getString("deskripsi");

                        // The description is HTML and is rendered in the WebView rather than in a
                        // TextView.
                        webView.loadData(deskripsi, "text/html", "UTF-8");

                        // For example, a deposit of "50000" shows as "Rp 50000,-".
                        tv_deposit.setText("Rp " + jo_data.getString("deposit") + ",-");
                        tv_nca.setText(jo_data.getString("number"));

                        progressDialog.dismiss();

                    }else {
                        Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !",Toast.LENGTH_LONG).show();
                        // The retry message shows while the retry waits; getNCA sets its own
                        // connecting message again when it sends.
                        handler.postDelayed(getNCAAgain, 3000);
                        progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                    }

                }catch (JSONException err) {
                    err.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !",Toast.LENGTH_LONG).show();
                    handler.postDelayed(getNCAAgain, 3000);
                    progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast shows the raw Volley error text, and the request is then sent again
                // after 3 s, as in the other failure paths.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                handler.postDelayed(getNCAAgain, 3000);
                progressDialog.setMessage("Menghubungkan kembali keserver, dikarenakan akses terlalu lambat !");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The id resolved in onCreate is the one that is sent.
                params.put("id", id);
                params.put("category", "motorcycle");
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_open:
                // DepositAccess receives the resolved id under the "id" extra.
                intent = new Intent(this, DepositAccess.class);
                intent.putExtra("id", id);
                startActivity(intent);
                break;

            case R.id.btn_deposit:
                // HistoryPolos is started without any extras.
                startActivity(new Intent(this, HistoryPolos.class));
                break;
        }
    }
}
