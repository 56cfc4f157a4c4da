package sample;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator; the tests drive its frames themselves. */
public class Phone {

    public static SampleMIDlet start() throws InterruptedException {
        Headless.main(new String[]{"--usesystemclassloader", "sample.SampleMIDlet"});
        SampleMIDlet midlet = (SampleMIDlet) MIDletBridge.getCurrentMIDlet();
        // With the timer cancelled, only the tests' update calls run frames.
        midlet.timer.cancel();
        Thread.sleep(100); // lets a tick already under way end
        return midlet;
    }

    /** the MIDlet past its splash and logo, at the menu */
    public static SampleMIDlet startGame() throws InterruptedException {
        SampleMIDlet midlet = start();
        // State 1 follows the splash and logo; the loop never ends if it is not reached.
        while (midlet.state != 1) {
            midlet.update();
        }
        return midlet;
    }

    /** presses and releases a key between two frames, as the phone's keypad does */
    public static void tap(SampleMIDlet midlet, int keyCode) {
        midlet.canvas.keyPressed(keyCode);
        // The key is released before the update, yet the press still counts for that frame, as the
        // menu tests rely on.
        midlet.canvas.keyReleased(keyCode);
        midlet.update();
    }
}
