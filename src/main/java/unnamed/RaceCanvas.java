package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import sample.SampleMIDlet;

/** The game engine: the menu, the race, and their drawing. */
public class RaceCanvas implements GameData {

    //
    // Layout of the packed data file /d, read through SampleMIDlet.readResource:
    //   TEXT_OFFSETS  WORD_COUNT + 1 shorts: word i runs from offset i to offset i + 1 of the characters
    //   TEXT_CHARS    a byte a character
    //   TRACK         width, height, start tile x, start tile y, trackRating, then a byte a cell
    //                 (tile type + 1, 0 empty), row by row
    //   TILE_SHAPES   the shape of each tile type 0..40
    //   LANES         a shape, lane 0 then lane 1: point count (0 when absent), x and y a point,
    //                 then turn count, point index and turn (+/-90) a turn
    //   SPRITE        SPRITE_WIDTH x SPRITE_HEIGHT palette indices, row by row, the car facing up
    //   PALETTES      a car: PALETTE_SIZE colours of r, g, b; colour 0 is transparent
    //   TUNE          tune 6: pitch in 10 Hz and length in 10 ms, a note
    //
    public static final int TEXT_OFFSETS = 0, TEXT_OFFSETS_SIZE = 18;
    /**
     * Each block starts where the one before ends, so changing a size moves every later offset: 0
     * + 18 = 18, 18 + 53 = 71, and so on up to 952 + 8 = 960 bytes in all.
     */
    public static final int TEXT_CHARS = 18, TEXT_CHARS_SIZE = 53;
    /**
     * TRACK_SIZE is 5 header bytes plus the cells, so trackWidth * trackHeight may not pass 63.
     */
    public static final int TRACK = 71, TRACK_SIZE = 68;
    public static final int TILE_SHAPES = 139, TILE_SHAPES_SIZE = 41;
    public static final int LANES = 180, LANES_SIZE = 640;
    /**
     * 96 = SPRITE_WIDTH * SPRITE_HEIGHT, PALETTES_SIZE 36 = CAR_COUNT * PALETTE_SIZE * 3, and
     * TUNE_SIZE 8 is four notes of two bytes.
     */
    public static final int SPRITE = 820, SPRITE_SIZE = 96;
    public static final int PALETTES = 916, PALETTES_SIZE = 36;
    public static final int TUNE = 952, TUNE_SIZE = 8;

    // words of the game, by their index in /d
    public static final byte WORD_COUNT = 8;
    /**
     * Every word index must stay below WORD_COUNT, which sizes both words and textOffsets.
     */
    public static final byte WORD_START = 0, WORD_SOUND_ON = 1, WORD_SOUND_OFF = 2, WORD_EXIT = 3;
    public static final byte WORD_LAP = 4, WORD_PLACE = 5, WORD_GO = 6, WORD_RACE_OVER = 7;

    /**
     * Every value in tileShapes must lie in 0..SHAPE_COUNT - 1, since it indexes tileImages.
     */
    public static final int SHAPE_COUNT = 6;
    public static final int SPRITE_WIDTH = 8, SPRITE_HEIGHT = 12, PALETTE_SIZE = 4;
    public static final int CAR_COUNT = 3;
    public static final int LAP_COUNT = 3;

    // frames: a number of the countdown, the result, a puff, the wait before a lane change
    public static final int COUNT_FRAMES = 18, RESULT_FRAMES = 72, PUFF_FRAMES = 8;
    public static final int PUFF_COUNT = 8;
    public static final byte LANE_CHANGE_FRAMES = 3;

    // the grass around the road, in the tiles and beyond them
    public static final int GRASS = 0x3c8c28;

    // screen states
    public static final int MENU = 1, RACE = 7, RACE_OVER = 12, COUNTDOWN = 15;

    // headings of the eight moves of moveDeltas, in degrees
    public static final short[] compassAngles = {0, 180, 270, 90, 45, 315, 225, 135};

    public SampleMIDlet midlet;

