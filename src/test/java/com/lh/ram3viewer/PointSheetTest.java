/*
 * Each test starts MainActivity, dismisses the first-start dialog and draws the graph twice, since
 * points can be tapped only once drawn. Taps are given in data coordinates and turned into screen
 * positions by UserActions. Results are read from the sheets' positions and from the graph's
 * series by index: 0 the flight, 1 the tapped point, 2 the height marks, 3 and 4 the start and end
 * marks.
 */
package com.lh.ram3viewer;

import static com.lh.ram3viewer.UserActions.click;
import static com.lh.ram3viewer.UserActions.points;
import static com.lh.ram3viewer.UserActions.shown;
import static com.lh.ram3viewer.UserActions.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.series.DataPointInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 5 to 8 and 14: taps on the graph, the point sheet and Back. */
@RunWith(RobolectricTestRunner.class)
public class PointSheetTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        UserActions.draw(activity, new Canvas(UserActions.bitmap(activity)));
    }

    /** The sample's flight 1 at time x: on the pad at 1 s, climbing fast at 4 s. */
    private DataPointInterface sample(double x) {
        // Exact equality holds at whole seconds: at 5 readings a second, reading 20 sits at 20 /
        // 5.0 = 4.0 exactly.
        for (DataPointInterface point : points(activity, 0)) {
            if (point.getX() == x) {
                return point;
            }
        }
        throw new AssertionError("no point at " + x);
    }

    private DataPointInterface tapPoint(double x) {
        // The tap lands at the sample point's own altitude; the marked point may be a neighbour,
        // so callers compare X with a tolerance or look its Y up again.
        tap(activity, x, sample(x).getY());
        List<DataPointInterface> marked = points(activity, 1);
        assertEquals(1, marked.size());
        return marked.get(0);
    }

    @Test
    public void tapTogglesGraphSheetDragDoesNotAndPointTapOpensPointSheet() {
        // At 60 s the flight lies below 1150.7 ft, so 1300 ft is empty space: a tap there opens
        // the graph sheet, a 200 px drag leaves it open, a second tap closes it.
        tap(activity, 60, 1300);
        assertTrue(shown(activity, R.id.bottom_sheet_graph));
        UserActions.swipe(activity, 60, 1300, 200);
        assertTrue(shown(activity, R.id.bottom_sheet_graph));
        tap(activity, 60, 1300);
        assertFalse(shown(activity, R.id.bottom_sheet_graph));

        DataPointInterface marked = tapPoint(4.0);
        assertEquals(4.0, marked.getX(), 0.25);
        assertEquals(sample(marked.getX()).getY(), marked.getY(), 0.0);
        assertTrue(shown(activity, R.id.bottom_sheet_point));
        assertFalse(shown(activity, R.id.bottom_sheet_graph));
    }

    @Test
    public void startAndEndMarksGiveTimeAltitudeChangeAndRate() {
        DataPointInterface start = tapPoint(1.0);
        click(activity, "Start");
        TextView label = (TextView) activity.findViewById(R.id.textTime);
        // The result line stays hidden while only the start is set.
        assertEquals(View.INVISIBLE, label.getVisibility());
        DataPointInterface end = tapPoint(4.0);
        click(activity, "End");

        double seconds = end.getX() - start.getX();
        double delta = end.getY() - start.getY();
        assertEquals(View.VISIBLE, label.getVisibility());
        // If the marks fall at 1.0 s and 4.0 s, the text reads "Time: 00:03" and the rate is delta
        // / (3 / 60), twenty times the altitude change.
        assertEquals(String.format("Time: 00:%02d\nDelta Alt: %.2fft\nRate: %.2f ft/min",
                Math.round(seconds), delta, delta / (seconds / 60.0)), label.getText().toString());
        assertEquals(start.getX(), points(activity, 3).get(0).getX(), 0.0);
        assertEquals(end.getX(), points(activity, 4).get(0).getX(), 0.0);
    }

    @Test
    public void markHeightKeepsMarksInOrderWithTheirAltitudes() {
        DataPointInterface later = tapPoint(4.0);
        // Marks go in later first, yet series 2 lists them by time.
        click(activity, "Height");
        DataPointInterface earlier = tapPoint(2.0);
        click(activity, "Height");

        List<DataPointInterface> marks = points(activity, 2);
        assertEquals(2, marks.size());
        assertEquals(earlier.getX(), marks.get(0).getX(), 0.0);
        assertEquals(later.getX(), marks.get(1).getX(), 0.0);

        final List<String> texts = new ArrayList<String>();
        // The canvas records every drawText call, so the %.1f labels of the marks can be looked
        // for among all drawn text.
        UserActions.draw(activity, new Canvas(UserActions.bitmap(activity)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains(String.format("%.1f", earlier.getY())));
        assertTrue(texts.toString(), texts.contains(String.format("%.1f", later.getY())));
    }

    @Test
    public void zeroAltitudeShiftsThePlottedAltitudes() {
        double highest = UserActions.flight(activity).getHighestValueY();
        DataPointInterface zero = tapPoint(4.0);
        click(activity, "Zero Alt");
        // Zero Alt subtracts the tapped altitude from every point: the top falls by it and the
        // tapped time reads 0.
        assertEquals(highest - zero.getY(), UserActions.flight(activity).getHighestValueY(), 1e-9);
        assertEquals(0.0, sample(zero.getX()).getY(), 1e-9);
    }

    @Test
    public void backClosesAnOpenSheetFirst() {
        tapPoint(4.0);
        // The first Back, down and up, closes the point sheet and clears the tapped point without
        // finishing; only the second one finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        UserActions.settle();
        assertFalse(shown(activity, R.id.bottom_sheet_point));
        assertTrue(points(activity, 1).isEmpty());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
