/*
 * Signs a driver in and decides where the app goes next. On creation it reads the local `account`
 * and `activity` tables and either jumps to a stored screen or MainActivity, or runs the SDK and
 * Play services checks and shows the ID and password form. Submitting the form posts the
 * credentials to the sign-in endpoint. On a 200 reply for a motorcycle account it signs into
 * Firebase with the email and Firebase password from the server, creating that Firebase user if
 * sign-in fails, then posts the Firebase UID to the security-update endpoint. Only after that
 * second 200 reply are both tables rewritten and Deposit or MainActivity opened, chosen by the
 * `lock` flag.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;
import beltanix.kencana.madani.investama.driver.modul.tool.playservice.PlayServiceError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKError;
import beltanix.kencana.madani.investama.driver.modul.tool.sdk.SDKVersion;

import org.json.JSONObject;

public class SignIn extends Activity implements View.OnClickListener {

    /**
     * Both dialogs are built only on the paths that do not jump straight to Deposit;
     * `progressDialog` is shown in onClick and dismissed by the network and Firebase callbacks.
     */
    AlertDialog.Builder alertDialog;
    ProgressDialog progressDialog;

    /**
     * Kept after onCreate so updateSecuritySignIn can rewrite the `account` and `activity` tables
     * on the same helper.
     */
    private DatabaseHelper databaseHelper;
    private Cursor cursor_account;

    Intent intent;

    /**
     * Bound only when onCreate reaches the form branch; onClick reads their current text when the
     * sign-in button is pressed.
     */
    EditText id, password;

    /**
     * Assigned only in the form branch of onCreate; the sign-in response callback uses it for the
     * Firebase sign-in or account creation.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthListener;
    private FirebaseUser firebaseUser;

    /**
     * Flag from the server; 1 sends the driver to the deposit screen after sign in.
     */
    private int lock;
    /**
     * Rows of the local `activity` table; the first column of the first row is compared with
     * "Deposit" and used as a class name under this package.
     */
    private Cursor cursor_activity;
    /**
     * Created in onCreate and shared by both POST requests; it is stopped in onDestroy.
     */
    RequestQueue requestQueue;

    /**
     * Routing depends on the stored row counts. A first activity row of "Deposit" opens that
     * screen. Otherwise, after the SDK and Play services checks, exactly one activity row with
     * some other number of account rows opens the stored screen, and one row in each table opens
     * MainActivity. Any other mix shows the form.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        MultiDex.install(this);

        // The launching intent is kept and later retargeted with setClassName, so any extras it
        // arrived with go along to the next screen.
        intent = getIntent();
        requestQueue = Volley.newRequestQueue(this);

        databaseHelper = new DatabaseHelper(this);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        // moveToPosition(0) returns false on an empty table, so getString(0) is only read after
        // the getCount checks below.
        cursor_account.moveToPosition(0);
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor_activity.moveToPosition(0);
        // With no activity rows the else branch near the end runs. There both routing tests need
        // exactly one activity row, so that path can only end on the form.
        if (cursor_activity.getCount() >= 1) {
            // A first activity row of "Deposit" skips the SDK and Play services checks and the
            // dialogs and goes straight on.
            if (cursor_activity.getString(0).equals("Deposit")) {
                cursor_activity.close();
                cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                cursor_activity.moveToPosition(0);
                // The class name is built from the first activity row of the re-run query, which
                // here reads "Deposit", so the launching intent is pointed at the Deposit screen.
                intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0));
                startActivity(intent);
                finish();
            } else {
                alertDialog = new AlertDialog.Builder(SignIn.this);
                // Neither dialog can be cancelled by back or by an outside touch, so the progress
                // dialog stays up until a callback dismisses it.
                alertDialog.setCancelable(false);

                progressDialog = new ProgressDialog(SignIn.this, R.style.ProgressDialogLoaderColor);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                // When the SDK check fails, SDKError is started, but this activity is not finished
                // and the form is never bound.
                if (!SDKVersion.getStatus()) {
                    startActivity(new Intent(SignIn.this, SDKError.class));
                } else {

                    // A Play services result of "update required" sends "update" to
                    // PlayServiceError; any other failing result sends "download". Both paths
                    // finish this screen.
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                            intent = new Intent(SignIn.this, PlayServiceError.class);
                            intent.putExtra("playservice_status", "update");
                            startActivity(intent);
                            finish();
                        } else {
                            intent = new Intent(SignIn.this, PlayServiceError.class);
                            intent.putExtra("playservice_status", "download");
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // One activity row with no single account row resumes a screen named by
                        // the stored row, in this package. The toast shows the account row count.
                        if (cursor_activity.getCount() == 1 && cursor_account.getCount() != 1) {
                            Toast.makeText(getApplicationContext(), cursor_account.getCount() + "", Toast.LENGTH_LONG).show();
                            intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0).toString());
                            startActivity(intent);
                            finish();
                        } else if (cursor_account.getCount() == 1 && cursor_activity.getCount() == 1) {
                            startActivity(new Intent(this, MainActivity.class));
                        } else {
                            // The form path prepares FirebaseAuth for the response handler in
                            // requestEmail; the listener built here has an empty body.
                            firebaseAuth = FirebaseAuth.getInstance();
                            firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
                                @Override
                                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                                }
                            };

                            id = findViewById(R.id.ed_id);
                            password = findViewById(R.id.ed_password);
                        }
                    }
                }
            }
        } else {
            // This branch is the same setup and checks as above, reached when the `activity` table
            // is empty.
            alertDialog = new AlertDialog.Builder(SignIn.this);
            alertDialog.setCancelable(false);

            progressDialog = new ProgressDialog(SignIn.this, R.style.ProgressDialogLoaderColor);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            if (!SDKVersion.getStatus()) {
                startActivity(new Intent(SignIn.this, SDKError.class));
            } else {

                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        intent = new Intent(SignIn.this, PlayServiceError.class);
                        intent.putExtra("playservice_status", "update");
                        startActivity(intent);
                        finish();
                    } else {
                        intent = new Intent(SignIn.this, PlayServiceError.class);
                        intent.putExtra("playservice_status", "download");
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // With zero activity rows this test and the next both fail, so this branch
                    // always reaches the form.
                    if (cursor_activity.getCount() == 1 && cursor_account.getCount() != 1) {
                        Toast.makeText(getApplicationContext(), cursor_account.getCount() + "", Toast.LENGTH_LONG).show();
                        intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0).toString());
                        startActivity(intent);
                        finish();
                    } else if (cursor_account.getCount() == 1 && cursor_activity.getCount() == 1) {
                        startActivity(new Intent(this, MainActivity.class));
                    } else {
                        firebaseAuth = FirebaseAuth.getInstance();
                        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
                            @Override
                            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                            }
                        };

                        id = findViewById(R.id.ed_id);
                        password = findViewById(R.id.ed_password);
                    }
                }
            }
        }
        // Both cursors are closed on every path, including the paths that have already started
        // another activity. In the Deposit path the re-queried cursor is the one closed here.
        cursor_account.close();
        cursor_activity.close();
    }

    /**
     * Dispatches by view id. Only the sign-in button starts a network call; the two policy links
     * reuse the launching intent to open WebViewClass.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signin:
                // The dialog is shown before the request is queued, and requestEmail's callbacks
                // dismiss it when the request fails or is rejected.
                progressDialog.setMessage("Menghubungkan keserver");
                progressDialog.show();
                requestEmail(id.getText().toString(), password.getText().toString());
                break;
            case R.id.tv_ketentuan_layanan:
                // WebViewClass reads "webviewclass" to set its subtitle and "url" to pick the
                // page. Reusing `intent` means an extra put here stays on it for the next click.
                intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver.WebViewClass");
                intent.putExtra("webviewclass", "ketentuan_layanan");
                intent.putExtra("url", "http://driver-portal.example/mobile/app/ketentuan_layanan/");
                startActivity(intent);
                break;
            case R.id.tv_kebijakan:
                intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver.WebViewClass");
                intent.putExtra("webviewclass", "kebijakan_privasi");
                intent.putExtra("url", "http://driver-portal.example/mobile/app/kebijakan_privasi/");
                startActivity(intent);
                break;
            case R.id.tv_forgot_password:
                startActivity(new Intent(SignIn.this, ForgotPassword.class));
                break;
            default:
                break;
        }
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
        // Stops the shared queue's dispatchers, so requests still queued from this screen are not
        // processed after it is destroyed.
        requestQueue.stop();
    }

    /**
     * Posts the typed ID and password. The reply's "data" field is read as a string and parsed
     * again for each value. Code 200 with category "motorcycle" continues to Firebase, where
     * sign-in is tried first, then account creation, and either success passes the current UID to
     * updateSecuritySignIn.
     */
    private void requestEmail(final String id, final String password) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().SIGNIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int code = new JSONObject(object.getString("data")).getInt("code");
                    String message = new JSONObject(object.getString("data")).getString("message");
                    // Any code other than 200 is reported as a wrong username or password,
                    // whatever message the server sent.
                    String category = "";

                    final String firebase_password, email;

                    if (code == 200) {
                        category = new JSONObject(object.getString("data")).getString("category");

                        // Accounts of any other category are refused with a toast, and Firebase is
                        // not touched.
                        if (category.equals("motorcycle")) {
                            // Stored in the field, not passed on, because updateSecuritySignIn
                            // reads it later to choose between Deposit and MainActivity.
                            lock = new JSONObject(object.getString("data")).getInt("lock");
                            firebase_password = new JSONObject(object.getString("data")).getString("firebase_password");
                            email = new JSONObject(object.getString("data")).getString("email");
                            // Firebase is signed into with the email and password from the server,
                            // not with the password the driver typed.
                            firebaseAuth.signInWithEmailAndPassword(email, firebase_password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Any failed sign-in, whatever the cause, leads to an attempt
                                    // to create the user with the same credentials. Only a failed
                                    // creation is shown as an error.
                                    if (!task.isSuccessful()) {
                                        firebaseAuth.createUserWithEmailAndPassword(email, firebase_password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (!task.isSuccessful()) {
                                                    Toast.makeText(SignIn.this, "Gagal terhubung keserver !, cek konektivitas internet ! " + 1, Toast.LENGTH_LONG).show();
                                                    Log.d("FIREBASE ERROR : ", task.toString());
                                                    progressDialog.dismiss();
                                                } else {

                                                    // After a successful creation the new user is the
                                                    // current user, so its UID becomes the security
                                                    // value sent to the server.
                                                    final String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                                    updateSecuritySignIn(id, email, password, UID);
                                                }
                                            }
                                        });
                                    } else {
                                        final String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                        updateSecuritySignIn(id, email, password, UID);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Akun tidak Sah untuk menggunakan aplikasi Driver !", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(SignIn.this, "Username/Password salah !", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !, cek konektivitas internet !" + e, Toast.LENGTH_LONG).show();
                    Log.d("EXCEPTION : ", e.toString());
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Gagal terhubung keserver !, cek konektivitas internet !", Toast.LENGTH_LONG).show();
                Log.d("VOLLEY ERROR : ", error.toString());
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", id);
                hashMap.put("password", password);
                hashMap.put("api_id", new API().KKMITO_API[0]);
                hashMap.put("api_key", new API().KKMITO_API[1]);
                return hashMap;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Second step of sign-in. It posts the ID, the typed password and the Firebase UID as
     * "security". On code 200 it clears both local tables and writes exactly one row to each, so
     * the next launch routes without the form. The `lock` value stored by requestEmail picks the
     * branch.
     */
    public void updateSecuritySignIn(final String id, final String email, final String password, final String UID) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new HTTP().SIGNIN_SECURITY_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int code = new JSONObject(object.getString("data")).getInt("code");
                    String message = new JSONObject(object.getString("data")).getString("message");

                    if (code == 200) {

                        // With lock 1 the activity row is "Deposit", so later launches of Splash
                        // or SignIn go to Deposit. The account row is saved with an empty security
                        // value instead of the UID.
                        if (lock == 1) {
                            databaseHelper.getWritableDatabase().delete("account", null, null);
                            databaseHelper.getWritableDatabase().delete("activity", null, null);
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)", new String[]{"Deposit", id});
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `account` (`id`, `email`, `security`, `category`) VALUES (?,?,?,?)", new String[]{id, email, "", "driver"});
                            progressDialog.dismiss();
                            startActivity(new Intent(getApplicationContext(), Deposit.class));
                        } else {
                            // With any other lock value the account row keeps the UID and the
                            // activity row is "MainActivity". One row in each table is the case
                            // Splash and SignIn send to MainActivity.
                            databaseHelper.getWritableDatabase().delete("account", null, null);
                            databaseHelper.getWritableDatabase().delete("activity", null, null);
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `account` (`id`, `email`, `security`, `category`) VALUES (?,?,?,?)", new String[]{id, email, UID, "driver"});
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)", new String[]{"MainActivity", id});
                            progressDialog.dismiss();
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        }
                        // This screen is finished only after a successful update, so on failure
                        // the driver can retry from the form.
                        finish();
                    } else {
                        // Any code other than 200 shows the server's message followed by the raw
                        // reply text.
                        Toast.makeText(getApplicationContext(), message + "\n" + response, Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Gagal merubah kode !", Toast.LENGTH_LONG).show();
                    Log.d("EXCEPTION : ", e.toString());
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Gagal merubah kode !", Toast.LENGTH_LONG).show();
                Log.d("VOLLEY ERROR : ", error.toString());
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", id);
                hashMap.put("password", password);
                hashMap.put("security", UID);
                hashMap.put("api_id", new API().KKMITO_API[0]);
                hashMap.put("api_key", new API().KKMITO_API[1]);
                return hashMap;
            }
        };
        requestQueue.add(stringRequest);
    }

}
