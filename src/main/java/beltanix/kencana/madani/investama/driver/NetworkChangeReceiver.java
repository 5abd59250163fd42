/*
 * Handles each connectivity broadcast by asking ConnectivityManager for the active network. It
 * shows a long toast only when no network is active or the active one is not connected; a restored
 * connection shows nothing.
 */
package beltanix.kencana.madani.investama.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION; tells the driver when no network is
 * connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network at all, so it counts as
        // disconnected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(context, "Koneksi internet terputus !", Toast.LENGTH_LONG).show();
        }
    }
}
