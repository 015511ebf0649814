/*
 * Checks the machine display screen against EcuStandIn: its buttons open other screens, its door
 * buttons send commands while held, and it turns readings into text. Commands reach EcuStandIn on
 * MainActivity's ECU thread, so the tests wait on its applied list or state. Readings broadcast by
 * hand change only what the screen shows, not EcuStandIn's state.
 */
package tech.i4m.gspreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

public class MachineDisplayScreenTest extends EcuTestBase {

    /**
     * The data argument holds the JSON of the first poll, which startApp waited for, so it names
     * UREA; Back then pops the screen so the next button is on the display again.
     */
    private void assertOpens(int buttonId, String tag, Class<?> screenClass) {
        click(buttonId);
        assertTrue(screenClass.isInstance(screen(tag)));
        assertTrue(screen(tag).getArguments().getString("data").contains("\"UREA\""));
        activity.onBackPressed();
        idle();
    }

    @Test
    public void buttonsOpenTheirScreensWithTheLatestData() {
        assertOpens(R.id.buttonMachineDisplayProduct, "productScreen", ProductScreen.class);
        assertOpens(R.id.buttonMachineDisplaySwath, "productScreen", ProductScreen.class);
        assertOpens(R.id.buttonMachineDisplayHopperKg, "setupHopperScreen", SetupHopperScreen.class);
        assertOpens(R.id.buttonMachineDisplayHectares, "setupHectaresScreen", SetupHectaresScreen.class);
    }

    private void touch(int id, int action) {
        // Zero times, position and meta state; each call differs only in its action.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void doorButtonsMoveTheDoorWhileHeld() {
        touch(R.id.buttonMachineDisplayOpenDoor, MotionEvent.ACTION_DOWN);
        assertEquals("Opening", text(R.id.buttonMachineDisplayOpenDoor));
        waitFor(() -> "opening".equals(ecu.state.get("door")));
        touch(R.id.buttonMachineDisplayOpenDoor, MotionEvent.ACTION_UP);
        assertEquals("Open Door", text(R.id.buttonMachineDisplayOpenDoor));
        touch(R.id.buttonMachineDisplayCloseDoor, MotionEvent.ACTION_DOWN);
        assertEquals("Closing", text(R.id.buttonMachineDisplayCloseDoor));
        touch(R.id.buttonMachineDisplayCloseDoor, MotionEvent.ACTION_UP);
        assertEquals("Close Door", text(R.id.buttonMachineDisplayCloseDoor));
        waitFor(() -> ecu.applied.size() == 4);
        // Down on open sends 40, up 42, down on close 41, up 42, and the single ECU thread keeps
        // that order.
        assertEquals(List.of(40, 42, 41, 42), ecu.applied);
        assertEquals("stopped", ecu.state.get("door"));

        // a cancelled press stops the door too
        touch(R.id.buttonMachineDisplayOpenDoor, MotionEvent.ACTION_DOWN);
        touch(R.id.buttonMachineDisplayOpenDoor, MotionEvent.ACTION_CANCEL);
        assertEquals("Open Door", text(R.id.buttonMachineDisplayOpenDoor));
        touch(R.id.buttonMachineDisplayCloseDoor, MotionEvent.ACTION_DOWN);
        touch(R.id.buttonMachineDisplayCloseDoor, MotionEvent.ACTION_CANCEL);
        waitFor(() -> ecu.applied.size() == 8);
        assertEquals(List.of(40, 42, 41, 42, 40, 42, 41, 42), ecu.applied);
    }

    @Test
    public void readingsFollowTheScreensRules() {
        broadcast("displayScreen", "{\"storedProducts\":[\"A\",\"B\"],\"storedWidths\":[1250,900],\"productPointer\":0,"
                + "\"loadcellsEnabled\":false,\"countdownKgX10000\":12359999,\"hopperKg\":777}");
        assertEquals("A", text(R.id.buttonMachineDisplayProduct));
        // Pointer 0 picks width 1250 hundredths of a metre, shown as 12.50; with load cells off,
        // the hopper field is expected to show 1240 for countdownKgX10000 12359999.
        assertEquals("12.50", text(R.id.buttonMachineDisplaySwath));
        assertEquals("1240", text(R.id.buttonMachineDisplayHopperKg));

        broadcast("displayScreen", "{\"loadcellsEnabled\":true,\"hopperKg\":777,\"countdownKgX10000\":12349999}");
        assertEquals("777", text(R.id.buttonMachineDisplayHopperKg));

        // out of range: this pass changes nothing, the hectares after it included
        broadcast("displayScreen", "{\"storedProducts\":[\"C\"],\"storedWidths\":[900],\"productPointer\":1,"
                + "\"haCounterOneX1000000\":9900000}");
        // Pointer 1 is past the one-element product list, and the counter 9900000, which would
        // read 9.9, is dropped with it, so 2.6 from the first poll stays.
        assertEquals("A", text(R.id.buttonMachineDisplayProduct));
        assertEquals("12.50", text(R.id.buttonMachineDisplaySwath));
        assertEquals("2.6", text(R.id.buttonMachineDisplayHectares));
    }
}
