/*
 * Holds credential arrays; Balance and Deposit send the two KKMITO_API entries, read by index, as
 * request parameters.
 */
package beltanix.kencana.madani.investama.driver;

public class API {

    public String[] KKMITO_API = {"YOUR_API_ID", "YOUR_API_KEY"};
    public String[] GOOGLE_PLACE = {"YOUR_GOOGLE_PLACES_API_KEY"};
    public String[] GOOGLE_FCM = {"YOUR_GOOGLE_FCM_API_KEY"};

}
