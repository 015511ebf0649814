/*
 * Checks the hectares setup screen, opened from the display's hectares button, against EcuStandIn.
 * enter focuses the field, which clears it, then types a value and presses Done, as the keyboard
 * would; the tests then wait for the reply to show in the field or check EcuStandIn's state.
 */
package tech.i4m.gspreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SetupHectaresScreenTest extends EcuTestBase {

    private EditText field;

    @Before
    public void openHectares() {
        click(R.id.buttonMachineDisplayHectares);
        field = activity.findViewById(R.id.editTextSetupHectares);
    }

    private void enter(String hectares) {
        assertTrue(field.requestFocus());
        field.setText(hectares);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void showsTheCountWithOneDecimalAndZeroesIt() {
        assertEquals("2.6", text(R.id.editTextSetupHectares));
        // Zeroing sets EcuStandIn's counter to 0, shown as 0.0.
        click(R.id.buttonSetupHectaresZero);
        waitFor(() -> text(R.id.editTextSetupHectares).equals("0.0"));
        assertEquals(0, ecu.state.get("haCounterOneX1000000"));
    }

    @Test
    public void enteredAreaCalibratesTheCounter() {
        // The expected factor 1100 fits 1000 × 11 / 10.0 from this broadcast, not EcuStandIn's own
        // 2.55 hectares.
        broadcast("setupHectaresScreen", "{\"haCounterOneX1000000\":10000000}");
        enter("11");
        // the field drops focus, so the reply shows the new count
        waitFor(() -> text(R.id.editTextSetupHectares).equals("11.0"));
        assertEquals(List.of(31), ecu.applied);
        assertEquals(1100, ecu.state.get("haFactorOneX1000"));
        assertEquals(11000000, ecu.state.get("haCounterOneX1000000"));
    }

    @Test
    public void focusedFieldIsClearedAndKeptFromReadings() {
        assertTrue(field.requestFocus());
        assertEquals("", text(R.id.editTextSetupHectares));
        broadcast("setupHectaresScreen", "{\"haCounterOneX1000000\":7000000}");
        assertEquals("", text(R.id.editTextSetupHectares));
    }

    @Test
    public void emptyOrUnreadableEntrySendsNothingAndNothingCountedGivesFactor1000() {
        enter("");
        enter(".");
        // With nothing counted, the factor is expected to stay 1000 while the counter takes the
        // entered 11.0.
        broadcast("setupHectaresScreen", "{\"haCounterOneX1000000\":0}");
        enter("11.0");
        // the ECU takes commands in order, so one from either entry would come first
        waitFor(() -> ecu.state.get("haCounterOneX1000000").equals(11000000));
        assertEquals(List.of(31), ecu.applied);
        assertEquals(1000, ecu.state.get("haFactorOneX1000"));
    }
}
