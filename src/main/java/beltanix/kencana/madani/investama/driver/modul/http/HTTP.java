/*
 * Builds the full URLs of the driver app's server endpoints as public string fields, each one
 * HOST_PATH plus a script path. HOST comes from the system property driver.host when it is set and
 * falls back to a built-in default otherwise, and HOST_PATH appends mobile/ to it. Field
 * initializers run in declaration order once per instance, so reassigning HOST afterwards leaves
 * every derived URL unchanged.
 */
package beltanix.kencana.madani.investama.driver.modul.http;

public class HTTP {
    //#driver
    public String HOST = System.getProperty("driver.host", "https://driver-service.example/");
    /**
     * HOST must end with a slash, because mobile/ is appended directly and a host without one
     * would run straight into it.
     */
    public String HOST_PATH = HOST + "mobile/";
    //#end driver

    public String SIGNIN = HOST_PATH + "control/api/kkmi_to/account_signin.php";
    /**
     * Most script URLs below share the control/api/kkmi_to/ prefix under HOST_PATH, differing only
     * in the PHP file name.
     */
    public String SIGNIN_SECURITY_UPDATE = HOST_PATH + "control/api/kkmi_to/login_security_update.php";
    public String SIGNUP = HOST_PATH + "";
    public String CHECK_ACCOUNT = HOST_PATH + "control/api/kkmi_to/check_account.php";

    public String SIGNUP_VERIFICATION_ACCOUNT = HOST_PATH + "";

    public String ORDER_HISTORY = HOST_PATH + "control/api/kkmi_to/order_history.php";

    public String DATA_HISTORY = HOST_PATH + "control/api/kkmi_to/data_history.php";

    public String PROFILE_UPLOAD = HOST_PATH + "control/api/kkmi_to/profile_image_upload.php";

    public String PROFILE_ACCOUNT = HOST_PATH + "control/api/kkmi_to/profile_account.php";

    public String PASSWORD_CHANGE = HOST_PATH + "control/api/kkmi_to/password_changer.php";

    public String HTTP_FORGOT_PASSWORD = HOST_PATH + "control/api/kkmi_to/forgot_password.php";
    public String HTTP_FORGOT_PASSWORD_RESEND_PIN = HOST_PATH + "control/api/kkmi_to/forgot_password_resend_pin.php";
    public String HTTP_FORGOT_PASSWORD_V = HOST_PATH + "control/api/kkmi_to/forgot_password_verification.php";
    public String HTTP_FORGOT_PASSWORD_EXECUTOIN = HOST_PATH + "control/api/kkmi_to/forgot_password_execution.php";

    /**
     * These map URLs point at scripts on HOST like every other field here, not at the map service
     * itself.
     */
    public String GOOGLE_MAP_PLACE_AUTOCOMPLATE = HOST_PATH + "control/api/kkmi_to/google_place_autocomplate.php";
    public String GOOGLE_MAP_DISTANCE = HOST_PATH + "control/api/kkmi_to/google_map_distance.php";

    //#fcm
    public String GOOGLE_FCM = HOST_PATH + "control/api/kkmi_to/FCM_sender.php";

    //#transaksi_rekening_ponsel
    public String TRANSAKSI_REKENING_PONSEL = HOST_PATH + "control/api/kkmi_to/transaksi_rekening_ponsel.php";

    //#NCA
    public String GET_NCA = HOST_PATH + "control/api/kkmi_to/nca.php";
    //end NCA

    //#Lock Account
    public String GET_LOCK_STATUS = HOST_PATH + "control/api/kkmi_to/driver_account_lock_status.php";
    public String GET_LOCK_UPDATE = HOST_PATH + "control/api/kkmi_to/driver_account_update_pin.php";
    public String REQUEST_PIN_FOR_UNLOCK_ACCOUNT = HOST_PATH + "control/api/kkmi_to/driver_account_unlock_resend_pin.php";
    //#Lock Account End

    //#Driver Balance
    public String GET_BALANCE = HOST_PATH + "control/api/kkmi_to/driver_balance.php";

}
