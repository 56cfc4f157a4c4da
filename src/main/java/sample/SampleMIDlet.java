package sample;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameScreen;
import unnamed.GameTask;
import unnamed.RaceCanvas;

/**
 * Drives the app from a timer tick. State -1 means startApp has not run yet. State 0 is the splash
 * and logo sequence. States 1 and 2 hand update and render to the engine.
 */
public class SampleMIDlet extends MIDlet implements GameData {

    public Image splashImage;
    public Image logoImage;
    public int splashFrame;

    public GameScreen canvas;
    public RaceCanvas game;  // the game engine
    public GameTask ticker; // timer task for the main game loop
    public Timer timer;

    public Display display;

    public boolean[] keyStates;

    public int state = -1;  // application states

    //
    // J2ME launch sequence invokes the following methods:
    //   1. Constructor, when interpreter creates the class instance
    //   2. startApp(), whenever user launches this program, or returns to it
    //   3. pauseApp(), when user alt-tabs out of the program
    //   4. destroyApp(), when interpreter is shutting down
    //


    /**
     * Constructor: initialize as much as possible without triggering exceptions
     */
    public SampleMIDlet() {

        // One slot per tracked key, as GameScreen.handleKey maps them. Slots 0-9 are digits, 10 is
        // star, 11 is pound, and 12 and 13 are softkeys. The loops here and in GameScreen assume
        // exactly 14.
        keyStates = new boolean[14];

        display = Display.getDisplay(this);
        canvas = new GameScreen(this);

        timer = new Timer();
        ticker = new GameTask(this);

        // only the splash image is loaded here, the logo is loaded later during the splash sequence
        try {
            splashImage = Image.createImage("/f.png");
        } catch (Exception e) {
        }

        splashFrame = 0;

    }

    /**
     * attempts to activate vibration, if the target device supports it.
     * @param milliseconds duration of time for which to vibrate
     * @return boolean success, false if an error was thrown
     */
    public boolean vibrate(int milliseconds) {

        // try to vibrate, but catch errors without crashing
        try {
            display.vibrate(milliseconds);
            return true;

        } catch (Exception e) {
            // do nothing and ignore errors
        }

        return false;
    }

    /**
     * Consumes every latched press at once. The result tells whether any slot was set, and
     * afterwards all slots are false.
     */
    public boolean takeKeyPresses() // RETURNS TRUE IF ANY KEY WAS PRESSED
    {
        boolean anyPressed = false;

        for (int i = 0; i < 14; i++) {
            anyPressed |= keyStates[i];
            keyStates[i] = false;
        }

        return anyPressed;
    }

    /**
     * Launch or return to the application.
     */
    public void startApp() {

        // startApp runs again on every resume, so the engine and the timer schedule are created
        // only once. Scheduling the same TimerTask twice throws IllegalStateException. The period
        // is 56 ms, roughly 18 ticks a second.
        if (game == null) {
            game = new RaceCanvas(this);

            // start ticker
            timer.schedule(ticker, 0, 56);

            setState((byte) 0);

        } else { // game engine already exists...

            // On resume the existing engine keeps its state; only transitionTimer is set to 4.
            game.transitionTimer = 4;

        }

        // switch to game display
        display.setCurrent(canvas);
    }

    /**
     * Shut down the application.
     */
    public void destroyApp(boolean conditional) {
        // Cancelling first stops further ticks from calling update on a destroyed app.
        timer.cancel();
        notifyDestroyed();
    }

    /**
     * Pause the application to run something else.
     */
    public void pauseApp() {

        if (game != null) {
            // Only a static flag is raised here. game is still null if the app is paused before
            // its first startApp.
            RaceCanvas.stopSoundRequested = true;
        }

    }

    /**
     * quickly exits the application
     */
    public void quit() {
        destroyApp(false);
    }


    /**
     * initialise the state machine, transitioning (initialising) the given state
     * @param newState the new state
     */
    public void setState(byte newState) {
        // Only state 1 has an entry action. Any other value is just recorded.
        switch (newState) {
            case 1:
                display.setCurrent(canvas);
                break;

        }


        state = newState;

    }

    /**
     * renders the current frame
     * @param g Graphics object with which to render
     */
    public synchronized void render(Graphics g) {
        switch (state) {

            case 1:
            case 2:

                game.paint(g);
                break;

            case 0:

                // A paint can arrive before startApp has created the engine.
                if (game == null) {
                    return;
                }

                final int SCREEN_WIDTH = game.screenWidth;
                final int SCREEN_HEIGHT = game.screenHeight;


                // Frames 0-2 show the splash on black, frames 3-36 show the logo on white, and
                // update leaves state 0 at frame 37.
                if (splashFrame <= 2) {

                    // splash image
                    g.setColor(0x000000);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Halving the spare space centres the image. A 176 px screen and a 120 px
                    // image give x = 28.
                    g.drawImage(splashImage, (SCREEN_WIDTH - splashImage.getWidth()) >> 1, (SCREEN_HEIGHT - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

                    // reset colours
                    g.setColor(0xffffff);

                } else if (splashFrame <= 36) {

                    // logo!
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(logoImage, (SCREEN_WIDTH - logoImage.getWidth()) >> 1, (SCREEN_HEIGHT - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

                }

                break;


        }

    }


    public void update() {

        switch (state) {
            case 1:
            case 2:
                game.update();
                break;

            case 0:

                // With 56 ms ticks, the 34 logo frames (3 to 36) last about 1.9 s.
                splashFrame++;

                if (splashFrame == 1) {
                    game.initSession();
                } else if (splashFrame == 3) {
                    // The splash is dropped before the logo loads, so both images are never held
                    // at the same time.
                    splashImage = null;
                    try {
                        logoImage = Image.createImage("/iomo_logo.png");
                    } catch (Exception e) {
                    }
                    
                    game.startUp();
                }

                // Both images are null after this, so render must not fall back to state 0.
                if (splashFrame > 36) {

                    // finished displaying logo

                    logoImage = null;
                    setState((byte) 1);
                }

                break;

        }

        // Repaint and key clearing happen only while this canvas is shown. updateKeys runs after
        // the engine has seen this tick's presses.
        if (display.getCurrent() == canvas) {
            canvas.repaint();
            canvas.updateKeys();
        }

    }


    /**
     * reads raw data from the packed resource file
     *
     * @param offset byte offset into the resource file
     * @param size number of bytes to read
     * @return result
     */
    public byte[] readResource(int offset, int size) {
        // The buffer is sized up front. If the resource is short or throws IOException, the unread
        // tail stays zero.
        byte[] buffer2 = new byte[size];

        try {
            // The resource is reopened on every call, so reaching offset means skipping from its
            // start.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/d"));

            if (offset != 0) {
                // skip may stop short of what was asked; an end of stream ends it
                for (long left = offset; left > 0; ) {
                    long skipped = input.skip(left);
                    // skip may return 0 without reaching the end. One read then tells the two
                    // cases apart, and it consumes a byte.
                    if (skipped <= 0 && input.read() < 0) {
                        break;
                    }
                    // A byte consumed by read counts as one skipped.
                    left -= skipped > 0 ? skipped : 1;
                }
            } // skip offset

            int i = 0, bytesRead = 0;
            // Stops when the buffer is full or read reports end of stream.
            while ((i != buffer2.length) && (bytesRead != -1)) {
                bytesRead = input.read(buffer2, i, buffer2.length - i);
                i += bytesRead;
            }

            input.close();

        } catch (IOException e) {
        }

        System.gc();

        return buffer2;
    }


}
