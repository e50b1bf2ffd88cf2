/*
 * Checks insertScore on a five-entry table in descending order: the current score and name go in
 * at their rank, lower entries move down and the last one drops out, and highlightIndex marks the
 * new row or stays -1 when the score ranks below every entry.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class InsertScoreTest {

    @Before
    public void table() {
        // Reset before each test because the table lives in static fields that insertScore
        // changes.
        GameMenuScreen.scores = new int[] {500, 400, 300, 200, 100};
        GameMenuScreen.names = new String[] {"A", "B", "C", "D", "E"};
        GameMenuScreen.highlightIndex = -1;
    }

    /**
     * insertScore takes its input from the static score and playerName fields, not from
     * parameters.
     */
    static void insert(int score, String name) {
        GameMenuScreen.score = score;
        GameMenuScreen.playerName = name;
        GameMenuScreen.insertScore();
    }

    @Test
    public void aTopScoreGoesFirstAndPushesTheRestDown() {
        insert(900, "Top");
        assertArrayEquals(new int[] {900, 500, 400, 300, 200}, GameMenuScreen.scores);
        assertArrayEquals(new String[] {"Top", "A", "B", "C", "D"}, GameMenuScreen.names);
        assertEquals(0, GameMenuScreen.highlightIndex);
    }

    @Test
    public void aMiddleScoreTakesItsPlace() {
        // 250 beats 200 but not 300, so it takes index 3 and E drops out.
        insert(250, "Mid");
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, GameMenuScreen.scores);
        assertArrayEquals(new String[] {"A", "B", "C", "Mid", "D"}, GameMenuScreen.names);
        assertEquals(3, GameMenuScreen.highlightIndex);
    }

    @Test
    public void aScoreTooLowLeavesTheTable() {
        insert(50, "Low");
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, GameMenuScreen.scores);
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E"}, GameMenuScreen.names);
        assertEquals(-1, GameMenuScreen.highlightIndex);
    }
}
