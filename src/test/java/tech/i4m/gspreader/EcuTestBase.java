package tech.i4m.gspreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

/** Starts the ECU stand-in, points the app at it and starts MainActivity, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class EcuTestBase {

    EcuStandIn ecu;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        ecu = new EcuStandIn(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ecuUrl", ecu.url()).commit();
        // a tablet is worked by touch
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the first poll's reply
        waitFor(() -> text(R.id.buttonMachineDisplayProduct).equals("UREA"));
    }

    @After
    public void stopEcu() {
        ecu.stop();
    }

    /** Runs the main looper until the condition holds, letting replies from the ECU thread in. */
    void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(20);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Fragment screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void openFromMenu(int menuId) {
        // through the menu the activity made, as a tap on the action bar
        shadowOf(activity).getOptionsMenu().performIdentifierAction(menuId, 0);
        idle();
    }

    /** Hand-made ECU JSON, broadcast as MainActivity broadcasts a reply. */
    void broadcast(String tag, String json) {
        activity.sendBroadcast(new Intent(tag).putExtra("data", json));
        idle();
    }
}
