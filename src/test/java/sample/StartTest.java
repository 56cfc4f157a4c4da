/*
 * Runs the MIDlet headless with its timer cancelled, then calls update and render by hand while
 * state is 0. It checks that a splash frame and then a logo frame each showed with their image
 * loaded. At state 1 it checks what startUp read from /d: the track width, lane 1 of shape 0, the
 * start word and the last car image, with loading finished.
 */
package sample;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLogoThenTheGame() throws Exception {
        SampleMIDlet midlet = Phone.start();
        assertEquals(0, midlet.state);
        assertNotNull(midlet.game);
        Image screen = Image.createImage(midlet.game.screenWidth, midlet.game.screenHeight);

        boolean splashSeen = false, logoSeen = false;
        while (midlet.state == 0) {
            midlet.update();
            // render throws on an image that failed to load
            midlet.render(screen.getGraphics());
            // Frames up to 2 count as splash and later ones as logo, so each flag needs its own
            // image present during its own frames.
            splashSeen |= midlet.splashFrame <= 2 && midlet.splashImage != null;
            logoSeen |= midlet.splashFrame > 2 && midlet.logoImage != null;
        }
        assertTrue(splashSeen);
        assertTrue(logoSeen);
        assertEquals(1, midlet.state);

        // startUp loaded /d: the circuit, its lanes, the words and the cars
        assertEquals(9, midlet.game.trackWidth);
        assertNotNull(midlet.game.SEGMENTS[0][1]);
        assertEquals("Start race", midlet.game.words[unnamed.RaceCanvas.WORD_START]);
        assertNotNull(midlet.game.carImages[2][15]);
        assertFalse(midlet.game.loadingScreen);
        // One more render, now at the menu, must also pass without throwing.
        midlet.render(screen.getGraphics());
    }
}
