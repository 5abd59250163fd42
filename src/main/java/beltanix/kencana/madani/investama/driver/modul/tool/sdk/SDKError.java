package beltanix.kencana.madani.investama.driver.modul.tool.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import beltanix.kencana.madani.investama.driver.R;

/**
 * Tells that this Android version is older than the app supports; the text is in the layout.
 */
public class SDKError extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_error);
    }
}
