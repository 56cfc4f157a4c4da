/*
 * Checks that TextBlock wraps a long sentence into more than two lines, each no wider than 100
 * pixels in the small plain proportional font and recording that width, and that the lines joined
 * by single spaces give back the sentence.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import sample.Phone;

public class TextBlockTest {

    @Test
    public void aLongLineSplitsUnderItsWidthAndLosesNoCharacter() throws Exception {
        Phone.start();  // the fonts are the phone's
        String line = "Three laps against two cars: take the corners slowly or spin out and lose your place";
        TextBlock block = TextBlock.create(line.toCharArray(), 0, line.length(), 0, 100, 0, 4, false, false, (byte) 0);
        assertTrue(block.lineCount > 2);

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer joined = new StringBuffer();
        // The loop reads lineStarts[i + 1], so lineStarts holds lineCount + 1 entries, and each
        // line's characters begin one past its start entry.
        for (int i = 0; i < block.lineCount; i++) {
            // the characters that draw() writes for the line
            String part = new String(block.chars, block.lineStarts[i] + 1, block.lineStarts[i + 1] - block.lineStarts[i] - 1);
            assertTrue(font.stringWidth(part) <= 100);
            assertEquals(font.stringWidth(part), block.lineWidths[i]);
            joined.append(i == 0 ? "" : " ").append(part);
        }
        // Equality holds only if every break drops exactly one space.
        assertEquals(line, joined.toString());
    }
}
