package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sample.SampleMIDlet;

/** Main display canvas for the game. */
public class GameScreen extends GameCanvas implements GameData {
    
    // Pointer to a reference stored in the MIDlet.
    public final SampleMIDlet midlet;
    
    /** Per-key debounce flags.  True while key 'x' is not held down. */
    public boolean[] keyUp;
    
    
    public GameScreen(SampleMIDlet m) {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        
        midlet = m;
        
        // each individual key typed must be debounced, so an array of booleans stores debounce information for each of the 14 keys tracked by the game engine.
        keyUp = new boolean[14];
        
        // Every key starts released, so the first updateKeys clears any stale press.
        for (int i = 0; i < 14; i++) {
            keyUp[i] = true;
        }
    }
    
    /** Pass the current frame to MIDlet for rendering. */
    public void paint(Graphics g) {
        // A throwing frame is dropped instead of escaping from paint.
        try {
            midlet.render(g);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * A press stays latched until its key is up. A press and release between two ticks is still
     * seen by the next update, then cleared here.
     */
    public void updateKeys() {
        for (int i = 0; i < 14; i++) {
            if (keyUp[i]) {
                midlet.keyStates[i] = false;
            }
        }
    }

    public void handleKey(int keyPressed, boolean press) {
        
        int key = -1;
        
        // Presses and releases are both ignored here, so keyUp keeps whatever it held before.
        if (midlet.game.screenState == RaceCanvas.RACE_OVER) {
            return;
        }
        
        // ignore keypresses while loading
        if (midlet.game.loadingScreen) {
            return;
        }
        
        // TRANSLATE KEYPRESSES
        
        if (keyPressed >= KEY_NUM0 && keyPressed <= KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digits land in slots 0-9.
            key = keyPressed - KEY_NUM0;
        } else if (keyPressed == KEY_POUND) {
            key = 11;
        } else if (keyPressed == KEY_STAR) {
            key = 10;
        }

        // check softkey codes
        if (keyPressed == -6) {
            key = 12;
        } else if (keyPressed == -7) {
            key = 13;
        }
        
        if (keyPressed == -22 || keyPressed == 22) {
            key = 12;
        } else if (keyPressed == -21 || keyPressed == 21) {
            key = 13;
        }
        
        // if key code failed,
        if (key == -1) {
            // try to use game action
            try {
                // getGameAction throws IllegalArgumentException for a code that is not a valid
                // key.
                int action = getGameAction(keyPressed);

                // Determine in-game action for the keyPressed

                if (action == LEFT) {
                    key = 4;
                } else if (action == RIGHT) {
                    key = 6;
                } else if (action == UP) {
                    key = 2;
                } else if (action == DOWN) {
                    key = 8;
                } else if (action == FIRE) {
                    key = 5;
                }
                
            }
            catch (Exception e) {
                // getGameAction threw an error, ignore the key.
                return;
            }
        }
        
        if (key != -1) { // something was passed
            
            if (press) {
                midlet.keyStates[key] = true;
            }
            // keyUp follows the physical key. keyStates is set only on a press and cleared later
            // by updateKeys.
            keyUp[key] = !press;
            
        }
    }
    
    public void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }
    
    public void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }
    
    public void hideNotify() {
        RaceCanvas.stopSoundRequested = true;
    }
    
    public void showNotify() {
        // On return to screen state 16 or COUNTDOWN, the frame counter restarts from 0.
        if (midlet.game.screenState == 16 || midlet.game.screenState == RaceCanvas.COUNTDOWN) {
            midlet.game.frameCounter = 0;
        }
    }
}
