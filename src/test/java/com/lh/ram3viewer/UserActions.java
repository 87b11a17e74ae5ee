package com.lh.ram3viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** What a user does on the app's screen, for the tests. */
public class UserActions {

    public static GraphView graph(Activity activity) {
        return (GraphView) activity.findViewById(R.id.graph);
    }

    /** The plotted flight. */
    public static Series<?> flight(Activity activity) {
        return graph(activity).getSeries().get(0);
    }

    /** The points of the graph's series: 0 the flight, 1 the tapped point, 2 the height marks. */
    public static List<DataPointInterface> points(Activity activity, int series) {
        Series<?> values = graph(activity).getSeries().get(series);
        List<DataPointInterface> points = new ArrayList<DataPointInterface>();
        for (Iterator<?> it = values.getValues(values.getLowestValueX(), values.getHighestValueX()); it.hasNext(); ) {
            points.add((DataPointInterface) it.next());
        }
        return points;
    }

    /** Whether the user sees the sheet: a hidden one lies below the screen. */
    public static boolean shown(Activity activity, int sheet) {
        View view = activity.findViewById(sheet);
        return view.getTop() < ((View) view.getParent()).getHeight();
    }

    /** Clicks the button that shows the given word, as the user does once its sheet is open. */
    public static void click(Activity activity, String word) {
        Button button = find(activity.findViewById(android.R.id.content), word);
        button.performClick();
        settle();
    }

    private static Button find(View view, String word) {
        if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), word);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Lets the sheets' animations end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the graph, as the screen does; its points can be tapped only once drawn. */
    public static void draw(Activity activity, Canvas canvas) {
        graph(activity).draw(canvas);
        graph(activity).draw(canvas);
    }

    public static Bitmap bitmap(Activity activity) {
        return Bitmap.createBitmap(graph(activity).getWidth(), graph(activity).getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** A finger put down at the data point (x, y) of the graph and lifted after moving by dx. */
    public static void swipe(Activity activity, double x, double y, float dx) {
        GraphView graph = graph(activity);
        Viewport viewport = graph.getViewport();
        float px = graph.getGraphContentLeft() + (float) ((x - viewport.getMinX(false))
                / (viewport.getMaxX(false) - viewport.getMinX(false)) * graph.getGraphContentWidth());
        float py = graph.getGraphContentTop() + (float) ((viewport.getMaxY(false) - y)
                / (viewport.getMaxY(false) - viewport.getMinY(false)) * graph.getGraphContentHeight());
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        if (dx != 0) {
            graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, px + dx, py, 0));
        }
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, px + dx, py, 0));
        settle();
    }

    public static void tap(Activity activity, double x, double y) {
        swipe(activity, x, y, 0);
    }
}
