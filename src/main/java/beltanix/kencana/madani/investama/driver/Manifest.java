/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package beltanix.kencana.madani.investama.driver;

@SuppressWarnings("ALL")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "beltanix.kencana.madani.investama.driver.permission.C2D_MESSAGE";
    }
}
