package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sample.SampleMIDlet;

/** Main display canvas for the game. */
public class GameScreen extends GameCanvas implements GameData {
    
    // Pointer to a reference stored in the MIDlet.
    public final SampleMIDlet midlet;
    
    /** Per-key debounce flags.  True while key 'x' is not held down. */
    public boolean[] keyHeld;
    
    
    public GameScreen(SampleMIDlet m) {
        super(false);
        setFullScreenMode(true);
        
        midlet = m;
        
        // each individual key typed must be debounced, so an array of booleans stores debounce information for each of the 14 keys tracked by the game engine.
        keyHeld = new boolean[14];
        
        for (int i = 0; i < 14; i++) {
            keyHeld[i] = true;
        }
    }
    
    /** Pass the current frame to MIDlet for rendering. */
    public void paint(Graphics g) {
        try {
            midlet.render(g);
        }
        catch (Exception e) {
        }
    }
    
    public void updateKeys() {
        for (int i = 0; i < 14; i++) {
            if (keyHeld[i]) {
                midlet.keyStates[i] = false;
            }
        }
    }

    public void handleKey(int keyPressed, boolean press) {
        
        int key = -1;
        
        if (midlet.game.screenState == 12) {
            return;
        }
        
        // ignore keypresses while loading
        if (midlet.game.loadingScreen) {
            return;
        }
        
        // TRANSLATE KEYPRESSES
        
        if (keyPressed >= KEY_NUM0 && keyPressed <= KEY_NUM9) {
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
                int keyCode = getGameAction(keyPressed);

                // Determine in-game action for the keyPressed

                if (keyCode == LEFT) {
                    key = 4;
                } else if (keyCode == RIGHT) {
                    key = 6;
                } else if (keyCode == UP) {
                    key = 2;
                } else if (keyCode == DOWN) {
                    key = 8;
                } else if (keyCode == FIRE) {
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
            keyHeld[key] = !press;
            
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
        if (midlet.game.screenState == 16 || midlet.game.screenState == 15) {
            midlet.game.frameCounter = 0;
        }
    }
}