    public int screenWidth, screenHeight;
    public int screenState;
    public int frameCounter;
    public boolean loadingScreen;
    public int transitionTimer;  // frames the game stands still after a resume

    /**
     * Static so it can be set outside the frame loop; update acts on it at the start of the next
     * frame.
     */
    public static boolean stopSoundRequested;
    public boolean musicOn;
    public byte[][] tunes;
    public Player player;

    public Random random;

    // the circuit
    public byte[] trackData;
    public byte trackWidth, trackHeight, offsetX, offsetY;
    public int trackRating;
    public byte[] tileShapes;
    /**
     * SEGMENTS[shape][lane] holds x, y byte pairs in tile pixels, and is null for an absent lane;
     * JUNCTIONS[shape][lane] holds point index, turn pairs.
     */
    public byte[][][] SEGMENTS;
    public short[][][] JUNCTIONS;
    public short[][] checkpoints = new short[2][4];

    // what is drawn
    public char[] text;
    public short[] textOffsets;
    public String[] words;
    public TextBlock[] menuBlocks;
    public int menuChoice;
    public Image[] tileImages;   // a shape
    public Image[][] carImages;  // a car, a heading in steps of 22.5 degrees

    // the race
    public Car[] cars;
    public Car playerCar;
    public int[] laps;
    public int finishedCars;  // cars that ended their last lap before the player
    public int place;

    public int[] puffX, puffY, puffLife;

    public RaceCanvas(SampleMIDlet m) {
        midlet = m;
        screenWidth = m.canvas.getWidth();
        screenHeight = m.canvas.getHeight();
    }

    public void initSession() {
        random = new Random();
        musicOn = true;
        screenState = MENU;
        frameCounter = 0;
    }

    /** loads /d and builds what the game draws from it */
    public void startUp() {
        loadingScreen = true;

        byte[] data = midlet.readResource(TEXT_OFFSETS, TEXT_OFFSETS_SIZE);
        textOffsets = new short[WORD_COUNT + 1];
        for (int i = 0; i <= WORD_COUNT; i++) {
            // These are big-endian shorts, and WORD_COUNT + 1 = 9 of them fill the 18 bytes of
            // TEXT_OFFSETS_SIZE.
            textOffsets[i] = (short) (((data[i * 2] & 0xff) << 8) | (data[i * 2 + 1] & 0xff));
        }
        data = midlet.readResource(TEXT_CHARS, TEXT_CHARS_SIZE);
        text = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes one character, with no charset decoding.
            text[i] = (char) data[i];
        }
        words = new String[WORD_COUNT];
        for (int i = 0; i < WORD_COUNT; i++) {
            // Word i runs from textOffsets[i] up to but not including textOffsets[i + 1], so the
            // offsets must rise and stay within text.
            words[i] = new String(text, textOffsets[i], textOffsets[i + 1] - textOffsets[i]);
        }

        data = midlet.readResource(TRACK, TRACK_SIZE);
        trackWidth = data[0];
        trackHeight = data[1];
        offsetX = data[2];
        offsetY = data[3];
        trackRating = data[4];
        // The copy throws if width times height passes the 63 cell bytes after the header.
        trackData = new byte[trackWidth * trackHeight];
        System.arraycopy(data, 5, trackData, 0, trackData.length);

        tileShapes = midlet.readResource(TILE_SHAPES, TILE_SHAPES_SIZE);

