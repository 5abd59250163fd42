/*
 * Runs a driver's shop-order screen from the offer to its completion. It fills in order details
 * from the launching Intent's extras, draws the route on a map, and steps the driver through three
 * swipe buttons: accept, pick up and finish. First, onCreate reads the local `activity` table; if
 * its first row names Deposit, depositAction clears the driver's services and Firebase entries and
 * the screen hands off to that activity. Accepting writes a status to Firebase, rejecting deletes
 * the order nodes and returns to MainActivity, and finishing calls saveHistory, which posts the
 * order over Volley and retries every 3 s until the server answers with code 200. A lock flag in
 * that answer picks the next screen: the Deposit activity, recorded in the `activity` table, or
 * MainActivity.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.android.PolyUtil;

import java.util.HashMap;
import java.util.Map;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;
import beltanix.kencana.madani.investama.driver.modul.http.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderReceiveShop extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener{
    /**
     * type_price holds the price_type extra. id is column 0 of the first `account` row, read once
     * in onCreate; after a locked save it is written into the `activity` table and into the
     * redirect Intent's extras.
     */
    String type_price, id;
    GoogleMap gMap;
    /**
     * Starts as the launching Intent, so the extras of the current order travel along when
     * onCreate or saveHistory reuses it as the redirect Intent.
     */
    Intent intent;
    /**
     * cursor_activity stays open for the life of the screen, positioned on row 0, and is reopened
     * after saveHistory rewrites the table. cursor_account is closed as soon as its first value is
     * read.
     */
    Cursor cursor_account, cursor_activity;
    /**
     * One dialog instance serves every accept/reject prompt; each prompt overwrites its message
     * and both buttons before calling show().
     */
    AlertDialog alertDialog;
    DatabaseHelper databaseHelper;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    /**
     * Created while the Activity is built on the main thread, so retries posted to it run there
     * too. onDestroy removes its pending callbacks, so no retry fires after the screen is gone.
     */
    private Handler handler = new Handler();
    /**
     * A single Runnable instance, so every retry posts the same object and one
     * removeCallbacksAndMessages(null) call clears all of them.
     */
    private Runnable saveHistoryAgain = new Runnable() {
        @Override
        public void run() {
            saveHistory();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_receive_shop);
        // One queue per screen: saveHistory adds to it and onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);

        databaseHelper = new DatabaseHelper(this);
        // Both cursors are moved to row 0 before any read. The account read below needs at least
        // one `account` row, since getString on an empty cursor throws.
        cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
        cursor_activity.moveToPosition(0);
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);
        id = cursor_account.getString(0);
        cursor_account.close();

        intent = getIntent();
        // There are three cases. A first row whose column 0 is Deposit redirects away. Any other
        // stored value builds the order screen in the first else. An empty table builds the same
        // screen in the outer else.
        if(cursor_activity.getCount() >= 1){
            if(cursor_activity.getString(0).equals("Deposit")){
                // Runs before the redirect, so the GPS services are stopped and the Firebase
                // entries are being removed before the target screen starts.
                depositAction();
                // The target class name is the app package plus the stored name. For the value
                // "Deposit" this resolves to beltanix.kencana.madani.investama.driver.Deposit. The
                // original Intent and its extras are reused.
                intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0));
                startActivity(intent);
                finish();

            }else{
                // Not cancelable, so Back and outside taps cannot close the prompt; it closes only
                // through one of its two buttons.
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                // Built here but shown only by saveHistory.
                progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                // The map loads asynchronously; onMapReady draws the route and markers once it is
                // ready. The layout must contain the R.id.map fragment.
                mapFragment.getMapAsync(this);

                Button open_navigate = findViewById(R.id.open_navigate);
                TextView tv_id = findViewById(R.id.tv_id);
                // Every label comes straight from an Intent extra. The phone extra also feeds the
                // call and message buttons and the history post.
                tv_id.setText(getIntent().getStringExtra("phone"));

                TextView tv_price = findViewById(R.id.tv_price);
                type_price = getIntent().getStringExtra("price_type");
                // price_type must be present, since equals is called on it. Only the exact value
                // epay gets the Smart Pay label: price 15000 shows as Rp 15000, a line break, then
                // (Smart Pay). Every other value, including EPAY, is shown as Tunai.
                if(type_price.equals("epay")){
                    tv_price.setText("Rp " + getIntent().getStringExtra("price") + "\n(Smart Pay)");

                }else {
                    tv_price.setText("Rp " + getIntent().getStringExtra("price") + "\n(Tunai)");
                }

                TextView tv_information = findViewById(R.id.tv_information);
                tv_information.setText(getIntent().getStringExtra("information"));

                TextView tv_pickup = findViewById(R.id.tv_pickup);
                tv_pickup.setText(getIntent().getStringExtra("pickup"));

                TextView tv_destination = findViewById(R.id.tv_destination);
                tv_destination.setText(getIntent().getStringExtra("destination"));

                open_navigate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pickup extras are parsed to doubles and printed back, so pickup_lat
                        // -6.20 and pickup_lng 106.8 give google.navigation:q=-6.2,106.8. A
                        // missing or non-numeric extra makes parseDouble throw at the time of the
                        // tap.
                        LatLng passanger = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")), Double.parseDouble(getIntent().getStringExtra("pickup_lng")));
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + passanger.latitude + "," + passanger.longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // setPackage limits the Intent to the Google Maps app rather than offering
                        // a chooser.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                });


                // The three buttons form a one-way chain. Deal leads to pickup and pickup leads to
                // finish; each step hides its own button and shows the next.
                final SwipeButton swipeButtonDeal = findViewById(R.id.swipe_btn_deal);
                final SwipeButton swipeButtonPickup = findViewById(R.id.swipe_btn_pickup);
                final SwipeButton swipeButtonFinish = findViewById(R.id.swipe_btn_finish);

                swipeButtonDeal.setOnStateChangeListener(new OnStateChangeListener() {
                    @Override
                    public void onStateChange(boolean active) {
                        // Only a swipe into the active state opens the prompt; a change to
                        // inactive does nothing.
                        if (active) {
                            alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                            // Terima accepts. The dialog closes, Pickup_Passanger/<uid>/Status is
                            // set to receive, and the chain moves on to the pickup button. A
                            // signed-in Firebase user is required, because the result of getUid is
                            // dereferenced.
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                                    .child(FirebaseAuth.getInstance().getUid().toString()).child("Status")
                                                    .setValue("receive");
                                            swipeButtonDeal.setVisibility(View.GONE);
                                            swipeButtonPickup.setVisibility(View.VISIBLE);
                                        }

                                    });

                            // Tolak rejects. This driver's nodes under Pickup_Request and
                            // Pickup_Passanger are removed, the shop GPS service is stopped, and
                            // MainActivity replaces this screen.
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak",

                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String uid = FirebaseAuth.getInstance().getUid();
                                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
                                            FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
                                            stopService(new Intent(OrderReceiveShop.this, GPSServiceShop.class));
                                            startActivity(new Intent(OrderReceiveShop.this, MainActivity.class));
                                            finish();
                                            dialog.cancel();
                                            dialog.dismiss();
                                        }

                                    });
                            alertDialog.show();
                            // Must follow show(), because AlertDialog creates its buttons only
                            // when shown; before that getButton returns null.
                            alertButtonCenterSetting();
                        }
                    }
                });

                swipeButtonPickup.setOnStateChangeListener(new OnStateChangeListener() {
                    @Override
                    public void onStateChange(boolean active) {
                        if (active) {
                            // Pickup makes no network or Firebase call; it only swaps the visible
                            // button to finish.
                            swipeButtonPickup.setVisibility(View.GONE);
                            swipeButtonFinish.setVisibility(View.VISIBLE);
                        }
                    }
                });

                swipeButtonFinish.setOnStateChangeListener(new OnStateChangeListener() {
                    @Override
                    public void onStateChange(boolean active) {
                        if (active) {
                            // From here the screen leaves through saveHistory once the server
                            // confirms the save.
                            saveHistory();
                        }
                    }
                });
            }

        }else {
            // Same setup as the first else, taken when the `activity` table has no rows. A change
            // to either copy has to be made in the other as well.
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            progressDialog = new ProgressDialog(this, R.style.ProgressDialogLoaderColor);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            Button open_navigate = findViewById(R.id.open_navigate);
            TextView tv_id = findViewById(R.id.tv_id);
            tv_id.setText(getIntent().getStringExtra("phone"));

            TextView tv_price = findViewById(R.id.tv_price);
            type_price = getIntent().getStringExtra("price_type");
            if(type_price.equals("epay")){
                tv_price.setText("Rp " + getIntent().getStringExtra("price") + "\n(Smart Pay)");

            }else {
                tv_price.setText("Rp " + getIntent().getStringExtra("price") + "\n(Tunai)");
            }

            TextView tv_information = findViewById(R.id.tv_information);
            tv_information.setText(getIntent().getStringExtra("information"));

            TextView tv_pickup = findViewById(R.id.tv_pickup);
            tv_pickup.setText(getIntent().getStringExtra("pickup"));

            TextView tv_destination = findViewById(R.id.tv_destination);
            tv_destination.setText(getIntent().getStringExtra("destination"));

            // Same navigation handler as above; it reads the pickup extras again on each tap.
            open_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng passanger = new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")), Double.parseDouble(getIntent().getStringExtra("pickup_lng")));
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + passanger.latitude + "," + passanger.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });


            final SwipeButton swipeButtonDeal = findViewById(R.id.swipe_btn_deal);
            final SwipeButton swipeButtonPickup = findViewById(R.id.swipe_btn_pickup);
            final SwipeButton swipeButtonFinish = findViewById(R.id.swipe_btn_finish);

            // Same accept/reject prompt as above, reusing the shared alertDialog.
            swipeButtonDeal.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if (active) {
                        alertDialog.setMessage("Terima atau tolak tawaran dari customer");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger")
                                                .child(FirebaseAuth.getInstance().getUid().toString()).child("Status")
                                                .setValue("receive");
                                        swipeButtonDeal.setVisibility(View.GONE);
                                        swipeButtonPickup.setVisibility(View.VISIBLE);
                                    }

                                });

                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak",

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String uid = FirebaseAuth.getInstance().getUid();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
                                        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
                                        stopService(new Intent(OrderReceiveShop.this, GPSServiceShop.class));
                                        startActivity(new Intent(OrderReceiveShop.this, MainActivity.class));
                                        finish();
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }

                                });
                        alertDialog.show();
                        alertButtonCenterSetting();
                    }
                }
            });

            swipeButtonPickup.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if (active) {
                        swipeButtonPickup.setVisibility(View.GONE);
                        swipeButtonFinish.setVisibility(View.VISIBLE);
                    }
                }
            });

            // As above, finishing starts the save-and-retry cycle.
            swipeButtonFinish.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(boolean active) {
                    if (active) {
                        saveHistory();
                    }
                }
            });
        }

    }

    /**
     * With an empty body, Back neither finishes nor leaves this screen. The screen closes only
     * through reject, the Deposit redirect or a successful save.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Posts the finished order to the history endpoint. A reply with code 200 ends the order. Any
     * other code, an unparsable body, or a network error sends the request again after 3 s, with
     * no limit, while the progress dialog stays up.
     */
    private void saveHistory() {
        // Each retry calls this method again, so the message is reset to the saving text and
        // show() is repeated on a dialog that is already visible.
        progressDialog.setMessage("Proses menyimpan data history.");
        progressDialog.show();
        // The URL comes from the HTTP class and the form body from getParams below. Volley
        // delivers replies on the main thread, so the UI and database work in these listeners runs
        // there.
        StringRequest request = new StringRequest(Request.Method.POST, new HTTP().ORDER_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The data field is fetched as a string and parsed a second time to reach code
                    // and lock. A missing data, code or lock key throws JSONException and lands in
                    // the retry below.
                    JSONObject sub = new JSONObject(jsonObject.getString("data"));
                    if(sub.getInt("code") == 200){
                        // lock 1 stores Deposit as the pending activity, so a later launch of this
                        // screen redirects through onCreate's first branch. Any other lock value
                        // goes straight to MainActivity.
                        if(sub.getInt("lock") == 1) {
                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();
                            // The table is emptied before the insert so Deposit is its only row.
                            // The cursor is then reopened because the old one would not show the
                            // new row.
                            databaseHelper.getWritableDatabase().delete("activity", null, null);
                            databaseHelper.getWritableDatabase().execSQL("INSERT INTO `activity` (`java`, `id`) VALUES (?,?)", new String[] {"Deposit", id});
                            cursor_activity.close();
                            cursor_activity = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `activity`", null);
                            cursor_activity.moveToPosition(0);

                            stopService(new Intent(OrderReceiveShop.this, GPSServiceShop.class));
                            String uid = FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).child("Status").setValue("finish");
                            // Row 0 now holds Deposit, so this targets
                            // beltanix.kencana.madani.investama.driver.Deposit, carrying the order
                            // extras plus the id extra.
                            intent.setClassName("beltanix.kencana.madani.investama.driver", "beltanix.kencana.madani.investama.driver." + cursor_activity.getString(0));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("id", id);
                            startActivity(intent);
                            finish();
                        }else {
                            Toast.makeText(getApplicationContext(), "History tersimpan !", Toast.LENGTH_SHORT).show();
                            stopService(new Intent(OrderReceiveShop.this, GPSServiceShop.class));
                            String uid = FirebaseAuth.getInstance().getUid();
                            FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).child("Status").setValue("finish");
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                        // Runs after either lock branch, so the dialog is closed along with the
                        // finished screen.
                        progressDialog.dismiss();
                    }else {
                        // Only a non-200 code also shows a toast. The parse-error and
                        // network-error paths change the dialog text alone.
                        handler.postDelayed(saveHistoryAgain, 3000);
                        progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                        Toast.makeText(getApplicationContext(), "Gagal terhubung keserver untuk menyimpan history !", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Vollley_History", "" + e);
                    handler.postDelayed(saveHistoryAgain, 3000);
                    progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts also retry after 3 s through the same path.
                handler.postDelayed(saveHistoryAgain, 3000);
                progressDialog.setMessage("Mengulan penyimpanan dikarenakan gagal terhubung keserver !");
                Log.d("Vollley_History", "" + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                Map<String, String> json_history = new HashMap<>();
                json_history.put("Price", getIntent().getStringExtra("price"));
                json_history.put("distance", getIntent().getStringExtra("distance"));
                json_history.put("Price_Type", getIntent().getStringExtra("price_type"));
                json_history.put("Destination", getIntent().getStringExtra("destination"));
                json_history.put("Pickup", getIntent().getStringExtra("pickup"));
                json_history.put("Id_customer", getIntent().getStringExtra("phone"));
                // These constant entries are the same on every post; only the values taken from
                // extras vary between orders.
                json_history.put("data_type", "finish");
                json_history.put("message_selection", "-");
                json_history.put("message_typing", "-");
                json_history.put("Id_Driver", getIntent().getStringExtra("phone_driver"));
                json_history.put("Type_Of_Order", "motorcycle");
                json_history.put("Working_Type", "shop");


                // The map is turned into a JSON string such as {"Price":"15000",...}. Key order in
                // that string is not fixed, because a HashMap feeds it.
                params.put("json_history", "" + new JSONObject(json_history));
                params.put("id_customer", getIntent().getStringExtra("phone"));
                params.put("id_driver", getIntent().getStringExtra("phone_driver"));
                params.put("distance", getIntent().getStringExtra("distance"));
                params.put("price", getIntent().getStringExtra("price"));
                // The credential pair is read from indexes 0 and 1 of the API class's array.
                params.put("api_id", new API().KKMITO_API[0]);
                params.put("api_key", new API().KKMITO_API[1]);
                return params;
            }
        };
        // Each call enqueues a new request, so every retry sends a fresh POST with freshly built
        // params.
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending retries are removed before the queue stops, so saveHistory cannot run on a
        // destroyed screen. The long-lived activity cursor is closed here on every path, including
        // the Deposit redirect.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        cursor_activity.close();
    }

    private void alertButtonCenterSetting() {
        Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Both buttons receive the same LayoutParams object with weight 10, so they take equal
        // shares of the row's spare space. The cast requires the buttons' parent to be a
        // LinearLayout.
        LinearLayout.LayoutParams layoutParamsOK = (LinearLayout.LayoutParams) buttonOK.getLayoutParams();
        layoutParamsOK.weight = 10;
        buttonOK.setLayoutParams(layoutParamsOK);
        buttonCancel.setLayoutParams(layoutParamsOK);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in gMap; nothing else in this class draws on the map after this callback.
        gMap = googleMap;
        PolylineOptions polylineOptions = new PolylineOptions();
        // The route is drawn in RGB 233,94,65 at 8 px wide. Its points come from the
        // polyline_latng extra, which PolyUtil decodes from Google's encoded polyline format into
        // LatLng values.
        polylineOptions.color(Color.rgb(233, 94, 65));
        polylineOptions.width(8);
        polylineOptions.addAll(PolyUtil.decode(getIntent().getStringExtra("polyline_latng")));
        gMap.addPolyline(polylineOptions);

        // Pickup and destination markers use the four coordinate extras. A missing extra throws
        // NullPointerException and a non-numeric one throws NumberFormatException, both from
        // parseDouble.
        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")), Double.parseDouble(getIntent().getStringExtra("pickup_lng")))).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pickup)));
        gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(getIntent().getStringExtra("destination_lat")), Double.parseDouble(getIntent().getStringExtra("destination_lng")))).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_destination)));

        // The camera first jumps to the pickup point, then animates to zoom level 10 around it.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(getIntent().getStringExtra("pickup_lat")), Double.parseDouble(getIntent().getStringExtra("pickup_lng")))));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));

    }

    @Override
    public void onClick(View v) {
        // Handles three button ids; any other view id falls through with no effect.
        switch (v.getId()) {
            case R.id.btn_reject:
                // In this prompt the positive Terima only closes the dialog and keeps the order,
                // while the negative Tolak runs the same reject steps as the deal prompt.
                alertDialog.setMessage("Tolak tawaran dari customer");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Terima",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tolak",

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String uid = FirebaseAuth.getInstance().getUid();
                                FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
                                FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
                                stopService(new Intent(OrderReceiveShop.this, GPSServiceShop.class));
                                startActivity(new Intent(OrderReceiveShop.this, MainActivity.class));
                                finish();
                                dialog.cancel();
                                dialog.dismiss();
                            }

                        });
                alertDialog.show();
                alertButtonCenterSetting();
                break;

            case R.id.btn_call:
                // ACTION_DIAL opens the dialer with the customer's number filled in; it does not
                // place the call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getIntent().getStringExtra("phone")));
                startActivity(intent);
                break;

            case R.id.btn_message:
                // smsto: with ACTION_SENDTO opens a messaging app addressed to the customer's
                // phone extra.
                Uri uri = Uri.parse("smsto:" + getIntent().getStringExtra("phone"));
                Intent intent2 = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent2);
                break;
        }
    }

    public void depositAction(){
        // uid must be non-null, since it is used as the child key in all seven removals below.
        String uid = FirebaseAuth.getInstance().getUid();
        // Stops all five GPS services, whichever of them happen to be running; stopping a service
        // that is not running has no effect.
        stopService(new Intent(this, GPSServiceMotorcycle.class));
        stopService(new Intent(this, GPSServiceCourier.class));
        stopService(new Intent(this, GPSServiceCSR.class));
        stopService(new Intent(this, GPSServiceDCI.class));
        stopService(new Intent(this, GPSServiceShop.class));

        // Deletes this driver's node under the five Driver_Available lists and both order nodes.
        // removeValue is asynchronous, and this method does not wait for the writes to complete.
        FirebaseDatabase.getInstance().getReference("Driver_Available_Motorcycle").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Courier").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_Shopping").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_DCI").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Driver_Available_CSR").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Request").child(uid).removeValue();
        FirebaseDatabase.getInstance().getReference("Pickup_Passanger").child(uid).removeValue();
    }
}
