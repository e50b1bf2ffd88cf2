/*
 * Checks Trig's integer sine and cosine, which take whole degrees and return values scaled by
 * 10000, with a tolerance of 10 where the result is not exact.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {

    @Test
    public void sineKeepsItsSignInEachQuadrantAndForNegativeAngles() {
        assertEquals(0, Trig.sin(0));
        assertEquals(10000, Trig.sin(90));
        assertEquals(5000, Trig.sin(30), 10);
        assertEquals(5000, Trig.sin(150), 10);
        assertEquals(-5000, Trig.sin(210), 10);
        assertEquals(-5000, Trig.sin(330), 10);
        assertEquals(-5000, Trig.sin(-30), 10);
        // 390 and -30 check that angles outside 0..359 wrap around by a full turn.
        assertEquals(5000, Trig.sin(390), 10);
        assertEquals(9976, Trig.sin(86), 10);
    }

    @Test
    public void cosineIsTheSineOfTheComplement() {
        assertEquals(10000, Trig.cos(0));
        assertEquals(5000, Trig.cos(60), 10);
        assertEquals(-5000, Trig.cos(120), 10);
        assertEquals(-10000, Trig.cos(180));
        assertEquals(8660, Trig.cos(-30), 10);
    }
}
