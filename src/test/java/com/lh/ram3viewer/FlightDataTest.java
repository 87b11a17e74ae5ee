/*
 * Checks that FlightData stores altitudes as offsets from the first reading, clamped to plus or
 * minus 32767.
 */
package com.lh.ram3viewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlightDataTest {

    @Test
    public void altitudesAreRelativeToTheFirstAndHeldWithin16Bits() {
        MainActivity.ctx = RuntimeEnvironment.getApplication();
        FlightData flight = new FlightData();
        flight.addAltPoint(-20000);
        flight.addAltPoint(-20010);
        flight.addAltPoint(20000);
        flight.addAltPoint(-60000);
        flight.commit();
        // Traced: -20000 becomes 0, -20010 becomes -10, 20000 is 40000 above and clamps to 32767,
        // and -60000 is 40000 below and clamps to -32767.
        assertEquals(Arrays.asList(0.0, -10.0, 32767.0, -32767.0), flight.getAltPoints());
    }
}
