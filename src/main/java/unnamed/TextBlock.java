package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text split into lines once, then drawn line by line in the small proportional font.
 */
public class TextBlock implements GameData {
    
    public char[] chars;
    public int[] lineStarts;
    public int[] lineWidths;
    public int lineCount;
    public int wrapWidth;
    public int align;
    public boolean doubleSpaced;
    public boolean highlight;
    public byte colorMode;
    
    /**
     * Block k holds the text from offsets[words[k]] to offsets[words[k] + 1], wrapped to 70 << 2 =
     * 280 px and centred. Bit k of active highlights it.
     */
    public static TextBlock[] createBlocks(int n, char[] text, short[] offsets, byte[] words, int active, short sizey) {
        System.gc();
        TextBlock[] block = new TextBlock[n];
        
        for (int k = 0; k < n; k++) {
            int len = offsets[words[k] + 1] - offsets[words[k]];
            char[] rawdata = new char[len];
            System.arraycopy(text, offsets[words[k]], rawdata, 0, rawdata.length);
            
            block[k] = create(rawdata, 0, len, 0, 70 << 2, 0, 1, (active & 1 << k) != 0, false, (byte) 0);
        }
        
        System.gc();
        return block;
    }
    
    /**
     * The caller's source array is changed: each '$' in the range becomes a space.
     */
    public static TextBlock create(char[] source, int start, int end, int endChar, int max, int pad, int align, boolean active, boolean spaced, byte color) {
        
        TextBlock block;
        int[] indices, sizes;
        
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        int len = end - start;
        int totalWidth = 0, currWidth, i, pos, spaceWidth, sidx;
        boolean linebreak;
        
        // find total pixel width of string
        for (i = 0; i < len; i++) {
            // Widths come from the same font draw uses, so wrapping matches what is shown.
            totalWidth += f.charWidth(source[start + i]);
        }
        
        // if total width > max, need to split into blocks
        if (totalWidth > max) {

            // width of a space between words sharing a line
            spaceWidth = f.charWidth(' ');
            // Room for 3 + 3 * totalWidth / max line starts. Total 600 at max 280 gives 9 starts
            // and 8 widths.
            indices = new int[ 3 + (totalWidth * 3) / max ];
            sizes = new int[indices.length - 1];

            // scan string for spaces and '$' markers
            pos = 0;
            sidx = -1;
            
            indices[0] = -1;
            
            currWidth = 0;
            
            while (pos < len) {
                linebreak = false;

                // '$' is turned into a space and advances the line index
                if (source[start + pos] == '$') {
                    source[start + pos] = ' ';
                    sidx++;
                    indices[sidx]++;
                }

                // get pixel width of current chunk, if it's not whitespace
                if (source[start + pos] != ' ') {
                    currWidth += f.charWidth(source[start + pos]);
                }

                // at the end of the string or on a space, decide whether to append a fresh line
                if (pos == len - 1 || ' ' == source[start + pos]) {
                    // check if adding word to a pre-existing line would exceed pixel width limit
                    // (also include width of a needed space as well)
                    if (sidx != -1 && sizes[sidx] + currWidth + spaceWidth <= max) {

                        // append to previous line
                        sizes[sidx] += spaceWidth;
                    } else {
                        // append to new line
                        sidx++;
                    }

                    // add word chunk to current size
                    sizes[sidx] += currWidth;

                    // update counters
                    currWidth = 0;
                    linebreak = true;
                }

                if (linebreak) {
                    // line ends here
                    indices[sidx + 1] = pos;

                    if (pos == len - 1) {
                        indices[sidx + 1]++;
                    }
                }

                pos++;
            }
            
            block = new TextBlock();
            block.wrapWidth = max;
            
            block.chars = new char[(len)];
            System.arraycopy(source, start, block.chars, 0, len);
            
            block.lineStarts = indices;
            block.lineWidths = sizes;
            block.lineCount = sidx + 1;
            
            block.align = align;

        // if bounds are within specified width, no need to split!
        } else {
            // it still gets treated like a block
            indices = new int[]{-1, len};
            sizes = new int[]{totalWidth};
            
            block = new TextBlock();
            block.wrapWidth = max;
            
            block.chars = new char[(len)];
            System.arraycopy(source, start, block.chars, 0, len);
            
            block.lineStarts = indices;
            block.lineWidths = sizes;
            block.lineCount = 1;
            
            block.align = align;

        }
        
        block.colorMode = color;
        block.doubleSpaced = spaced;
        block.highlight = active;
        
        return block;
        
    }
    
    public void draw(Graphics g, int x, int y, int color, boolean menu, int screenHeight) {
        y -= 1;
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Lines advance a fixed 16 px, or 32 when double spaced, whatever the font height.
        int fontSize = 16;
        
        g.setColor(0xffffff);
        int line = 0;
        
        int centerOffset = 0;
        
        g.setFont(f);
        
        // Modes 1 and 6 use the caller's colour. Mode 3 is green when highlighted and black
        // otherwise. Any other mode is yellow, or white in menus.
        switch (colorMode) {
            case 1:
            case 6:
                g.setColor(color);
                break;
                
            case 3:
                if (highlight) {
                    g.setColor(0x009f0c);
                } else {
                    g.setColor(0x000000);
                }
                break;
                
            default:
                if (!menu) {
                    g.setColor(0xFFFF00);
                } else {
                    g.setColor(0xffffff);
                }
                break;
        }
        
        for (line = 0; line < lineCount; line++) {
            // Lines off screen are skipped but still move y, so later lines keep their place.
            if (y > -fontSize && y < screenHeight) {

                // align 4 is left, 1 is centred, anything else is right
                centerOffset = ((wrapWidth - lineWidths[line]) * (align == 4 ? 0 : (align == 1 ? 1 : 2))) >> 1;

                // The length excludes the space that separates this line from the next.
                g.drawChars(chars, lineStarts[line] + 1, lineStarts[line + 1] - lineStarts[line] - 1, x + centerOffset, y, Graphics.TOP | Graphics.LEFT);
            }
            
            if (doubleSpaced) {
                y += fontSize * 2;
            } else {
                y += fontSize;
            }
        }
        
    }
}
