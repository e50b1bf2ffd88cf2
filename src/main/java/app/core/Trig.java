package app.core;

/**
 * Returns integer based trig functions using an integer based lookup table
 * for the sine values over a 1 quadrant arc in degrees.
 */
public final class Trig
{
    /** Main lookup array, has 24 values for a quadrant. */
    private static int[] sineTable = 
    {
        0,      697,    1391,   2079,   2756,   3420,   4067, 
        4694,   5299,   5877,   6427,   6946,   7431,   7880, 
        8290,   8660,   8987,   9271,   9510,   9702,   9848, 
        9945,   9993,   10009
    };

    /**
     * Returns the sine of an angle given in whole degrees, scaled by 10000,
     * in an integer way.
     */
    public static int sin(int theta)
    {
        int lowerIndex, upperWeight;

        /* Negatives are allowed. */
        if (theta < 0)
        {
            return - sin(-theta);
        }

        /* Reduce angles over 360 degrees. */
        while (theta > 360)
            theta = theta - 360;

        /* Fold to first quadrant. */
        if (theta > 90)
        {
            return sin(180 - theta);
        }

        /* All the following returns save a lookup for speed. */
        if (theta == 0)
        {
            return 0;
        }

        if (theta == 90)
        {
            return 10000;
        }

        /* Each table entry covers 4 degrees. */
        lowerIndex = theta / 4;   /* Table index. */
        upperWeight = theta % 4;  /* Remainder (fract part). */
    
        /* 
           Weigh the proximate angle's value in the table by the remainder
           and averaging that with the other proximate angle's remainder weight.
           This yields a linear interpolation.
         */
        return ((sineTable[lowerIndex] * (4 - upperWeight))
                + (sineTable[lowerIndex + 1] * upperWeight)) / 4;
    }

    /**
     * Returns the cosine of an angle given in whole degrees, scaled by
     * 10000, in an integer way.
     */
    public static int cos(int theta)
    {
        return sin(90 - theta);
    }
}
