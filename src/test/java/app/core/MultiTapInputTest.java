package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MultiTapInputTest {

    MultiTapInput input = new MultiTapInput();

    @Test
    public void theSameKeyCyclesItsLettersAndTheFirstLetterIsCapital() {
        assertEquals("A", input.press('2'));
        assertEquals("B", input.press('2'));
        assertEquals("C", input.press('2'));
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
        assertEquals("", input.backspace());
        assertEquals("", input.backspace());
    }

    @Test
    public void aPauseOfASecondStartsANewLetterWithTheSameKey() throws InterruptedException {
        input.press('7');
        Thread.sleep(1300);
        assertEquals("Pp", input.press('7'));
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
