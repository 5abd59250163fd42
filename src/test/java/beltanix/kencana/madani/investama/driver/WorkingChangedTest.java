package beltanix.kencana.madani.investama.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.database.FirebaseDatabase;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class WorkingChangedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FirebaseDatabase.reset();
        Host.session(app, "081200000001", "driver1@example.com", "fbdriver01");
    }

    @Test
    public void choosingAWorkTypeStoresItAndStartsItsServiceAlone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.navigationmenus_listview)).performItemClick(null, 1, 1);
        Profile profile = Host.next(main);
        assertTrue(Host.texts(profile.getWindow().getDecorView()).containsAll(List.of("081200000001", "driver1@example.com")));
        profile.findViewById(R.id.btn_working_change).performClick();
        Working_Changed working = Host.next(profile);
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(app).getNextStoppedService() != null) ;

        working.findViewById(R.id.rb_working_status2).performClick();
        assertEquals("Kurir", ShadowToast.getTextOfLatestToast());
        assertEquals("courier", DatabaseUtils.stringForQuery(new DatabaseHelper(app).getReadableDatabase(),
                "SELECT group_concat(`type`) FROM `driver_working`", null));
        assertEquals(GPSServiceCourier.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getShortClassName());
        assertTrue(stopped.containsAll(List.of(".GPSServiceMotorcycle", ".GPSServiceShop", ".GPSServiceDCI", ".GPSServiceCSR")));

        ActivityController<Working_Changed> again = Robolectric.buildActivity(Working_Changed.class).setup();
        working = again.get();
        assertEquals(R.id.rb_working_status2, ((RadioGroup) working.findViewById(R.id.rg_working_status)).getCheckedRadioButtonId());
        working.findViewById(R.id.rb_working_status1).performClick();
        again.pause().stop().restart().start().resume();
        assertEquals("the choice holds on return", "ojek", DatabaseUtils.stringForQuery(new DatabaseHelper(app).getReadableDatabase(),
                "SELECT group_concat(`type`) FROM `driver_working`", null));
        assertEquals(R.id.rb_working_status1, ((RadioGroup) working.findViewById(R.id.rg_working_status)).getCheckedRadioButtonId());
    }
}
