/*
 * Decodes PngEncoder output with javax.imageio and compares every pixel's ARGB with its palette
 * colour, where colour 0 takes the transparency argument as alpha. A second test encodes a 300 x
 * 300 image and reads back its one coloured corner pixel.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngEncoderTest {

    @Test
    public void decodesToThePixelsAndPaletteGiven() throws Exception {
        // Indexed [x][y], so the outer length is the width: 3 columns of 2 pixels.
        byte[][] pixels = {{0, 1}, {2, 1}, {1, 2}};  // [x][y]: 3 wide, 2 high
        int[] palette = {0x123456, 0xff0000, 0x00ff80};

        // Runs twice, with transparency 0 and then 255; the next step to 510 ends the loop.
        for (int transparency = 0; transparency <= 255; transparency += 255) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(8, transparency, pixels, palette)));
            assertEquals(3, image.getWidth());
            assertEquals(2, image.getHeight());
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 2; y++) {
                    // colour 0 takes the transparency as its alpha; 255 leaves it opaque
                    int alpha = pixels[x][y] == 0 ? transparency : 255;
                    // For example pixels[1][0] is 2, so the expected value is 0xff000000 |
                    // 0x00ff80, which is 0xff00ff80.
                    assertEquals((alpha << 24) | palette[pixels[x][y]], image.getRGB(x, y));
                }
            }
        }
    }

    @Test
    public void decodesAnImageTooBigForOneStoredBlock() throws Exception {
        byte[][] pixels = new byte[300][300];  // 300 rows of 301 bytes: two stored blocks
        pixels[299][299] = 1;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(8, 255, pixels, new int[]{0, 0xff0000})));
        // The neighbour in the same row is colour 0 with transparency 255, so it reads as opaque
        // black.
        assertEquals(0xff000000, image.getRGB(298, 299));
        assertEquals(0xffff0000, image.getRGB(299, 299));
    }
}
