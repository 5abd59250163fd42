/*
 * Logs a debug line whenever Firebase refreshes this app's instance ID token; the token returned
 * by getToken is not kept or sent anywhere.
 */
package beltanix.kencana.madani.investama.driver;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDServiceDevice extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseInsIDService";

    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "New Token received");
    }
}
