/*
 * Checks MultiTapInput's letter entry. Repeated taps on a key cycle through its letters and then
 * its digit, while another key, a backspace or a pause starts a new letter. The first letter is
 * capital and later ones are lower case, and backspace never goes below an empty name. Each test
 * gets a fresh input from the field initializer.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MultiTapInputTest {

    MultiTapInput input = new MultiTapInput();

    @Test
    public void theSameKeyCyclesItsLettersAndTheFirstLetterIsCapital() {
        assertEquals("A", input.press('2'));
        assertEquals("B", input.press('2'));
        assertEquals("C", input.press('2'));
        // After C comes the key's digit, and then the cycle starts again at A.
        assertEquals("2", input.press('2'));
        assertEquals("A", input.press('2'));
    }

    @Test
    public void anotherKeyStartsANewLetterAndBackspaceErasesIt() {
        input.press('2');
        input.press('2');
        assertEquals("Bd", input.press('3'));
        assertEquals("Be", input.press('3'));
        assertEquals("Beg", input.press('4'));
        assertEquals("Be", input.backspace());
        assertEquals("B", input.backspace());
        // Backspace on an empty entry leaves it empty instead of failing.
        assertEquals("", input.backspace());
        assertEquals("", input.backspace());
    }

    @Test
    public void theSameKeyAfterBackspaceStartsANewLetter() {
        input.press('2');
        input.press('3');
        // Backspace ends the cycle, so pressing 3 again appends d instead of turning an erased d
        // into e.
        input.backspace();
        assertEquals("Ad", input.press('3'));
    }

    @Test
    public void aPauseOfASecondStartsANewLetterWithTheSameKey() throws InterruptedException {
        input.press('7');
        // 1300 ms is longer than the one-second pause, so the second 7 starts a new letter: P,
        // then p.
        Thread.sleep(1300);
        assertEquals("Pp", input.press('7'));
    }

    @Test
    public void theTimeoutWatcherEndsWithItsInput() throws InterruptedException {
        // Comparing live thread counts checks that any thread the press starts ends once its input
        // can no longer be reached; garbage collection and a 100 ms sleep are repeated up to 50
        // times, about five seconds.
        int threads = Thread.activeCount();
        new MultiTapInput().press('2');
        for (int i = 0; i < 50 && Thread.activeCount() > threads; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue("the watcher ended", Thread.activeCount() <= threads);
    }

    @Test
    public void aKeyThatIsNoDigitThrows() {
        try {
            input.press(-1);
            fail();
        } catch (Exception expected) {
            // the name entry ignores such keys
        }
    }
}
