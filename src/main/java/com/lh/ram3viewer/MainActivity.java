/*
 * Receives a flight-log dump over a USB serial port, or loads the last saved dump or a bundled
 * sample, decodes it into per-flight altitude series and plots one flight at a time on a
 * GraphView. Serial bytes arrive on the executor thread in updateReceivedData, which buffers them
 * in baos until it sees four zero bytes in a row, saves them to the private file rawdata and then
 * runs decodeRawData on the UI thread. decodeRawData fills the flights list, and plotGrap draws
 * one flight and stores it as currentFlightData. The unit dialogs, the temperature and elevation
 * edits and the zero-altitude mark all redraw that flight through replotGrap. Tapping a graph
 * point stores it in lastTappedPoint, which the mark buttons use for start and end lines, height
 * crosses and the time, altitude and rate label.
 */
package com.lh.ram3viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the popup menu's click listener, and forwards those clicks to onOptionsItemSelected
 * so the popup and the action bar menu behave the same.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public static final String TAG = "RAM3";

    /**
     * Altitude points of the flight on screen, with x in seconds from the first sample. It is the
     * only series given the point tap listener, so only its points can be selected.
     */
    LineGraphSeries<DataPoint> seriesFeet;
    /**
     * Holds at most the one point tapped last, drawn in red with a dot so the selection stands out
     * on the altitude line.
     */
    LineGraphSeries<DataPoint> seriesTappedPoint = null;
    /**
     * Height marks drawn as red crosses. markHeight keeps them in ascending x order, because
     * appending out of order throws.
     */
    LabeledPointsGraphSeries<DataPoint> seriesHeightMarks;
    /**
     * The start and end series each hold two points at the same x, which draws a tall dashed
     * vertical line; updateDataLabel measures between them.
     */
    LineGraphSeries<DataPoint> seriesStartLine = null;
    LineGraphSeries<DataPoint> seriesEndLine = null;

    private GraphView graph;
    private TextView textTimeView;

    private BottomSheetBehavior mBottomSheetBehaviorGraph;
    private BottomSheetBehavior mBottomSheetBehaviorPoint;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /**
     * Static, so the open port is shared across activity instances. onResume sets it, and onPause,
     * or a failed open, closes it and sets it back to null.
     */
    private static UsbSerialPort sPort = null;

    /**
     * A single background thread runs each SerialInputOutputManager in turn; onDestroy shuts it
     * down.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private SerialInputOutputManager mSerialIoManager;

    /**
     * Both callbacks run on the executor thread, not the UI thread, so updateReceivedData must
     * post any UI work through runOnUiThread.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onRunError(Exception e) {
                    Log.e(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    updateReceivedData(data);
                }
            };

    /**
     * Holds the bytes of the current transfer. onCreate first fills it from the saved file or the
     * sample, and decodeRawData always decodes its whole content. lastDataReceivedTime starts at
     * 0, so the first serial chunk always passes the 3-second test and clears what was loaded.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    /**
     * Application context, set in onCreate; toast and the preference lookups read it, so they
     * depend on onCreate having run.
     */
    public static Context ctx;


    /**
     * Logs the message and shows it from the UI thread, because callers such as updateReceivedData
     * run on the serial thread.
     */
    private void toast(final String msg) {
        Log.i(TAG, "Toast: " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private long lastDataReceivedTime;
    /**
     * Appends each chunk to baos and stops once four zero bytes in a row have been seen.
     * zeroCounter carries over between chunks: a chunk that ends with two zeros, followed by one
     * that starts with two, completes the transfer. The whole chunk is buffered, including any
     * bytes after the zero run.
     */
    private void updateReceivedData(byte[] data) {
        try {
            if ((System.currentTimeMillis() - lastDataReceivedTime) > 3000) {
                // more than 3 seconds since the last data: a new transfer, so start over.
                baos.reset();
                zeroCounter = 0;
            }
            lastDataReceivedTime = System.currentTimeMillis();
            baos.write(data);

            // The scan stops at the fourth consecutive zero. If it reaches the end of the chunk
            // first, zeroCounter keeps its partial count for the next chunk.
            for (int i=0; i<data.length; i++) {
                if (data[i] == 0) {
                    zeroCounter++;
                } else {
                    zeroCounter = 0;
                }

                if (zeroCounter > 3) {
                    // found >3 0's in a row, end of data.
                    break;
                }
            }
            // end of data not reached yet
            if (zeroCounter < 4) {
                return;
            }

            // Stops the reader before saving, so no further chunk is appended to baos once the end
            // marker has been found.
            stopIoManager();

            try {
                toast("Read data with size = " + baos.toByteArray().length);
                // Replaces the saved dump, which onCreate prefers over the bundled sample on the
                // next start.
                FileOutputStream outputStream = openFileOutput("rawdata", Context.MODE_PRIVATE);
                outputStream.write(baos.toByteArray());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Decoding ends by redrawing the graph, and views may only be touched on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeRawData();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Index into flights of the flight shown; it is the preselected row in chooseFlight and goes
     * back to 0 after each decode.
     */
    private int chosenFlight = 0;
    private String[] mPlanetTitles;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_settings_about:
                openAboutDialog();
                break;

            case R.id.action_settings_length_units:
                openSettingsAltDialog();
                break;

            case R.id.action_settings_temp_units:
                openSettingsTempDialog();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private void openAboutDialog() {
        View v = getLayoutInflater().inflate(R.layout.about_dialog, null);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setView(v);
        TextView aboutContent = v.findViewById(R.id.aboutContent);
        // Makes any links in the about text respond to taps.
        aboutContent.setMovementMethod(LinkMovementMethod.getInstance());
        Button btn = v.findViewById(R.id.btnOkDialog);
        btn.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       alert.dismiss();
                                   }
                               }
        );
        alert.show();
    }

    private  void openSettingsTempDialog() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setTitle("Temperature Units");

        // Choices go into an uncommitted editor. Only Apply commits them, so Cancel or dismissing
        // the dialog leaves the stored setting unchanged.
        final SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor spEdit = sp.edit();

        boolean tempUnitFahrenheit = sp.getBoolean("temp", true);
        // A stored true, which is also the default, maps to row 0, Fahrenheit.
        int checkedItem = tempUnitFahrenheit ? 0 : 1;

        ArrayList<String> tempChoices = new ArrayList<>();
        tempChoices.add("Fahrenheit");
        tempChoices.add("Celsius");
        alt_bld.setSingleChoiceItems(tempChoices.toArray(new String[0]), checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Row 0 stores true (Fahrenheit) and row 1 stores false (Celsius).
                spEdit.putBoolean("temp", (item == 0));
            }
        });
        alt_bld.setPositiveButton("Apply",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "commit");
                // Commits before redrawing, so the redraw reads the new unit from the preferences.
                spEdit.commit();
                replotGrap();
                dialog.dismiss();
            }
        });
        alt_bld.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    private void openSettingsAltDialog() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setTitle("Altitude Units");

        final SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor spEdit = sp.edit();
        // true, which is the default, means feet and selects row 0; row 1 stores false for meters.
        boolean lengthUnitFeet = sp.getBoolean("length", true);
        int checkedItem = lengthUnitFeet ? 0 : 1;

        ArrayList<String> altChoices = new ArrayList<>();
        altChoices.add("Feet");
        altChoices.add("Meters");
        alt_bld.setSingleChoiceItems(altChoices.toArray(new String[0]), checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        spEdit.putBoolean("length", (item == 0));
                        Log.d(TAG, "item = " + item);
                    }
                });
        alt_bld.setPositiveButton("Apply",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "commit");
                // Commits first so that plotGrap's axis title and later getLengthUnit calls see
                // the new unit.
                spEdit.commit();
                replotGrap();
                dialog.dismiss();
            }
        });
        alt_bld.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Sets up the graph, its five series and the touch and tap handlers. onCreate calls it before
     * the bottom sheet behaviors exist; the handlers use them only later, from user input.
     */
    private void init() {
        // first run:
        final SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isFirstRun = sp.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            // Clears the flag before showing the dialog, so the about dialog opens automatically
            // only on the first run.
            sp.edit().putBoolean("isFirstRun", false).commit();
            openAboutDialog();
        }

        textTimeView  = findViewById(R.id.textTime);
        graph = findViewById(R.id.graph);
        // Allows scrolling and pinch zoom on both axes. plotGrap still sets manual bounds for the
        // initial view.
        graph.getViewport().setScrollable(true);
        graph.getViewport().setScrollableY(true);
        graph.getViewport().setScalable(true);
        graph.getViewport().setScalableY(true);
        // The title reads the unit preference now; plotGrap sets it again on each redraw so a unit
        // change shows up.
        graph.getGridLabelRenderer().setVerticalAxisTitle(String.format("Altitude (%s)", getLengthUnit()));

        graph.getGridLabelRenderer().setHorizontalAxisTitle("Time (sec)");

        graph.setOnTouchListener(new View.OnTouchListener() {
            // Sentinel far off screen, so an UP event without a matching DOWN does not count as a
            // tap.
            float lastDownX = -1000;
            float lastDownY = -1000;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDownX = motionEvent.getX();
                    lastDownY = motionEvent.getY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // only a tap (no drag) toggles the panels
                    if (Math.abs(lastDownX - motionEvent.getX()) < dpToPx(20) &&
                                Math.abs(lastDownY - motionEvent.getY())  < dpToPx(20)) {
                        // A tap hides the graph panel if it is open. Otherwise it opens the graph
                        // panel when the point panel is hidden, or hides the point panel if it was
                        // opened more than 500 ms ago.
                        if (mBottomSheetBehaviorGraph.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            mBottomSheetBehaviorGraph.setState(BottomSheetBehavior.STATE_HIDDEN);
                        } else if (mBottomSheetBehaviorPoint.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            mBottomSheetBehaviorGraph.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (System.currentTimeMillis() - lastExpandedTime > 500) {
                            // a point tap also reaches here; don't hide the point panel right after it was expanded.
                            mBottomSheetBehaviorPoint.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
                    // it had zoomed-in, don't show extra stuff
                    lastDownX = -1000;
                    lastDownY = -1000;
                }
                // Returning false leaves the event unconsumed, so GraphView still handles
                // scrolling, zooming and point taps.
                return false;
            }
        });

        seriesFeet = new LineGraphSeries<>();
        graph.addSeries(seriesFeet);

        seriesTappedPoint = new LineGraphSeries<>();
        seriesTappedPoint.setColor(Color.RED);
        seriesTappedPoint.setDrawDataPoints(true);
        graph.addSeries(seriesTappedPoint);

        seriesHeightMarks = new LabeledPointsGraphSeries<>();
        seriesHeightMarks.setColor(Color.RED);
        // Draws each height mark as an X made of two 20-pixel diagonals centered on the point.
        seriesHeightMarks.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                paint.setStrokeWidth(5);
                canvas.drawLine(x - 10, y - 10, x + 10, y + 10, paint);
                canvas.drawLine(x + 10, y - 10, x - 10, y + 10, paint);
            }
        });
        graph.addSeries(seriesHeightMarks);

        seriesStartLine = new LineGraphSeries<>();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // Dashes 8 pixels long with 5-pixel gaps; the same Paint object is shared by the end line
        // below.
        paint.setPathEffect(new DashPathEffect(new float[]{8, 5}, 0));
        paint.setColor(Color.RED);
        seriesStartLine.setDrawAsPath(true);
        seriesStartLine.setCustomPaint(paint);
        graph.addSeries(seriesStartLine);

        seriesEndLine = new LineGraphSeries<>();
        seriesEndLine.setDrawAsPath(true);
        seriesEndLine.setCustomPaint(paint);
        graph.addSeries(seriesEndLine);

        pointTapListener = new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, final DataPointInterface dataPoint) {
                Log.d(TAG, "On Data Point clicked: "+dataPoint);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the point panel and hides the graph panel. The timestamp lets the
                        // touch handler, which also sees this tap, skip hiding the panel it just
                        // opened.
                        mBottomSheetBehaviorPoint.setState(BottomSheetBehavior.STATE_EXPANDED);
                        lastExpandedTime = System.currentTimeMillis();
                        mBottomSheetBehaviorGraph.setState(BottomSheetBehavior.STATE_HIDDEN);
                        Log.d(TAG, "Expanding!");
                        if (!seriesTappedPoint.isEmpty()) {
                            // clear it
                            seriesTappedPoint.resetData(new DataPoint[0]);
                        }
                        // Keeps a copy of the point for the mark buttons and markZeroAlt; it stays
                        // set until another point is tapped.
                        lastTappedPoint = new DataPoint(dataPoint.getX(), dataPoint.getY());
                        // seriesTappedPoint only ever holds the last tapped point.
                        seriesTappedPoint.appendData(lastTappedPoint, false, 3);
                    }
                });
            }
        };
        // Only altitude points react to taps, so lastTappedPoint always comes from the altitude
        // line.
        seriesFeet.setOnDataPointTapListener(pointTapListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ctx = getApplicationContext();

        // Must run after setContentView so the graph views can be found, and after ctx is set
        // because init reads preferences through it.
        init(); // initialization code

        View bottomSheetPoint = findViewById(R.id.bottom_sheet_point);
        mBottomSheetBehaviorPoint = BottomSheetBehavior.from(bottomSheetPoint);
        mBottomSheetBehaviorPoint.setHideable(true);
        mBottomSheetBehaviorPoint.setState(BottomSheetBehavior.STATE_HIDDEN);

        View bottomSheetGraph = findViewById(R.id.bottom_sheet_graph);
        mBottomSheetBehaviorGraph = BottomSheetBehavior.from(bottomSheetGraph);
        mBottomSheetBehaviorGraph.setHideable(true);
        mBottomSheetBehaviorGraph.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Load raw data from file, or fall back to the bundled sample
        InputStream inputStream;
        try {
            // A dump saved by a previous serial transfer takes precedence over the bundled sample.
            inputStream = openFileInput("rawdata");
        } catch (Exception e) {
            try {
                // Falls back to the bundled raw resource. If that also fails, onCreate returns
                // with nothing decoded and the graph stays empty.
                inputStream = getResources().openRawResource(getResources().getIdentifier("rawflight2","raw", getPackageName()));
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        try {
            // Copies the stream in 32 KB chunks into baos, which decodeRawData then reads as one
            // array.
            byte[] buffer = new byte[32768];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            inputStream.close();
            decodeRawData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onResume() {
        super.onResume();

        // Get UsbManager from Android.
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Find the first available driver.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        // Only the first driver found, and its first port, is used; other USB serial devices are
        // ignored.
        if (!availableDrivers.isEmpty()) {
            UsbSerialDriver driver = availableDrivers.get(0);
            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());

            if (connection != null) {
                sPort = driver.getPorts().get(0); // Most devices have just one port (port 0)

                if (sPort != null) {
                    try {
                        sPort.open(connection);
                        // Sets 9600 baud, 8 data bits, 1 stop bit and no parity. If open or
                        // setParameters fails, the port is closed and cleared, and no reader is
                        // started.
                        sPort.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                    } catch (IOException e) {
                        try {
                            sPort.close();
                        } catch (IOException e2) {
                            // Ignore.
                        }
                        sPort = null;
                        return;
                    }
                }
                // Reached with a null port only when the driver reports a null first port;
                // startIoManager then does nothing.
                onDeviceStateChange();
            }
        }
    }

    /**
     * Stops and drops the current reader, if any. Calling it twice in a row is harmless because of
     * the null check.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Starts a new reader only when a port is open. The reader delivers chunks to mListener from
     * the executor thread.
     */
    private void startIoManager() {
        if (sPort != null) {
            toast("Start listening...");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Stops any running reader before starting a new one, so two readers never share the port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reader is stopped before the port is closed, and sPort is then cleared so onResume
        // opens the device again.
        stopIoManager();
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            sPort = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the executor thread; a reader that is still submitted keeps running until stopped.
        mExecutor.shutdown();
    }

    /**
     * Reads the byte as unsigned: (byte) 0xC8, which is -56, becomes 200.
     */
    private int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Count of consecutive zero bytes seen in the current transfer; updateReceivedData treats a
     * count of four as the end of the data.
     */
    private int zeroCounter = 0;

    /**
     * RawData has a fixed size of 49152 chars. decodeRawData rebuilds it from baos, and writing
     * past the end throws, which the catch in decodeRawData handles.
     */
    byte[] RawDataBytes = new byte[65536*3/4];
    char[] RawData = new char[65536*3/4];

    /**
     * Rebuilds flights from baos in two passes: first it expands the bytes into RawData, then it
     * walks RawData flight by flight, turning two-char words into altitudes. Any exception stops
     * decoding, but flights already added are kept and the first one is plotted.
     */
    public void decodeRawData() {

        flights.clear();
        int rawPos = 0;

        // An empty buffer returns before anything is plotted; flights has already been cleared.
        RawDataBytes = baos.toByteArray();
        if (RawDataBytes.length == 0) {
            return;
        }

        try {
            // Last accepted altitude, starting at 0. It is not reset between flights, so the first
            // reading of a flight is compared with the last accepted reading of the previous one.
            double lastNum = 0.0;

            // try to find duplicates.
            boolean foundCrCr = false;
            // Builds RawData from the received bytes. Nothing is copied until the first pair of
            // consecutive '\r' bytes, and the second '\r' of that pair becomes RawData[0]. Every
            // later byte is copied, and some are expanded (see below). The first byte can only be
            // the first of a pair, so the search starts at the second.
            for (int i = 1; i < RawDataBytes.length; i++) {
                if (!foundCrCr) {
                    if ((RawDataBytes[i] & 0xFF) != '\r' || (RawDataBytes[i - 1] & 0xFF) != '\r') {
                        // try again.
                        continue;
                    }
                    // found 2 \rs. Use them and below algo for remapping real values till found
                    // duplication.
                    foundCrCr = true;
                }

                // The test uses raw bytes. With input A, B, 200, 200, the second 200 writes B, the
                // value two places back, and then 200, so RawData gets A, B, 200, B, 200. A third
                // 200 in a row would expand the same way.
                if (byteToInt(RawDataBytes[i]) == byteToInt(RawDataBytes[i - 1]) &&
                        byteToInt(RawDataBytes[i]) > 150) {
                    char msb = (char) byteToInt(RawDataBytes[i]);

                    Log.d(TAG, "Found dup! i = " + i + ", msb = " +  (int)msb);

                    // repeat the value two places back, then store the msb after it.
                    RawData[rawPos] = RawData[rawPos - 2];
                    rawPos++;
                    RawData[rawPos] = msb;
                } else {
                    RawData[rawPos] = (char) byteToInt(RawDataBytes[i]);
                }
                rawPos++;
            }

            // skip the header up to four \r in a row
            int i = 4;
            // Starting at 4 keeps i-3 in range. The loop stops with i on the fourth char of the
            // first run of four carriage returns.
            while (!((RawData[i] == '\r') & (RawData[i - 1] == '\r') &
                     (RawData[i - 2] == '\r') & (RawData[i - 3] == '\r') )) {
                i++;
            }

            // Then moves to the first pair of zero chars; each flight record starts two chars
            // after such a pair.
            while (!((RawData[i] == '\0') & (RawData[i + 1] == '\0'))) {
                i++;
            }

            int fileNumber = 1;
            // A second zero pair right after the one at i means no flights are left. Otherwise the
            // record starts at i+2.
            while (!((RawData[i+2] == '\0') & (RawData[i+3] == '\0'))) {

                i += 2;
                Log.d(TAG, "Flight number: " + fileNumber);
                FlightData fd = new FlightData();

                // The sample rate is taken from a single char, so it is between 0 and 255;
                // plotGrap divides sample indexes by it.
                fd.setSampleRate(RawData[i]);

                Log.d(TAG, "Sample Rate = " + (int) RawData[i]);

                i += 2;

                // Out-of-range chars are overwritten with ';' in RawData itself, so the stored
                // value is what stays in the array.
                if (RawData[i] < ' ' | RawData[i] > 'z') {  // keep it within ' '..'z'
                    RawData[i] = ';';
                }
                i++;

                // A value above 100 is stored as 0.
                if (RawData[i] < 0 | RawData[i] > 100 ) {
                    RawData[i] = 0; // default to zero.
                }
                i++;

                int wordIndex = 1;
                while (!((RawData[i] == '\0') & (RawData[i + 1] == '\0'))) {
                    // The first three two-char words of each flight are skipped. Readings start at
                    // the fourth word and end at the next zero pair.
                    if (wordIndex < 4) {
                        // skip the first three words of the flight
                        wordIndex ++;
                        i += 2;
                        continue;
                    }

                    // 16-bit little-endian pressure reading, converted to altitude
                    double num = 256 * RawData[i + 1];
                    num += RawData[i];

                    // Worked case: the word 32768 gives 0.5, then 0.595, then about 66.11, and the
                    // next line turns that into roughly 11340.
                    num = num * 5.0 / 65536.0 / 5.0;
                    num += 0.095;
                    num /= 0.009;

                    // exp(log(x) / 5.256) is x raised to the power 1/5.256.
                    num = 145364.0 * (1 - Math.exp(Math.log(num / 101.328) / 5.256));

                    // A jump of more than 150 from the last accepted value is dropped. The index
                    // moves by only one char, so the following words are read one char further
                    // along.
                    if (Math.abs(num-lastNum) > 150) {
                        i++;
                        Log.d(TAG, "Skip! Math.abs(num - lastAlt) = " +Math.abs(num-lastNum));
                        continue;
                    }
                    fd.addAltPoint(num);

                    i += 2;
                    wordIndex++;
                    lastNum = num;
                }

                fileNumber++;
                flights.add(fd);
                // fileNumber starts at 1 and is incremented after each flight, so decoding stops
                // after the 32nd flight.
                if (fileNumber > 32) {
                    break;
                }
            }

        } catch (Exception e) {
            // Running off the end of RawData ends up here. A flight that was still being read is
            // discarded, because it is added only after its zero pair is found.
            Log.e(TAG, "decodeRawData exception!", e);
        }

        // With no flight decoded, the graph keeps what it shows.
        if (!flights.isEmpty()) {
            // Each successful decode shows the first flight and resets the chooser selection to
            // match.
            chosenFlight = 0;
            plotGrap(0);
        }
    }

    /**
     * Decoded flights in file order; chooseFlight lists them as Flight #1 and up.
     */
    private ArrayList<FlightData> flights = new ArrayList<FlightData>();

    private OnDataPointTapListener pointTapListener;

    /**
     * Empties every series, including the start, end and height marks, and hides the measurement
     * label, so marks do not survive a redraw or unit change.
     */
    private void cleanGrap() {
        seriesFeet.resetData(new DataPoint[0]);
        seriesStartLine.resetData(new DataPoint[0]);
        seriesEndLine.resetData(new DataPoint[0]);
        seriesTappedPoint.resetData(new DataPoint[0]);
        seriesHeightMarks.resetData(new DataPoint[0]);
        textTimeView.setVisibility(View.INVISIBLE);
    }

    private FlightData currentFlightData;
    private FlightData getCurrentFlightData() {
        return currentFlightData;
    }

    /**
     * Redraws the flight on screen, so a changed unit, temperature, elevation or zero altitude is
     * shown.
     */
    private void replotGrap() {
        plotGrap(currentFlightData);
    }

    /**
     * flightNumber is a 0-based index into flights.
     */
    private void plotGrap(int flightNumber) {
        plotGrap(flights.get(flightNumber));
    }

    /**
     * Records the flight as current, clears the graph, calls flight.commit and then plots its
     * altitude points against time.
     */
    private void plotGrap(FlightData flight) {
        currentFlightData = flight;

        long t = System.currentTimeMillis();
        graph.getGridLabelRenderer().setVerticalAxisTitle(String.format("Altitude (%s)", getLengthUnit()));
        cleanGrap();
        flight.commit();
        t = System.currentTimeMillis() - t;
        Log.d(TAG,"time to commit = " + t);

        t = System.currentTimeMillis();
        int i = 0;
        for (double alt : flight.getAltPoints()) {
            // Index divided by sample rate: at a rate of 20, sample 40 lands at 2.0 s.
            final double time = i / (double)flight.getSampleRate();

            // maxDataPoints equals the point count, so no point is dropped as the series fills.
            seriesFeet.appendData(new DataPoint(time, alt), true, flight.getAltPoints().size());
            ++i;
        }
        // Pads the Y range by 20% of the span: lowest 100 and highest 600 give bounds of 0 to 700.
        double deltaY = seriesFeet.getHighestValueY() - seriesFeet.getLowestValueY();
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(seriesFeet.getLowestValueY() - deltaY * 0.2);
        graph.getViewport().setMaxY(seriesFeet.getHighestValueY() + deltaY * 0.2);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        // The X range runs from 0 to 110% of the last sample's time.
        graph.getViewport().setMaxX(seriesFeet.getHighestValueX() * 1.1);

        t = System.currentTimeMillis() - t;
        Log.d(TAG,"time to append data series = " + t);

    }

    /**
     * Hides both panels and clears the tapped-point marker.
     */
    private void hideAll() {
        mBottomSheetBehaviorPoint.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehaviorGraph.setState(BottomSheetBehavior.STATE_HIDDEN);

        if (!seriesTappedPoint.isEmpty()) {
            seriesTappedPoint.resetData(new DataPoint[0]); // empty
            graph.getLegendRenderer().setVisible(false);

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open panel, and only leaves the activity when none is open.
        if (mBottomSheetBehaviorPoint.getState() == BottomSheetBehavior.STATE_EXPANDED ||
            mBottomSheetBehaviorGraph.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            hideAll();
        } else {
            super.onBackPressed();
        }
    }

    private String formatTimeFromSeconds(double totalSeconds) {
        // Worked case: 3725.4 s rounds to 3725, which is 1 h, 2 min, 5 s, giving 01:02:05; 75 s
        // gives 01:15 because the hour field is left out when it is zero.
        long second = Math.round(totalSeconds);
        long minute = (second % 3600) / 60;
        long hour = second / 3600;
        second %= 60;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute,second);
    }

    /**
     * The altitude of seriesFeet at exactly x. getValues(x, x) starts with the point before x, so
     * the points before x are passed over.
     */
    private double altitudeAt(double x) {
        Iterator<DataPoint> iterator = seriesFeet.getValues(x, x);
        DataPoint value = iterator.next();
        // Stops at the first point at or beyond x, or at the last point returned.
        while (value.getX() < x && iterator.hasNext()) {
            value = iterator.next();
        }
        return value.getY();
    }

    /**
     * Needs both start and end lines. Worked case: start at 10 s with 500 and end at 70 s with
     * 1100 gives Time 01:00, Delta Alt 600 and Rate 600 per minute.
     */
    public void updateDataLabel() {
        if (seriesStartLine.isEmpty() || seriesEndLine.isEmpty()) {
            return;
        }

        double deltaTime = Math.abs(seriesStartLine.getHighestValueX() - seriesEndLine.getHighestValueX());
        double val1 = altitudeAt(seriesStartLine.getHighestValueX());
        double val2 = altitudeAt(seriesEndLine.getHighestValueX());
        double deltaValue = Math.abs(val2 - val1);
        // The difference is per minute. If both lines share an x, deltaTime is 0 and the double
        // division yields Infinity or NaN instead of throwing.
        double rate = (deltaValue) / (deltaTime / 60.0);
        String labelText = String.format("Time: %s\nDelta Alt: %.2f%s\nRate: %.2f %s/min", formatTimeFromSeconds(deltaTime),
                deltaValue,getLengthUnit(), rate, getLengthUnit());
        textTimeView.setText(labelText);
        textTimeView.setVisibility(View.VISIBLE);
    }

    public void markStart(View view) {
        // Clears the previous start line, so there is only one start line at a time.
        if (!seriesStartLine.isEmpty()) {
            seriesStartLine.resetData(new DataPoint[0]);
        }
        // The two points at plus and minus 30000 give a vertical line that spans the usual
        // altitude range.
        seriesStartLine.appendData(new DataPoint(lastTappedPoint.getX(), -30000), false, 3);
        seriesStartLine.appendData(new DataPoint(lastTappedPoint.getX(),  30000), false, 3);

        updateDataLabel();
    }

    /**
     * Works like markStart, but for the end line.
     */
    public void markEnd(View view) {
        if (!seriesEndLine.isEmpty()) {
            seriesEndLine.resetData(new DataPoint[0]);
        }
        seriesEndLine.appendData(new DataPoint(lastTappedPoint.getX(), -30000), false, 3);
        seriesEndLine.appendData(new DataPoint(lastTappedPoint.getX(),  30000), false, 3);

        updateDataLabel();
    }

    /**
     * Adds a cross at the tapped point. Appending in x order is the fast path; an out-of-order tap
     * rebuilds the list.
     */
    public void markHeight(View view) {
        try {
           seriesHeightMarks.appendData(lastTappedPoint, false, 100);
        } catch (IllegalArgumentException e2) {
            // it's ok. it means values not incrementing, unsorted
            Iterator<DataPoint> iterator = seriesHeightMarks.getValues(seriesHeightMarks.getLowestValueX(), seriesHeightMarks.getHighestValueX());
            ArrayList<DataPoint> tmpList = new ArrayList<DataPoint>();
            boolean foundTheSpot = false;
            while (iterator.hasNext()) {
                DataPoint value = iterator.next();
                // The new point goes in before the first mark with a larger x: marks at 1 and 3
                // plus a tap at 2 give 1, 2, 3. If no mark has a larger x, the tap is not
                // inserted.
                if (!foundTheSpot && value.getX() > lastTappedPoint.getX()) {
                    // add it now
                    tmpList.add(lastTappedPoint);
                    foundTheSpot = true;
                }
                tmpList.add(value);
            }
            seriesHeightMarks.resetData(tmpList.toArray(new DataPoint[0]));
        }
    }

    /**
     * Lists the flights numbered from 1 and preselects the current one; choosing a row plots it
     * and closes the dialog.
     */
    public void chooseFlight(View view) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setTitle("Select a Flight:");

        ArrayList<String> flightList = new ArrayList<>();

        for (int i=0;i<flights.size();i++) {
            flightList.add("Flight #" + (i+1));
        }

        alt_bld.setSingleChoiceItems(flightList.toArray(new String[0]), chosenFlight,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Picking the flight already shown closes the dialog without redrawing, so
                        // its marks stay in place.
                        if (item != chosenFlight) {
                            // only replot different flight. if same don't
                            plotGrap(item);
                        }
                        chosenFlight = item;
                        dialog.dismiss();// dismiss the alertbox after chose option
                    }
                });
        AlertDialog alert = alt_bld.create();

        alert.show();
    }

    /// Converting dp to pixel
    public static int dpToPx(int dp) {
        // Uses the system display density, with truncation: 20 dp at a density of 2.75 gives 55
        // px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Edits the current flight's temperature through a one-field dialog; it does nothing until a
     * flight has been plotted.
     */
    public void changeTemp(View view) {
        if (getCurrentFlightData() == null) {
            return; // no flight decoded
        }
        View v = getLayoutInflater().inflate(R.layout.edittext_dialog, null);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setView(v);
        TextView tv = v.findViewById(R.id.titleDialog);
        tv.setText("Set Temperature (" + getTempUnit() + ")");
        final EditText edt = v.findViewById(R.id.txtEditDialog);
        edt.setText("" + getCurrentFlightData().getTemp());

        Button btn = v.findViewById(R.id.btnOkDialog);
        btn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   int temp;
                   try {
                       temp = Integer.valueOf(edt.getText().toString());
                   } catch (NumberFormatException e) {
                       // not a whole number: the dialog stays open to correct it
                       return;
                   }
                   // Only a changed value is stored, and only then is the graph redrawn.
                   if (temp != getCurrentFlightData().getTemp()) {
                       getCurrentFlightData().setTemp(temp);
                       replotGrap();
                   }
                   alert.dismiss();
               }
           }
        );
        alert.show();
    }

    /**
     * Works like changeTemp, but for the current flight's elevation, labeled in the chosen length
     * unit.
     */
    public void changeElev(View view) {
        if (getCurrentFlightData() == null) {
            return; // no flight decoded
        }
        View v = getLayoutInflater().inflate(R.layout.edittext_dialog, null);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setView(v);
        TextView tv = v.findViewById(R.id.titleDialog);
        tv.setText("Set Elevation (" + getLengthUnit() + ")");
        final EditText edt = v.findViewById(R.id.txtEditDialog);
        edt.setText("" + getCurrentFlightData().getElev());

        Button btn = v.findViewById(R.id.btnOkDialog);
        btn.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       int elev;
                                       try {
                                           elev = Integer.valueOf(edt.getText().toString());
                                       } catch (NumberFormatException e) {
                                           // not a whole number: the dialog stays open to correct it
                                           return;
                                       }
                                       // An unchanged entry closes the dialog without redrawing.
                                       if (elev != getCurrentFlightData().getElev()) {
                                           getCurrentFlightData().setElevation(elev);
                                           replotGrap();
                                       }
                                       alert.dismiss();
                                   }
                               }
        );
        alert.show();
    }

    /**
     * The "length" preference defaults to true, which means feet.
     */
    public String getLengthUnit() {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("length", true) ? "ft" : "m";
    }

    /**
     * The "temp" preference defaults to true, which means Fahrenheit.
     */
    public String getTempUnit() {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("temp", true) ? "Fahrenheit" : "Celsius";
    }

    /**
     * Time the point panel was last opened by a tap; the touch handler waits 500 ms after it
     * before hiding that panel.
     */
    private long lastExpandedTime = 0;
    /**
     * Set by the point tap listener; the mark buttons and markZeroAlt read it.
     */
    private DataPoint lastTappedPoint;

    /**
     * Passes the tapped altitude to the current flight as its zero reference, then redraws.
     */
    public void markZeroAlt(View view) {
        getCurrentFlightData().setZeroAlt(lastTappedPoint.getY());
        replotGrap();
    }

    /**
     * Shows the options menu as a popup anchored to the pressed view.
     */
    public void popUpSettingsMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.main);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Uses the same handling as the action bar menu, so both menus open the same dialogs.
        return onOptionsItemSelected(menuItem);
    }
}
