/*
 * Plugs StandInAltimeter in before MainActivity starts, then sends log bytes over the connection
 * the app opened and checks the toast, the saved rawdata file and the plotted flight. A later
 * activity built after pause must plot the same flight from the file, and pause must close the
 * port so further sends throw.
 */
package com.lh.ram3viewer;

import static com.lh.ram3viewer.StandInAltimeter.word;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

/** Job 3: downloading the altimeter's log over USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAltimeter.ShadowUsbManagerWithConnection.class)
public class UsbDownloadTest {

    /**
     * Four words at rate byte 10 give readings 1 s apart at 0, 50, 100 and 50 ft, so the plot
     * spans 0 to 3 s and tops at 100 ft.
     */
    private static final byte[] TRANSFER = StandInAltimeter.log(10, word(0), word(50), word(100), word(50));

    @Test
    public void transferIsSavedDecodedAndLoadedOnTheNextStart() throws Exception {
        StandInAltimeter.plugIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Start listening...", ShadowToast.getTextOfLatestToast());

        // Bytes before a gap of over 3 s are dropped; the four zeros may come in two chunks. The
        // reader may see bytes up to 1 s late: Robolectric's pipe wakes it once a second.
        StandInAltimeter.send(new byte[] {'X', 0, 0, 0});
        // 4.5 s exceeds the 3 s gap plus the reader's 1 s lateness, so the 'X', 0, 0, 0 burst
        // falls before the gap and is dropped.
        Thread.sleep(4500);
        StandInAltimeter.transfer(activity, Arrays.copyOfRange(TRANSFER, 0, TRANSFER.length - 2),
                Arrays.copyOfRange(TRANSFER, TRANSFER.length - 2, TRANSFER.length));

        // The size equals the log alone, so none of the dropped bytes were kept.
        assertEquals("Read data with size = " + TRANSFER.length, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(TRANSFER, Files.readAllBytes(activity.getFileStreamPath("rawdata").toPath()));
        assertPlotsTransfer(activity);

        controller.pause();
        ActivityController<MainActivity> nextController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity next = nextController.get();
        assertPlotsTransfer(next);

        // A log with no flights leaves the graph as it was; on the next start there is none to set.
        StandInAltimeter.transfer(next, Arrays.copyOfRange(TRANSFER, 0, 12), new byte[2]);
        assertEquals("Read data with size = 14", ShadowToast.getTextOfLatestToast());
        assertPlotsTransfer(next);
        nextController.pause();
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With that log saved, the next start has an empty flight series, and Temp and Elevation
        // must still open without a flight.
        assertTrue(UserActions.flight(empty).isEmpty());
        UserActions.click(empty, "Temp");
        UserActions.click(empty, "Elevation");
    }

    @Test
    public void pauseClosesThePort() {
        StandInAltimeter.plugIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        assertThrows(IllegalStateException.class, () -> StandInAltimeter.send(TRANSFER));
    }

    private static void assertPlotsTransfer(MainActivity activity) {
        Series<?> series = UserActions.flight(activity);
        assertEquals(3.0, series.getHighestValueX(), 0.0);
        assertEquals(100.0, series.getHighestValueY(), 0.5);
    }
}
