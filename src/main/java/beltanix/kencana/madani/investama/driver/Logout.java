/*
 * An activity that holds a DatabaseHelper field and defines no behaviour of its own.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

public class Logout extends Activity {

    private DatabaseHelper databaseHelper;

}
