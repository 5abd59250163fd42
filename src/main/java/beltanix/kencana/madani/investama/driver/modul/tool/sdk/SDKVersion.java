package beltanix.kencana.madani.investama.driver.modul.tool.sdk;

import android.os.Build;

public class SDKVersion {

    /**
     * The minSdkVersion declared in src/main/AndroidManifest.xml.
     */
    private static final int MIN_SDK = 16;

    /**
     * True when the device runs at least the manifest's minimum SDK.
     */
    public static boolean getStatus() {
        return Build.VERSION.SDK_INT >= MIN_SDK;
    }
}
