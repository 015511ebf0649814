/*
 * Checks the GPS setup screen, opened from the menu, against EcuStandIn and hand-made broadcasts:
 * the installed reading sets the label and shows or hides the settings container, the toggle flips
 * the ECU's value, and the overlap seek bar sends and follows the GPS distance. The seek bar
 * listener is called directly, since setProgress from code does not start or stop tracking.
 */
package tech.i4m.gspreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SetupGpsScreenTest extends EcuTestBase {

    private SeekBar bar;

    @Before
    public void openGps() {
        openFromMenu(R.id.menuGps);
        bar = activity.findViewById(R.id.seekBarOverlap);
    }

    private void assertInstalled(boolean installed) {
        assertEquals("i4M GPS Receiver is " + (installed ? "installed" : "not installed"),
                text(R.id.textViewSetupGpsInstalled));
        assertEquals(installed ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.linearLayoutSetupGpsContainer).getVisibility());
    }

    @Test
    public void installedReadingSetsLabelAndContainer() {
        assertInstalled(true);
        broadcast("setupGpsScreen", "{\"gpsInstalled\":false}");
        assertInstalled(false);
        broadcast("setupGpsScreen", "{\"gpsInstalled\":true}");
        assertInstalled(true);
    }

    @Test
    public void toggleFlipsTheEcusGpsInstalled() {
        click(R.id.buttonSetupGpsInstalledToggle);
        waitFor(() -> text(R.id.textViewSetupGpsInstalled).endsWith("not installed"));
        assertInstalled(false);
        assertEquals(false, ecu.state.get("gpsInstalled"));
    }

    @Test
    public void releasingTheSeekbarSendsTheDistance() {
        // Progress 18 is sent as postID 21, which EcuStandIn stores as 12000 mm.
        bar.setProgress(18);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> ecu.applied.equals(List.of(21)));
        assertEquals(12000, ecu.state.get("gpsDistanceMm"));
    }

    @Test
    public void distanceReadingMovesTheThumbOnlyWithinTheBarAndNotWhileDragged() {
        // 12750 mm is expected at progress 18; 31000 mm lies past the bar's end and 5000 mm
        // arrives mid-drag, so neither moves the thumb.
        broadcast("setupGpsScreen", "{\"gpsDistanceMm\":12750}");
        assertEquals(18, bar.getProgress());
        broadcast("setupGpsScreen", "{\"gpsDistanceMm\":31000}");
        assertEquals(18, bar.getProgress());
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        broadcast("setupGpsScreen", "{\"gpsDistanceMm\":5000}");
        assertEquals(18, bar.getProgress());
    }
}
