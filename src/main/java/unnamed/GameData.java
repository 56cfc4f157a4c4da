/*
 * Holds fixed lookup tables as interface constants, so each implementing class reads them by bare
 * name; interface fields are implicitly public, static and final. The arrays themselves stay
 * writable, so a write through any implementer changes the one shared table for all of them.
 */
package unnamed;

public interface GameData {
    
    static final byte[] rowA = {18, 14, 16, 18, 14, 22};

    
    static final byte[] rowB = {21, 22, 21, 21, 21, 23};

    
    static final byte[] rowC = {24, 25, 25, 20, 21, 23};

    
    /**
     * Holds references to rowA, rowB and rowC, not copies, so rowTable[1][0] and rowB[0] are the
     * same slot; pitchTable does the same with the pitch rows.
     */
    static final byte[][] rowTable = {rowA, rowB, rowC};
    static final byte[] pitchA = {8, 7, 6, 14, 6, 17};
    static final byte[] pitchB = {12, 4, 7, 19, 14, 5};
    static final byte[] pitchC = {13, 22, 13, 7, 5, 21};
    static final byte[][] pitchTable = {pitchA, pitchB, pitchC};
    
    static final byte[] codeSeq = {32, 33, 34, 35, 36, 37, 38, 39};
    static final byte[] shortSeq = {47, 42, 50};
    
    /**
     * Set by a method call, so tuneA and tuneB are filled when the interface is initialised and
     * are not compile-time constants.
     */
    static final byte[] tuneA = initTuneA();
    static final byte[] patternSeq = {4, 4, 1, 1, 27, 30, 27, 30};
    
    static final byte[] moveDeltas = {0, -1, 0, 1, -1, 0, 1, 0, 1, -1, -1, -1, -1, 1, 1, 1};
    
    /**
     * Each entry's partner points back to it (0 and 1, 2 and 3, 4 and 6, 5 and 7), so applying
     * this order twice gives the identity.
     */
    static final byte[] swapOrder = {1, 0, 3, 2, 6, 7, 4, 5};
    
    static final byte[] tuneB = initTuneB();
    static final byte[] validKeysFull = {0, 2, 3, 5, 6, 8, 9, 32, 33, 34, 35, 36, 37, 38, 39, 10, 11, -1};
    /**
     * Equals validKeysFull without the eight codeSeq values 32 to 39; all three key lists end in
     * -1.
     */
    static final byte[] validKeys = {0, 2, 3, 5, 6, 8, 9, 10, 11, -1};
    static final byte[] shortKeys = {6, 8, -1};
    
    static final byte[] turnSigns = {1, -1, 1, 1, -1, 1, -1, -1, 0, 0};
    static final short[] levelStarts = {0, 2000, 3000, 5000, 6000, 7000, 10000, 12000, 15000};
    static final short[] levelWindows = {5000, 5000, 5000, 10000, 10000, 10000, 20000, 20000, 20000};
    static final short[] levelLimits = {8000, 4000, 2000, 16000, 8000, 4000, 30000, 16000, 8000};
    static final byte[] sizeSteps = {50, 65, 100};
    static final byte[] speedSteps = {6, 8, 9};
    static final short[] stageAlpha = {1700, 120, 94, 1550, 145, 94, 1650, 155, 92};
    static final short[] stageBeta = {1800, 165, 94, 2000, 170, 92, 2100, 150, 93};
    static final short[] stageGamma = {2210, 200, 91, 2422, 165, 92, 2100, 195, 92}; 
    static final short[] levelSteps = {1400, 1450, 1500, 1700, 1750, 1800, 2100, 2150, 2200};
    static final short[][] stageTable = {stageAlpha, stageBeta, stageGamma};
    static final short[][] textLens = {{193, 247}, {343, 117, 112, 501}, {119, 308}};
    /**
     * Rows 3 to 5 are null, as are hitBoxes row 2 and gapData row 1, so any reader of these tables
     * must check a row before indexing into it.
     */
    static final short[][] spriteData = {{19, 115, 239, 341, 521, 240, 403, 203}, {374, 384, 378, 330, 451, 303, 23, 201}, {210, 142, 213, 306, 365, 622, 113, 402}, null, null, null, {432, 529, 464, 435, 360, 389, 504, 90, 175, 80}, {745, 491, 560, 337, 372, 57, 19, 215}, {54, 682, 211, 369, 305, 244, 437, 341, 49, 369}};
    static final short[][] hitBoxes = {{379, 589, 27, 528}, {27, 554, 602, 300}, null};
    
    static final short[][] gapData = {{451, 284}, null, {257, 348, 358, 348}};
    
    static final short[][] layoutData = {{1, 288, 640, 1, 256, 640, 1, 224, 640, 5, 384, 640}, {0, 32, 448, 1, 96, 384, 1, 128, 384, 1, 320, 80, 1, 448, 80, 2, 192, 384}, {2, 320, 96, 2, 576, 160, 4, 576, 256, 4, 576, 288, 4, 576, 416, 4, 576, 384}};
    static final short[][] angleData = {{58, 106, 74, 143, 156, 103}, {143, 75, 85, 118, 102, 150}, {145, 101, 100, 145, 109, 104}};


    static byte[] initTuneA() {
        return new byte[]{59, 43, 46};
    }

    static byte[] initTuneB() {
        return new byte[]{40};
    }
    
}
