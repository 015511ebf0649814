/*
 * Runs MainActivity against EcuStandIn: default readings on the display, the menu screens, and
 * polling only while resumed.
 */
package tech.i4m.gspreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedLooper;

public class MainActivityTest extends EcuTestBase {

    @Test
    public void displayShowsEcuReadingsAndMenuOpensDeviceAndGps() {
        // UREA's 2400 hundredths of a metre give 24.00; the counter 2550000 gives 2.6 hectares.
        assertEquals("24.00", text(R.id.buttonMachineDisplaySwath));
        assertEquals("1240", text(R.id.buttonMachineDisplayHopperKg));
        assertEquals("2.6", text(R.id.buttonMachineDisplayHectares));

        openFromMenu(R.id.menuDevice);
        assertTrue(screen("setupDeviceScreen") instanceof SetupDeviceScreen);
        assertEquals("MACHINE WIFI 1", text(R.id.textViewSetupDeviceSsid));

        openFromMenu(R.id.menuGps);
        assertTrue(screen("setupGpsScreen") instanceof SetupGpsScreen);
        assertEquals("i4M GPS Receiver is installed", text(R.id.textViewSetupGpsInstalled));

        // Both menu screens went on the back stack, so Back leaves GPS for the device screen.
        activity.onBackPressed();
        idle();
        assertTrue(screen("setupDeviceScreen").isVisible());
    }

    @Test
    public void pollsTheEcuOnceASecondWhileResumed() {
        ecu.state.put("productPointer", 2);
        // Advances the paused looper one second, so the next poll runs; pointer 2 picks LIME.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(R.id.buttonMachineDisplayProduct).equals("LIME"));
        assertEquals("12.50", text(R.id.buttonMachineDisplaySwath));

        // No poll runs after pausing, so pointer 1 never shows and the product stays LIME.
        controller.pause();
        ecu.state.put("productPointer", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(500);
        idle();
        assertEquals("LIME", text(R.id.buttonMachineDisplayProduct));
    }
}
