/*
 * Plays the game through Phone with real key codes, stepping frames by hand. It covers the menu,
 * the lane data of every tile, the angle helpers, whole races ending with a place, a spin on a
 * corner, a lane change and a pause and resume. Each test fills midlet and game afresh through
 * startRace or Phone.startGame.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import sample.Phone;
import sample.SampleMIDlet;

public class RaceCanvasTest {

    SampleMIDlet midlet;
    RaceCanvas game;

    /** chooses Start race and waits out the countdown */
    void startRace() throws Exception {
        midlet = Phone.startGame();
        game = midlet.game;
        // Choice 0 is highlighted at start, so fire starts the race and sets COUNTDOWN in the same
        // update.
        Phone.tap(midlet, Canvas.KEY_NUM5);
        assertEquals(RaceCanvas.COUNTDOWN, game.screenState);
        // The countdown takes COUNT_FRAMES * 3 updates, 54 with COUNT_FRAMES at 18. After that
        // RACE begins with frameCounter reset to 0.
        while (game.screenState == RaceCanvas.COUNTDOWN) {
            midlet.update();
        }
        assertEquals(RaceCanvas.RACE, game.screenState);
        assertEquals(0, game.frameCounter);
    }

    /** holds accelerate only while it keeps the player's car under the given percent of its top speed */
    void drive(int percent) {
        Car car = game.playerCar;
        // The same test that moveCars uses for the other cars, with percent in place of their
        // speedTable[2]. Accelerate is held only while speed plus boost less trackRating stays
        // within percent hundredths of speedTable[0].
        if ((car.speed + car.speedTable[1] - game.trackRating) * 100 <= car.speedTable[0] * percent) {
            midlet.canvas.keyPressed(Canvas.KEY_NUM2);
        } else {
            midlet.canvas.keyReleased(Canvas.KEY_NUM2);
        }
        midlet.update();
    }

    @Test
    public void menuTogglesSoundAndExits() throws Exception {
        midlet = Phone.startGame();
        game = midlet.game;
        assertEquals(RaceCanvas.MENU, game.screenState);
        assertTrue(game.musicOn);

        // Down adds 1 mod 3, so choice 0 becomes 1. buildMenu highlights block 1 through the mask
        // 1 << menuChoice.
        Phone.tap(midlet, Canvas.KEY_NUM8);
        assertTrue(game.menuBlocks[1].highlight);
        assertFalse(game.menuBlocks[0].highlight);
        // With choice 1, fire flips musicOn and rebuilds the menu, so the middle item becomes the
        // sound-off word.
        Phone.tap(midlet, Canvas.KEY_NUM5);
        assertFalse(game.musicOn);
        assertEquals("Sound: off", new String(game.menuBlocks[1].chars));
        Phone.tap(midlet, -6);  // the left soft key chooses too
        assertTrue(game.musicOn);

        // up twice from Sound wraps round to Exit
        Phone.tap(midlet, Canvas.KEY_NUM2);
        Phone.tap(midlet, Canvas.KEY_NUM2);
        assertTrue(game.menuBlocks[2].highlight);
        Phone.tap(midlet, Canvas.KEY_NUM5);
        // Choice 2 calls midlet.quit, after which the emulator's current MIDlet is no longer this
        // one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void lanesStepPixelByPixelAndEachEndMeetsALaneOfTheNextTile() throws Exception {
        game = Phone.startGame().game;
        for (int ty = 0; ty < game.trackHeight; ty++) {
            for (int tx = 0; tx < game.trackWidth; tx++) {
                byte[][] lanes = shapeAt(tx, ty);
                for (int lane = 0; lane < 2 && lanes != null; lane++) {
                    byte[] p = lanes[lane];
                    // Neighbouring points of a lane must lie one step apart, in x, in y or in
                    // both.
                    for (int i = 2; i < p.length; i += 2) {
                        assertEquals(1, Math.max(Math.abs(p[i] - p[i - 2]), Math.abs(p[i + 1] - p[i - 1])));
                    }
                    // Visits the first and the last point of the lane, at index 0 and at p.length
                    // - 2.
                    for (int end = 0; end < p.length; end += p.length - 2) {
                        // the edge the end leaves by, as Car reads it
                        int nx = tx + (p[end] == 31 ? 1 : (p[end] == 0 ? -1 : 0));
                        int ny = ty + (nx != tx ? 0 : (p[end + 1] == 0 ? -1 : 1));
                        boolean met = false;
                        for (int other = 0; other < 2; other++) {
                            byte[] q = shapeAt(nx, ny)[other];
                            for (int k = 0; k < q.length; k += q.length - 2) {
                                // That end at (31, 15) and a point (0, 15) in the next tile lie at
                                // world x 32tx+31 and 32tx+32, so the check expects a result of 1.
                                met |= Car.distanceSquared(tx * 32 + p[end], ty * 32 + p[end + 1], nx * 32 + q[k], ny * 32 + q[k + 1]) == 1;
                            }
                        }
                        assertTrue(met);
                    }
                }
            }
        }
    }

    byte[][] shapeAt(int tx, int ty) {
        // Cell bytes hold the tile type plus 1, so an empty cell gives -1. Types 41 and 42 take
        // the shape of type 4, as in RaceCanvas.paint.
        int tile = game.trackData[ty * game.trackWidth + tx] - 1;
        if (tile == -1) {
            return null;
        }
        return game.SEGMENTS[game.tileShapes[tile == 41 || tile == 42 ? 4 : tile]];
    }

    @Test
    public void headingsWrapAndFollowTheEightWayCompass() {
        // Angles carry 8 fraction bits. For example -90 << 8 is -23040, the remainder by 92160
        // keeps it, and adding 92160 gives 69120, which is 270 << 8.
        assertEquals(270 << 8, RaceCanvas.wrapAngle256(-90 << 8));
        assertEquals(45 << 8, RaceCanvas.wrapAngle256((360 + 45) << 8));
        // Each row holds dx, dy and the expected degrees. The y axis points down, so (0, -1) is 0
        // degrees and (1, 0) is 90.
        int[][] steps = {{0, -1, 0}, {1, -1, 45}, {1, 0, 90}, {1, 1, 135}, {0, 1, 180}, {-1, 1, 225}, {-1, 0, 270}, {-1, -1, 315}};
        for (int i = 0; i < steps.length; i++) {
            assertEquals(steps[i][2], RaceCanvas.directionBetween(10, 10, 10 + steps[i][0], 10 + steps[i][1]));
        }
    }

    @Test
    public void threeLapsEndTheRaceWithThePlaceThenTheMenuReturns() throws Exception {
        // at its spin-out percent the player wins; far below it the other cars end first
        int[] percents = {94, 60};
        int[] places = {1, 3};
        for (int run = 0; run < 2; run++) {
            startRace();
            Image screen = Image.createImage(game.screenWidth, game.screenHeight);
            // The cap of 3000 frames ends a race that never finishes, which then fails the
            // RACE_OVER check below.
            for (int frame = 0; game.screenState == RaceCanvas.RACE && frame < 3000; frame++) {
                drive(percents[run]);
                for (int i = 0; i < RaceCanvas.CAR_COUNT; i++) {
                    assertEquals(0, game.cars[i].state);  // no car under its spin-out percent spins
                }
                // Painting now and then during the race checks that drawing mid-race does not
                // throw.
                if (frame % 50 == 0) {
                    game.paint(screen.getGraphics());
                }
            }
            assertEquals(RaceCanvas.RACE_OVER, game.screenState);
            assertEquals(3, game.laps[0]);
            // completeLap sets place to 1 plus the cars that finished their last lap before the
            // player.
            assertEquals(places[run], game.place);
            game.paint(screen.getGraphics());

            // completeLap zeroed frameCounter, and each tap adds one. After 73 taps it exceeds
            // RESULT_FRAMES, which is 72, and the menu returns; every check runs before its tap.
            for (int frame = 0; frame <= RaceCanvas.RESULT_FRAMES; frame++) {
                assertEquals(RaceCanvas.RACE_OVER, game.screenState);
                Phone.tap(midlet, Canvas.KEY_NUM5);  // ignored while the result shows
            }
            assertEquals(RaceCanvas.MENU, game.screenState);
            // showMenu leaves menuChoice alone, so Start race is still chosen.
            assertEquals(0, game.menuChoice);
        }
    }

    @Test
    public void tooFastIntoACornerSpinsThenRecovers() throws Exception {
        startRace();
        Car car = game.playerCar;
        // Accelerate stays held for up to 300 frames, until the player's car reaches state 1.
        midlet.canvas.keyPressed(Canvas.KEY_NUM2);
        int frames = 0;
        while (car.state == 0 && frames++ < 300) {
            midlet.update();
        }
        assertEquals(1, car.state);
        assertTrue(game.tileShapes[car.tileType] >= 2);  // a corner
        int puffs = 0;
        for (int i = 0; i < RaceCanvas.PUFF_COUNT; i++) {
            puffs += game.puffLife[i] > 0 ? 1 : 0;
        }
        // The spin called addPuff at least once, so a puff has life left.
        assertTrue(puffs > 0);

        while (car.state == 1 && frames++ < 300) {
            midlet.update();
        }
        assertEquals(0, car.state);
        // Each update takes one from every living puff, so PUFF_FRAMES updates run out any puff
        // started with PUFF_FRAMES.
        for (int i = 0; i < RaceCanvas.PUFF_FRAMES; i++) {
            midlet.update();
        }
        for (int i = 0; i < RaceCanvas.PUFF_COUNT; i++) {
            assertEquals(0, game.puffLife[i]);
        }
        // it drives on along the circuit
        int tileX = car.tileX, tileY = car.tileY;
        for (int i = 0; i < 60; i++) {
            midlet.update();
        }
        assertTrue(car.tileX != tileX || car.tileY != tileY);
    }

    @Test
    public void laneChangeMovesTheCarAcrossAndRightSoftKeyLeaves() throws Exception {
        startRace();
        Car car = game.playerCar;
        assertEquals(0, car.segSide);
        int x = car.xPos, segIndex = car.segIndex;
        // The tap runs one update: fire sets countdown to LANE_CHANGE_FRAMES and clears keys 4 and
        // 6, so one press changes lane only once.
        Phone.tap(midlet, Canvas.KEY_NUM4);
        for (int i = 0; i < RaceCanvas.LANE_CHANGE_FRAMES; i++) {
            midlet.update();
        }
        assertEquals(1, car.segSide);
        assertEquals(1, car.direction);
        assertEquals(segIndex, car.segIndex);
        midlet.update();
        // xPos has 8 fraction bits, so shifting by 8 gives the move in pixels.
        assertEquals(7, (car.xPos - x) >> 8);  // the lanes of the straight lie 7 pixels apart

        // it drives on from the other lane
        for (int i = 0; i < 200; i++) {
            // Drives at the car's own spin-out percent, speedTable[2], the same rule that moveCars
            // applies to the other cars.
            drive(game.playerCar.speedTable[2]);
        }
        assertTrue(car.counter > 10);

        // -7 sets key index 13, which in RACE takes the keys and shows the menu.
        Phone.tap(midlet, -7);
        assertEquals(RaceCanvas.MENU, game.screenState);
    }

    @Test
    public void resumeHoldsTheRaceStillAndPauseStopsTheSound() throws Exception {
        startRace();
        Car car = game.playerCar;
        midlet.canvas.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 20; i++) {
            midlet.update();
        }
        game.playTune(6, false);  // silent, not stopped, where there is no sound device

        // pauseApp must raise stopSoundRequested. The next update lowers it and calls stopTune
        // before anything else.
        midlet.pauseApp();
        assertTrue(RaceCanvas.stopSoundRequested);
        midlet.startApp();
        int y = car.yPos, frame = game.frameCounter;
        // The test expects the resume to hold four updates. Each returns once transitionTimer
        // counts down, before frameCounter or any car moves.
        for (int i = 0; i < 4; i++) {
            midlet.update();
            assertFalse(RaceCanvas.stopSoundRequested);
            assertEquals(y, car.yPos);
            assertEquals(frame, game.frameCounter);
        }
        // The fifth update runs the race again: frameCounter rises by one and the held accelerate
        // moves the car.
        midlet.update();
        assertTrue(car.yPos != y);
        assertEquals(frame + 1, game.frameCounter);
    }
}
