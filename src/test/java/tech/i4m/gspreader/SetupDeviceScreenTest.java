/*
 * Checks the device setup screen, opened from the menu before each test, against EcuStandIn. Each
 * button shows a dialog and sends a command; the tests read the dialog's message from the latest
 * AlertDialog and the postIDs from EcuStandIn's applied list, in the order sent. The network name
 * label's dialog closes by itself after ten seconds of looper time.
 */
package tech.i4m.gspreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SetupDeviceScreenTest extends EcuTestBase {

    @Before
    public void openDevice() {
        openFromMenu(R.id.menuDevice);
    }

    private String dialogText() {
        // Only the newest dialog is checked, so each call must follow the click it belongs to.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void savesTheChosenNetworkName() {
        assertEquals("MACHINE WIFI 1", text(R.id.textViewSetupDeviceSsid));
        ((Spinner) activity.findViewById(R.id.spinnerSetupDeviceSsid)).setSelection(2);
        click(R.id.buttonSetupDeviceSaveSsid);
        assertTrue(dialogText().startsWith("Saving"));
        waitFor(() -> text(R.id.textViewSetupDeviceSsid).equals("MACHINE WIFI 3"));
        assertEquals("MACHINE WIFI 3", ecu.state.get("networkName"));
    }

    @Test
    public void resetButtonsSendTheirCommands() {
        click(R.id.buttonSetupDeviceReset);
        assertTrue(dialogText().startsWith("Resetting"));
        click(R.id.buttonSetupDeviceFactorySetup);
        assertTrue(dialogText().startsWith("Loading Factory Setup"));
        waitFor(() -> ecu.applied.size() == 2);
        // Reset sends 10 and factory setup 11, queued in that order on the ECU thread.
        assertEquals(List.of(10, 11), ecu.applied);
    }

    @Test
    public void fifthTapOnTheHiddenButtonShowsTheDeveloperRows() {
        for (int tap = 0; tap < 4; tap++) {
            click(R.id.buttonSetupDeviceSecret);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSetupDeviceFactorySave).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSetupDeviceInitEeprom).getVisibility());
        click(R.id.buttonSetupDeviceSecret);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSetupDeviceFactorySave).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSetupDeviceInitEeprom).getVisibility());

        click(R.id.buttonSetupDeviceFactorySave);
        assertTrue(dialogText().contains("Saving factory setup"));
        click(R.id.buttonSetupDeviceInitEeprom);
        assertTrue(dialogText().startsWith("Erasing"));
        waitFor(() -> ecu.applied.size() == 2);
        // Factory save sends 12 and the init EEPROM button 13.
        assertEquals(List.of(12, 13), ecu.applied);
    }

    @Test
    public void networkNameLabelShowsInstructionsForTenSeconds() {
        click(R.id.textViewSetupDeviceNetworkName);
        assertTrue(dialogText().startsWith("Each machine must use a different network name."));
        // idleFor moves the paused looper's clock, which runs any delayed dismiss posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
