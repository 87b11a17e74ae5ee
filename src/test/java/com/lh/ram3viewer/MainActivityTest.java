/*
 * Drives MainActivity with Robolectric's dialog, menu and popup shadows plus UserActions clicks,
 * then checks the graph's axis titles and flight series. Each dialog is fetched as the latest one
 * right after the click that opens it, so helpers run in the order a user would act. Expected
 * altitudes derive from APOGEE, the top of the sample's flight 1.
 */
package com.lh.ram3viewer;

import static com.lh.ram3viewer.StandInAltimeter.word;
import static com.lh.ram3viewer.UserActions.click;
import static com.lh.ram3viewer.UserActions.flight;
import static com.lh.ram3viewer.UserActions.graph;
import static com.lh.ram3viewer.UserActions.points;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jjoe64.graphview.series.DataPointInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.util.List;

/** Jobs 1, 2, 4 and 9 to 13: the start, the sample, the graph sheet's dialogs and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The sample's flight 1: 312 readings at 5 a second, up to 1150.7 ft. */
    private static final double APOGEE = 1150.72;

    /**
     * Robolectric gives each test new app state, so the first build shows About; OK is clicked
     * only while it is showing, so later lookups find the test's own dialogs.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOkDialog).performClick();
        }
        return activity;
    }

    /**
     * Checks that the latest dialog is the About dialog and that its OK button closes it.
     */
    private static void assertAbout() {
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertNotNull(about.findViewById(R.id.aboutContent));
        about.findViewById(R.id.btnOkDialog).performClick();
        assertFalse(about.isShowing());
    }

    /** Enters a number in the graph sheet's temperature or elevation dialog; it stays open for a non-number. */
    private static String enter(MainActivity activity, String button, String number) {
        click(activity, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.txtEditDialog);
        // Title and prefilled text are read before typing, so the returned string shows the value
        // currently set, e.g. "Set Temperature (Fahrenheit) 59" before any change.
        String shown = ((TextView) dialog.findViewById(R.id.titleDialog)).getText() + " " + edit.getText();
        edit.setText(number);
        dialog.findViewById(R.id.btnOkDialog).performClick();
        // Only an optional minus followed by digits closes the dialog: "", "-" or "1.5" keep it
        // open and leave the setting as it was.
        assertEquals(!number.matches("-?\\d+"), dialog.isShowing());
        return shown;
    }

    /** Picks an item of a menu's units dialog, then Apply or Cancel. */
    private static void units(MainActivity activity, int menuItem, int item, int button) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second choice in the list; BUTTON_POSITIVE then applies it and
        // BUTTON_NEGATIVE drops it.
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(button).performClick();
        // The looper runs one second ahead so the dialog has finished closing before the check.
        UserActions.settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void firstStartShowsAboutOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertAbout();
        // A second build in the same test shares the stored state, so it shows nothing and the
        // only shown dialog stays the first About.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startPlotsFlightOneOfTheSample() {
        MainActivity activity = start();
        assertEquals("Time (sec)", graph(activity).getGridLabelRenderer().getHorizontalAxisTitle());
        assertEquals("Altitude (ft)", graph(activity).getGridLabelRenderer().getVerticalAxisTitle());
        // 312 readings at 5 a second put the last at 311 / 5 = 62.2 s; the first altitude is 0
        // because altitudes start from the first reading.
        assertEquals(312, points(activity, 0).size());
        assertEquals(311 / 5.0, flight(activity).getHighestValueX(), 1e-9);
        assertEquals(0.0, points(activity, 0).get(0).getY(), 0.0);
        assertEquals(APOGEE, flight(activity).getHighestValueY(), 0.01);
    }

    @Test
    public void startDecodesTheLastTransfer() throws Exception {
        // The short form repeats 40 ft; the jump to 900 ft is dropped. A first '\r' is passed over.
        FileOutputStream transfer = RuntimeEnvironment.getApplication().openFileOutput("rawdata", 0);
        transfer.write('\r');
        // Rate byte 10 gives points 1 s apart, as the loop checks x = 0, 1, 2, 3; the 0.5 ft
        // tolerance covers word rounding each pressure to a whole number.
        transfer.write(StandInAltimeter.log(10, word(0), word(40), word(40), word(900), word(80)));
        transfer.close();
        MainActivity activity = start();
        List<DataPointInterface> points = points(activity, 0);
        assertEquals(4, points.size());
        double[] feet = {0, 40, 40, 80};
        for (int i = 0; i < feet.length; i++) {
            assertEquals(i, points.get(i).getX(), 0.0);
            assertEquals(feet[i], points.get(i).getY(), 0.5);
        }
    }

    @Test
    public void choosingAnotherFlightReplotsAndTheShownOneOnlyCloses() {
        MainActivity activity = start();
        click(activity, "Flight");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select a Flight:", shadowOf(chooser).getTitle());
        assertArrayEquals(new CharSequence[] {"Flight #1", "Flight #2"}, shadowOf(chooser).getItems());
        // Item 1 is Flight #2: 88 readings at 2 a second end at 87 / 2 = 43.5 s.
        shadowOf(chooser).clickOnItem(1);
        assertFalse(chooser.isShowing());
        assertEquals(88, points(activity, 0).size());
        assertEquals(87 / 2.0, flight(activity).getHighestValueX(), 1e-9);

        // The viewport is narrowed to end at 10 s; choosing the flight already shown must close
        // the chooser and leave that 10 in place.
        graph(activity).getViewport().setMaxX(10);
        click(activity, "Flight");
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        assertFalse(chooser.isShowing());
        assertEquals(10, graph(activity).getViewport().getMaxX(false), 0.0);
    }

    @Test
    public void temperatureAndElevationScaleTheAltitudes() {
        MainActivity activity = start();
        // "" is not a number, so the dialog stays open and 59, the starting temperature, is still
        // offered on the next entry.
        assertEquals("Set Temperature (Fahrenheit) 59", enter(activity, "Temp", ""));
        assertEquals("Set Temperature (Fahrenheit) 59", enter(activity, "Temp", "90"));
        // 90 F is 31 above 59, and the top altitude is expected to grow by the factor 1 + 31/549.
        assertEquals(APOGEE * (1 + 31.0 / 549), flight(activity).getHighestValueY(), 0.01);

        // 5000 ft up, the standard temperature is 41 F.
        assertEquals("Set Elevation (ft) 0", enter(activity, "Elevation", "-"));
        assertEquals("Set Elevation (ft) 0", enter(activity, "Elevation", "5000"));
        assertEquals(APOGEE * (1 + 49.0 / 549), flight(activity).getHighestValueY(), 0.01);
        // The prefilled 5000 shows the entered elevation was kept.
        assertEquals("Set Elevation (ft) 5000", enter(activity, "Elevation", "5000"));
    }

    @Test
    public void altitudeUnitsApplyOrCancel() {
        MainActivity activity = start();
        // Cancelling the choice of item 1 keeps feet on the axis and in the values.
        units(activity, R.id.action_settings_length_units, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Altitude (ft)", graph(activity).getGridLabelRenderer().getVerticalAxisTitle());
        assertEquals(APOGEE, flight(activity).getHighestValueY(), 0.01);

        units(activity, R.id.action_settings_length_units, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Altitude (m)", graph(activity).getGridLabelRenderer().getVerticalAxisTitle());
        // Applying it switches to metres: the top divides by 3.28084 feet per metre, and the
        // elevation dialog then works in metres.
        assertEquals(APOGEE / 3.28084, flight(activity).getHighestValueY(), 0.01);
        // 1524 m is 5000 ft.
        assertEquals("Set Elevation (m) 0", enter(activity, "Elevation", "1524"));
        assertEquals("Set Elevation (m) 1524", enter(activity, "Elevation", "0"));
    }

    @Test
    public void temperatureUnitsApplyOrCancel() {
        MainActivity activity = start();
        units(activity, R.id.action_settings_temp_units, 1, AlertDialog.BUTTON_NEGATIVE);
        // After a cancel the dialog still uses Fahrenheit and offers 59.
        assertEquals("Set Temperature (Fahrenheit) 59", enter(activity, "Temp", "59"));

        units(activity, R.id.action_settings_temp_units, 1, AlertDialog.BUTTON_POSITIVE);
        // Once Celsius is applied, the same 59 F default is offered as 15.
        assertEquals("Set Temperature (Celsius) 15", enter(activity, "Temp", "32"));
        // 32 C is 90 F.
        assertEquals(APOGEE * (1 + 31.0 / 549), flight(activity).getHighestValueY(), 0.01);
    }

    @Test
    public void aboutFromTheMenuAndFromTheSettingsButton() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings_about);
        assertAbout();

        click(activity, "Settings");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // The popup's listener is called with the About item directly, as a tap on that row would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_settings_about));
        assertAbout();
    }
}
