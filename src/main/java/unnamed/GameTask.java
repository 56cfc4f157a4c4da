package unnamed;

import java.util.TimerTask;

import sample.SampleMIDlet;

/** Timer task for the main game loop. */
public class GameTask extends TimerTask {
    
    // Pointer to a reference stored in the MIDlet.
    public SampleMIDlet midlet;
    
    // Tick counter
    public byte fivesec;
    
    public GameTask(SampleMIDlet m) {
        midlet = m;
    }
    
    public void run() {
        try {
            
            fivesec++;
            if (!(fivesec <= 30)) {
            }
            
            // update the MIDlet
            // updating the screen in canvas will be handled by the midlet
            midlet.update();
            Thread.currentThread().sleep(20);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
