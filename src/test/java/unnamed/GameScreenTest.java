/*
 * Checks that each key code pressed sets its game index in midlet.keyStates, that updateKeys
 * clears a released key but keeps a held one, and that a press made while the race result shows
 * sets nothing.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import sample.Phone;
import sample.SampleMIDlet;

public class GameScreenTest {

    @Test
    public void keysMapToTheGameKeysAndAreDroppedWhileTheResultShows() throws Exception {
        SampleMIDlet midlet = Phone.startGame();
        GameScreen canvas = midlet.canvas;
        // Pairs of a key code and the keyStates index it must set; -6 and -7 are the soft keys
        // that the menu and race read as indices 12 and 13.
        int[][] keys = {{Canvas.KEY_NUM7, 7}, {Canvas.KEY_STAR, 10}, {Canvas.KEY_POUND, 11}, {-6, 12}, {-7, 13},
                {canvas.getKeyCode(Canvas.LEFT), 4}, {canvas.getKeyCode(Canvas.FIRE), 5}};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i][0]);
            assertTrue(midlet.keyStates[keys[i][1]]);
        }

        // a held key stays down over a frame, a released one is cleared
        canvas.keyReleased(Canvas.KEY_NUM7);
        canvas.updateKeys();
        assertFalse(midlet.keyStates[7]);
        assertTrue(midlet.keyStates[5]);

        // Clears the earlier presses first, so the false at index 1 can come only from the
        // RACE_OVER check.
        midlet.takeKeyPresses();
        midlet.game.screenState = RaceCanvas.RACE_OVER;
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertFalse(midlet.keyStates[1]);
    }
}
