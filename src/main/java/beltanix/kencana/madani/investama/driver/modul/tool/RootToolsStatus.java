/*
 * Holds a private flag, false from construction, read through isStatus.
 */
package beltanix.kencana.madani.investama.driver.modul.tool;

public class RootToolsStatus {

    private boolean status = false;

    public boolean isStatus() {
        return status;
    }
}