        data = midlet.readResource(LANES, LANES_SIZE);
        SEGMENTS = new byte[SHAPE_COUNT][2][];
        JUNCTIONS = new short[SHAPE_COUNT][2][];
        int pos = 0;
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            for (int lane = 0; lane < 2; lane++) {
                // The byte is a point count, and each point takes an x and a y byte, hence * 2.
                int size = data[pos++] * 2;
                // A count of 0 leaves the lane null, which drawTile treats as absent.
                if (size > 0) {
                    SEGMENTS[shape][lane] = new byte[size];
                    System.arraycopy(data, pos, SEGMENTS[shape][lane], 0, size);
                }
                pos += size;
                // The turn count, with two values per turn; the signed bytes keep -90 as read.
                size = data[pos++] * 2;
                if (size > 0) {
                    JUNCTIONS[shape][lane] = new short[size];
                    for (int i = 0; i < size; i++) {
                        JUNCTIONS[shape][lane][i] = data[pos + i];
                    }
                }
                // The walk must end within LANES_SIZE, or a read runs off the array.
                pos += size;
            }
        }

        tileImages = new Image[SHAPE_COUNT];
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            tileImages[shape] = drawTile(SEGMENTS[shape]);
        }

        // a sprite a car and heading, the car's palette over the same pixels
        byte[] sprite = midlet.readResource(SPRITE, SPRITE_SIZE);
        byte[] colours = midlet.readResource(PALETTES, PALETTES_SIZE);
        carImages = new Image[CAR_COUNT][16];
        // 16 x 16 holds the 8 x 12 car at any angle, since its diagonal is about 14.4 pixels.
        byte[][] pixels = new byte[16][16];
        int[] palette = new int[PALETTE_SIZE];
        for (int car = 0; car < CAR_COUNT; car++) {
            for (int i = 0; i < PALETTE_SIZE; i++) {
                // The palette is refilled for each car; that car's images are all built before it
                // changes.
                pos = (car * PALETTE_SIZE + i) * 3;
                palette[i] = ((colours[pos] & 0xff) << 16) | ((colours[pos + 1] & 0xff) << 8) | (colours[pos + 2] & 0xff);
            }
            for (int dir = 0; dir < 16; dir++) {
                // dir * PI / 8 steps 22.5 degrees, so the 16 steps make a full turn.
                double sin = Math.sin(dir * Math.PI / 8);
                double cos = Math.cos(dir * Math.PI / 8);
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        // turn each pixel back to the car facing up
                        double u = x - 7.5, v = y - 7.5;
                        // This is an inverse rotation: each target pixel centre (7.5 from the
                        // corner) maps into the sprite about its centre (4, 6), so no target pixel
                        // is left unset.
                        double sx = u * cos + v * sin + (SPRITE_WIDTH >> 1);
                        double sy = v * cos - u * sin + (SPRITE_HEIGHT >> 1);
                        if (sx >= 0 && sx < SPRITE_WIDTH && sy >= 0 && sy < SPRITE_HEIGHT) {
                            pixels[x][y] = sprite[(int) sy * SPRITE_WIDTH + (int) sx];
                        } else {
                            // Pixels outside the sprite take colour 0, which is transparent.
                            pixels[x][y] = 0;
                        }
                    }
                }
                // A transparency of 0 gives colour 0 an alpha of 0, as PngEncoderTest checks.
                byte[] png = PngEncoder.encode(8, 0, pixels, palette);
                carImages[car][dir] = Image.createImage(png, 0, png.length);
            }
        }

        // Only tune 6 is loaded; any other index fails inside playTune's try, so it stays silent.
        tunes = new byte[7][];
        tunes[6] = midlet.readResource(TUNE, TUNE_SIZE);

        puffX = new int[PUFF_COUNT];
        puffY = new int[PUFF_COUNT];
        puffLife = new int[PUFF_COUNT];

        // This runs before loadingScreen drops, so the first menu frame already has menuBlocks.
        showMenu();
        loadingScreen = false;
    }

    /** a 32 x 32 tile: grass, the road along its lanes, and a dashed line between them */
    public Image drawTile(byte[][] lanes) {
        Image tile = Image.createImage(32, 32);
        Graphics g = tile.getGraphics();
        g.setColor(GRASS);
        g.fillRect(0, 0, 32, 32);
        g.setColor(0x707070);
        for (int lane = 0; lane < 2; lane++) {
            if (lanes[lane] != null) {
                // Each lane point stamps a 13 x 13 square centred on it (-6 to +6), so points one
                // pixel apart make a road 13 pixels wide.
                for (int i = 0; i < lanes[lane].length; i += 2) {
                    g.fillRect(lanes[lane][i] - 6, lanes[lane][i + 1] - 6, 13, 13);
                }
            }
        }
        if (lanes[1] != null) {
            g.setColor(0xffffff);
            // When lane 1 is present, lane 0 must be present too.
            int count = lanes[0].length / 2, other = lanes[1].length / 2;
            // Every fourth point of lane 0 gives one dash.
            for (int i = 0; i < count; i += 4) {
                // j is the point of lane 1 at the same fraction of its length: with 40 and 32
                // points, i = 20 pairs with point 16.
                int j = (i * other / count) * 2;
                g.fillRect((lanes[0][i * 2] + lanes[1][j]) >> 1, (lanes[0][i * 2 + 1] + lanes[1][j + 1]) >> 1, 2, 2);
            }
        }
        return tile;
    }

    public void showMenu() {
        screenState = MENU;
        frameCounter = 0;
        // a key held over from the race does not move the choice
        midlet.takeKeyPresses();
        buildMenu();
    }

    public void buildMenu() {
        // The order is fixed: choice 0 starts, 1 toggles sound, and 2 exits, as update expects.
        byte[] items = {WORD_START, musicOn ? WORD_SOUND_ON : WORD_SOUND_OFF, WORD_EXIT};
        // 1 << menuChoice is a one-bit mask of the highlighted item.
        menuBlocks = TextBlock.createBlocks(items.length, text, textOffsets, items, 1 << menuChoice, (short) 16);
        for (int i = 0; i < menuBlocks.length; i++) {
            menuBlocks[i].colorMode = 3;
        }
    }

    /** three cars on the start tile, two lanes used, then the countdown */
    public void startRace() {
        cars = new Car[CAR_COUNT];
        laps = new int[CAR_COUNT];
        finishedCars = 0;
        place = 0;
        frameCounter = 0;
        for (int i = 0; i < CAR_COUNT; i++) {
            Car car = new Car();
            car.game = this;
            // Three values per car from row 0 of stageTable: top speed, boost and spin-out
            // percent, in the order moveCars reads them.
            car.speedTable = new int[]{stageTable[0][i * 3], stageTable[0][i * 3 + 1], stageTable[0][i * 3 + 2]};
            car.tileX = car.prevTileX = offsetX;
            car.tileY = car.prevTileY = offsetY;
            // Cars 0 and 2 take lane 0, and car 1 takes lane 1.
            car.segSide = (byte) (i & 1);
            car.updateTile(trackData, SEGMENTS, trackWidth, offsetX, offsetY, false);
            // the third car starts a row ahead
            car.segIndex = car.prevSegIndex = (byte) (i == 2 ? 12 : 0);
            car.alignHeading();
            cars[i] = car;
        }
        // The player is always car 0; laps[0] and currentPlace rely on this.
        playerCar = cars[0];
        for (int i = 0; i < PUFF_COUNT; i++) {
            puffLife[i] = 0;
        }
        screenState = COUNTDOWN;
    }

    public void update() {
        // This comes before the resume hold, so a pause's stop request is met even while the game
        // stands still.
        if (stopSoundRequested) {
            stopSoundRequested = false;
            stopTune();
        }

        // hold still for a moment after a resume
        if (transitionTimer > 0) {
            transitionTimer--;
            return;
        }

        frameCounter++;
        boolean[] keys = midlet.keyStates;

        switch (screenState) {
            case MENU:
                // Keys 2 and 8 move the choice; 5 and 12 (the left soft key) choose.
                if (keys[2] || keys[8]) {
                    // Adding 2 mod 3 steps up, wrapping 0 to 2; adding 1 steps down, wrapping 2 to
                    // 0.
                    menuChoice = (menuChoice + (keys[2] ? 2 : 1)) % 3;
                    // Taking the presses keeps one press from acting again next frame.
                    midlet.takeKeyPresses();
                    buildMenu();
                } else if (keys[5] || keys[12]) {
                    midlet.takeKeyPresses();
                    if (menuChoice == 0) {
                        startRace();
                    } else if (menuChoice == 1) {
                        musicOn = !musicOn;
                        buildMenu();
                    } else {
                        midlet.quit();
                    }
                }
                break;

            case COUNTDOWN:
                // Every boost stays 0 during the countdown.
                moveCars(false);
                // 54 frames, which shows 3, 2 and 1 for COUNT_FRAMES each.
                if (frameCounter >= COUNT_FRAMES * 3) {
                    screenState = RACE;
                    frameCounter = 0;
                }
                break;

            case RACE:
                // Key 13 is the right soft key.
                if (keys[13]) {
                    midlet.takeKeyPresses();
                    showMenu();
                    break;
                }
                // one press of 4 or 6 changes lane once
                if ((keys[4] || keys[6]) && playerCar.countdown == 0) {
                    playerCar.countdown = LANE_CHANGE_FRAMES;
                    keys[4] = false;
                    keys[6] = false;
                }
                moveCars(true);
                break;

            case RACE_OVER:
                // The test is strictly greater, so the menu returns on frame RESULT_FRAMES + 1.
                if (frameCounter > RESULT_FRAMES) {
                    showMenu();
                }
                break;
        }

        // Puffs age in every state but the resume hold, so they fade behind the result too.
        for (int i = 0; i < PUFF_COUNT; i++) {
            if (puffLife[i] > 0) {
                puffLife[i]--;
            }
        }
    }

    /** one step of every car; the other cars keep under their spin-out percent */
    public void moveCars(boolean racing) {
        for (int i = 0; i < CAR_COUNT; i++) {
            Car car = cars[i];
            // Boost is cleared each frame; only a held key or the rule below sets it again.
            car.boost = 0;
            if (racing) {
                if (car == playerCar) {
                    // Keys 2 and 5 both accelerate.
                    if (midlet.keyStates[2] || midlet.keyStates[5]) {
                        car.boost = car.speedTable[1];
                    }
                } else if ((car.speed + car.speedTable[1] - trackRating) * 100 <= car.speedTable[0] * car.speedTable[2]) {
                    car.boost = car.speedTable[1];
                }
            }
            car.update(JUNCTIONS, trackData, SEGMENTS, trackWidth, offsetX, offsetY);
        }
    }

    /** counts a lap of the car; the player's last lap ends the race */
    public void completeLap(Car car) {
        for (int i = 0; i < CAR_COUNT; i++) {
            if (cars[i] == car) {
                laps[i]++;
                // Laps count in any state, but the finish only counts in RACE, so cars that end
                // after the player leave finishedCars and place alone.
                if (laps[i] == LAP_COUNT && screenState == RACE) {
                    if (car == playerCar) {
                        // None finished before the player gives place 1; both gives 3.
                        place = 1 + finishedCars;
                        screenState = RACE_OVER;
                        frameCounter = 0;
                    } else {
                        finishedCars++;
                    }
                }
            }
        }
    }

    /** the player's place now: by laps, then by tiles driven */
    public int currentPlace() {
        int result = 1;
        for (int i = 1; i < CAR_COUNT; i++) {
            // A tie in laps and counter does not count against the player.
            if (laps[i] > laps[0] || (laps[i] == laps[0] && cars[i].counter > playerCar.counter)) {
                result++;
            }
        }
        return result;
    }

    /** a smoke puff at a world pixel; the puff nearest its end makes room */
    public void addPuff(int x, int y) {
        // A free slot (life 0) is taken first; on a tie the lowest index wins.
        int slot = 0;
        for (int i = 1; i < PUFF_COUNT; i++) {
            if (puffLife[i] < puffLife[slot]) {
                slot = i;
            }
        }
        puffX[slot] = x;
        puffY[slot] = y;
        puffLife[slot] = PUFF_FRAMES;
    }

    public static int wrapAngle256(int angle) {
        // The units are 1/256 degree. Java's % keeps the sign, so -90 << 8 = -23040 becomes -23040
        // + 92160 = 69120, which is 270 << 8.
        angle %= 360 << 8;
        if (angle < 0) {
            angle += 360 << 8;
        }
        return angle;
    }

    /** heading in degrees from point 1 to point 2, on the eight-way compass */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        // Only the sign of each difference counts, so any distance maps to one of eight headings.
        int dx = x2 > x1 ? 1 : (x2 < x1 ? -1 : 0);
        int dy = y2 > y1 ? 1 : (y2 < y1 ? -1 : 0);
        for (int i = 0; i < 8; i++) {
            if (moveDeltas[i * 2] == dx && moveDeltas[i * 2 + 1] == dy) {
                return compassAngles[i];
            }
        }
        // This is also the result when no pair of moveDeltas matches.
        return 0;
    }

    /** the rough tile kinds, where a car drives at three quarters of its speed */
    public static boolean isBlockedTile(byte tile) {
        return tile >= 32 && tile <= 39;
    }

    /** plays a tune, when sound is on and the tune has notes */
    public void playTune(int tune, boolean loop) {
        if (!musicOn) {
            return;
        }
        try {
            // Stopping first keeps at most one player open.
            stopTune();
            byte[] wave = encodeWave(tunes[tune]);
            player = Manager.createPlayer(new ByteArrayInputStream(wave), "audio/x-wav");
            if (loop) {
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // no tune, or no sound device: stay silent
        }
    }

    public void stopTune() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {
        }
        // Cleared even when close throws, so the next stopTune does not retry.
        player = null;
    }

    /** a square wave of the notes, as an 8 kHz 8-bit mono WAV file */
    public static byte[] encodeWave(byte[] notes) {
        int length = 0;
        for (int i = 1; i < notes.length; i += 2) {
            // 80 samples are 10 ms at 8000 Hz; a length byte of 50 gives 4000 samples, or half a
            // second.
            length += notes[i] * 80;
        }
        byte[] wave = new byte[44 + length];
        // Eleven 32-bit words make the 44-byte header; the RIFF size is 36 + length, and the byte
        // rate equals the sample rate since each sample is one byte.
        int[] header = {0x46464952, 36 + length, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, length};
        for (int i = 0; i < header.length; i++) {
            for (int k = 0; k < 4; k++) {
                // WAV needs little-endian fields, so the low byte is written first.
                wave[i * 4 + k] = (byte) (header[i] >> (k * 8));
            }
        }
        int pos = 44;
        for (int i = 0; i < notes.length; i += 2) {
            int pitch = notes[i] & 0xff;
            // The quotient rises by one every half period: a pitch byte of 44 (440 Hz) flips about
            // every 9 samples.
            for (int n = 0; n < notes[i + 1] * 80; n++) {
                // 0xa0 and 0x60 lie equally above and below 0x80, the silent level of unsigned
                // 8-bit samples.
                wave[pos++] = (byte) ((((n * pitch * 20) / 8000) & 1) == 0 ? 0xa0 : 0x60);
            }
        }
        return wave;
    }

    public void paint(Graphics g) {
        if (screenState == MENU) {
            g.setColor(0xd8d8d8);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < menuBlocks.length; i++) {
                // Items are 22 pixels apart, with the first 30 above the centre.
                menuBlocks[i].draw(g, (screenWidth - menuBlocks[i].wrapWidth) >> 1, (screenHeight >> 1) - 30 + i * 22, 0, true, screenHeight);
            }
            return;
        }

        // the view follows the player's car
        int camX = (playerCar.xPos >> 8) - (screenWidth >> 1);
        int camY = (playerCar.yPos >> 8) - (screenHeight >> 1);

        g.setColor(GRASS);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // >> 5 divides by the 32-pixel tile and floors negatives, so cells off the circuit are
        // found and then skipped by the bounds check.
        for (int ty = camY >> 5; ty <= (camY + screenHeight) >> 5; ty++) {
            for (int tx = camX >> 5; tx <= (camX + screenWidth) >> 5; tx++) {
                if (tx < 0 || ty < 0 || tx >= trackWidth || ty >= trackHeight) {
                    continue;
                }
                // A cell holds the tile type + 1, and 0 is empty.
                int tile = trackData[ty * trackWidth + tx] - 1;
                if (tile == -1) {
                    continue;
                }
                // tileShapes covers types 0 to 40 only, so 41 and 42 draw as type 4.
                if (tile == 41 || tile == 42) {
                    tile = 4;
                }
                int x = (tx << 5) - camX, y = (ty << 5) - camY;
                g.drawImage(tileImages[tileShapes[tile]], x, y, Graphics.TOP | Graphics.LEFT);
                if (tx == offsetX && ty == offsetY) {
                    // the start line, chequered across the road
                    for (int i = 0; i < 20; i++) {
                        // 10 columns by 2 rows of 2-pixel squares, from 6 to 26 across; the colour
                        // flips with both column and row.
                        g.setColor(((i >> 1) & 1) == (i & 1) ? 0xffffff : 0x000000);
                        g.fillRect(x + 6 + (i >> 1) * 2, y + (i & 1) * 2, 2, 2);
                    }
                }
            }
        }

        g.setColor(0xc8c8c8);
        for (int i = 0; i < PUFF_COUNT; i++) {
            if (puffLife[i] > 0) {
                // The radius grows from 2 to 2 + (7 >> 1) = 5 as the puff ages.
                int r = 2 + ((PUFF_FRAMES - puffLife[i]) >> 1);
                g.fillArc(puffX[i] - camX - r, puffY[i] - camY - r, r * 2, r * 2, 0, 360);
            }
        }

        // Drawn in reverse so car 0, the player, lands on top.
        for (int i = CAR_COUNT - 1; i >= 0; i--) {
            // 5760 is 22.5 degrees in 1/256 units, and + 2880 rounds to the nearest step: 90 << 8
            // gives (23040 + 2880) / 5760 = 4, and 359 degrees gives 16, which & 15 makes 0.
            g.drawImage(carImages[i][((cars[i].heading + 2880) / 5760) & 15], (cars[i].xPos >> 8) - camX, (cars[i].yPos >> 8) - camY, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        // min keeps "3/3" after the third lap rather than "4/3".
        g.drawString(words[WORD_LAP] + " " + Math.min(laps[0] + 1, LAP_COUNT) + "/" + LAP_COUNT, 2, 2, Graphics.TOP | Graphics.LEFT);
        // After the race, the place fixed at the finish is shown.
        g.drawString(words[WORD_PLACE] + " " + (screenState == RACE_OVER ? place : currentPlace()) + "/" + CAR_COUNT, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);

        String banner = null;
        if (screenState == COUNTDOWN) {
            // Frames 0..53 give 3, 2, 1.
            banner = String.valueOf(3 - frameCounter / COUNT_FRAMES);
        } else if (screenState == RACE && frameCounter < COUNT_FRAMES) {
            banner = words[WORD_GO];
        } else if (screenState == RACE_OVER) {
            g.setColor(0x000000);
            // The box spans from centre - 90 to centre - 30, holding both the title and the banner
            // at centre - 60.
            g.fillRect(0, (screenHeight >> 1) - 90, screenWidth, 60);
            g.setColor(0xffffff);
            g.drawString(words[WORD_RACE_OVER], screenWidth >> 1, (screenHeight >> 1) - 84, Graphics.TOP | Graphics.HCENTER);
            banner = words[WORD_PLACE] + " " + place;
        }
        if (banner != null) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0xffff00);
            // above the player's car
            g.drawString(banner, screenWidth >> 1, (screenHeight >> 1) - 60, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
