package unnamed;

import java.util.TimerTask;

import sample.SampleMIDlet;

/** Timer task for the main game loop. */
public class GameTask extends TimerTask {
    
    // Pointer to a reference stored in the MIDlet.
    public SampleMIDlet midlet;
    
    // Tick counter
    public byte ticks;
    
    public GameTask(SampleMIDlet m) {
        midlet = m;
    }
    
    /**
     * This runs on the Timer thread. An exception escaping run would end that thread and every
     * later tick.
     */
    public void run() {
        try {
            
            ticks++;
            
            // update the MIDlet
            // updating the screen in canvas will be handled by the midlet
            midlet.update();
            // The sleep holds the timer thread for part of each 56 ms period.
            Thread.sleep(20);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
