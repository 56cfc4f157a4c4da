/*
 * Builds a whole indexed-colour PNG file in one byte array sized up front: signature and IHDR, a
 * PLTE palette, an optional one-byte tRNS, one IDAT holding a zlib stream of uncompressed stored
 * deflate blocks, then a fixed closing chunk. encode rebuilds the shared CRC table first, writes
 * each chunk and its crc32 in order, and chains adler32 byte by byte over the raw rows. Any
 * exception makes encode return null.
 */
package unnamed;

public class PngEncoder {
    
    /**
     * PNG signature plus the IHDR chunk's length, type and 13 data bytes; width, height and bit
     * depth (indices 16 to 24) are left zero for encode to fill, and colour type 3 selects a
     * palette image.
     */
    public static final byte[] pngHeader = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};
    /**
     * A zero-length closing chunk with its CRC already in place, copied unchanged as the last 12
     * bytes.
     */
    public static final byte[] pngTrailer = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82};
    
    public static int[] crcTable;
    
    public static byte[] encode(int bitdepth, int transparency, byte[][] pngImage, int[] palette) {
        int crc32 = 0;
        initCrcTable();
        try {
            // pngImage is indexed [x][y]
            int width = pngImage.length;
            int height = pngImage[0].length;
            // One filter byte per row plus one byte per pixel: a 100 by 40 image gives 4000 + 40 =
            // 4040.
            int datablockSize = width * height + height;
            // a stored block holds at most 65535 bytes; each one more takes a 5 byte header
            int moreBlocks = (datablockSize - 1) / 65535;
            // The 28 covers the IHDR CRC, the PLTE length, type and CRC, and the IDAT length, type
            // and CRC; the 11 is the zlib header, the first block header and Adler-32.
            int bytes = pngHeader.length + datablockSize + (palette.length * 3) + pngTrailer.length + 28 + 11 + 5 * moreBlocks;
            if (transparency != 255) {
                bytes += 13;
            }
            
            byte[] pngOut = new byte[bytes];
            
            // common header
            System.arraycopy(pngHeader, 0, pngOut, 0, pngHeader.length);
            
            // widthLSB
            pngOut[19] = (byte) (width & 0xff);
            // Only the low 16 bits of width and height are written; the upper two bytes of each
            // field stay zero from the header.
            pngOut[18] = (byte) (width >> 8); // width MSB
            
            // heightLSB
            pngOut[23] = (byte) (height & 0xff);
            pngOut[22] = (byte) (height >> 8); // height MSB
            
            // bit depth
            pngOut[24] = (byte) bitdepth;
            
            int pos = pngHeader.length;
            
            // ihdr checksum 
            crc32 = crc32(pngOut, 12, pngHeader.length - 12, 0xffffffff);
            
            // The CRC just computed spans the chunk type and data (bytes 12 to 28) but not the
            // length field.
            pngOut[pos++] = (byte) ((0xff000000 & crc32) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & crc32) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & crc32) >> 8);
            pngOut[pos++] = (byte) ((0xff & crc32));
            
            // Write palette
            int paletteLength = palette.length * 3;
            pngOut[pos++] = (byte) ((0xff000000 & paletteLength) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & paletteLength) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & paletteLength) >> 8);
            pngOut[pos++] = (byte) ((0xff & paletteLength));
            
            // 'PLTE'
            int paletteID = 0x504c5445;
            pngOut[pos++] = (byte) ((0xff000000 & paletteID) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & paletteID) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & paletteID) >> 8);
            pngOut[pos++] = (byte) ((0xff & paletteID));
            
            //palette 
            for (int i = 0; i < palette.length; i++) {
                // Palette entries are read as 0xRRGGBB; the top byte is dropped.
                pngOut[pos++] = (byte) ((0xff0000 & palette[i]) >> 16);
                pngOut[pos++] = (byte) ((0xff00 & palette[i]) >> 8);
                pngOut[pos++] = (byte) ((0xff & palette[i]));
            }
            
            // palette crc
            crc32 = crc32(pngOut, pos - ((palette.length * 3) + 4), (palette.length * 3) + 4, 0xffffffff);
            pngOut[pos++] = (byte) ((0xff000000 & crc32) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & crc32) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & crc32) >> 8);
            pngOut[pos++] = (byte) ((0xff & crc32));
            
            // Write transparency
            if (transparency != 255) {
                // Size
                pngOut[pos++] = (byte) (0);
                // Length 1: for palette images the one value byte is the alpha of palette entry 0;
                // a transparency of 255 writes no chunk.
                pngOut[pos++] = (byte) (0);
                pngOut[pos++] = (byte) (0);
                pngOut[pos++] = (byte) (1);
                //'tRNS'
                int transID = 0x74524e53;
                pngOut[pos++] = (byte) ((0xff000000 & transID) >> 24);
                pngOut[pos++] = (byte) ((0xff0000 & transID) >> 16);
                pngOut[pos++] = (byte) ((0xff00 & transID) >> 8);
                pngOut[pos++] = (byte) ((0xff & transID));
                //'Value'
                pngOut[pos] = (byte) transparency;
                //Crc
                crc32 = crc32(pngOut, pos - 4, 5, 0xffffffff);
                pos++;
                pngOut[pos++] = (byte) ((0xff000000 & crc32) >> 24);
                pngOut[pos++] = (byte) ((0xff0000 & crc32) >> 16);
                pngOut[pos++] = (byte) ((0xff00 & crc32) >> 8);
                pngOut[pos++] = (byte) ((0xff & crc32));
                //Next is IDAT
            }
            
            //Length field           
            int length = datablockSize + 11 + 5 * moreBlocks;
            // Zlib stream length: 2 header bytes, 5 per stored block, the data and 4 for Adler-32,
            // so 4040 data bytes in one block give 4051.
            pngOut[pos++] = (byte) ((0xff000000 & length) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & length) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & length) >> 8);
            pngOut[pos++] = (byte) ((0xff & length));
            // 'IDAT'
            int idatID = 0x49444154;
            pngOut[pos++] = (byte) ((0xff000000 & idatID) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & idatID) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & idatID) >> 8);
            pngOut[pos++] = (byte) ((0xff & idatID));
            
            
            // Write Zlib header            
            pngOut[pos++] = (byte) 0x78;
            // 0x78da is a multiple of 31, as the zlib header check requires; the data is stored
            // uncompressed whatever level the header names.
            pngOut[pos++] = (byte) 0xda;
            
            //Write Zlib blocks/deflate type of data
            
            int adler32 = 1;
            int dataLeft = datablockSize;
            int blockLeft = 0;
            
            //Actual data, each row a filter byte (k = -1) and its pixels
            for (int i = 0; i < pngImage[0].length; i++) {
                for (int k = -1; k < pngImage.length; k++) {
                    if (blockLeft == 0) {
                        // For 70000 data bytes the first block takes 65535 leaving 4465, then the
                        // second takes 4465 and, with nothing left, is marked final.
                        blockLeft = Math.min(dataLeft, 65535);
                        dataLeft -= blockLeft;
                        //Type of block, the last one final
                        pngOut[pos++] = (byte) (dataLeft == 0 ? 0x01 : 0x00);
                        //length
                        int dlength = blockLeft;
                        pngOut[pos++] = (byte) (dlength & 0xff);
                        pngOut[pos++] = (byte) ((dlength & 0xff00) >> 8);
                        // Complement of above
                        dlength = ~blockLeft;
                        pngOut[pos++] = (byte) (dlength & 0xff);
                        pngOut[pos++] = (byte) ((dlength & 0xff00) >> 8);
                    }
                    // k = -1 writes filter byte 0 (no filtering); later k take pngImage[k][i], so
                    // every column must be at least height long.
                    pngOut[pos] = (byte) (k < 0 ? 0x00 : pngImage[k][i] & 0xff);
                    // Zlib adler-32
                    adler32 = adler32(pngOut, pos++, 1, adler32);
                    blockLeft--;
                }
            }
            
            pngOut[pos++] = (byte) ((0xff000000 & adler32) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & adler32) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & adler32) >> 8);
            pngOut[pos++] = (byte) ((0xff & adler32));
            // CRC
            crc32 = crc32(pngOut, pos - (4 + length), 4 + length, 0xffffffff);
            // pos - (4 + length) lands on the IDAT type field, so this CRC covers the type and the
            // whole zlib stream.
            pngOut[pos++] = (byte) ((0xff000000 & crc32) >> 24);
            pngOut[pos++] = (byte) ((0xff0000 & crc32) >> 16);
            pngOut[pos++] = (byte) ((0xff00 & crc32) >> 8);
            pngOut[pos++] = (byte) ((0xff & crc32));
            
            System.arraycopy(pngTrailer, 0, pngOut, pos, pngTrailer.length);
            
            return pngOut;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static void initCrcTable() {
        
        // Reflected CRC-32 table for polynomial 0xedb88320; entry n is n run through eight shift
        // steps, so crcTable[0] is 0.
        crcTable = new int[256];
        int c;
        for (int n = 0; n <= 255; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    // The unsigned shift keeps the top bit from spreading ones down.
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = (c >>> 1);
                }
            }
            crcTable[n] = c;
        }    
    }
    
    /**
     * Needs crcTable built first; the result comes back inverted, so it can't be fed in to
     * continue, and len 0 with start 0xffffffff returns 0.
     */
    public static int crc32(byte[] buf, int start, int len, int crc) {
        int c = crc;
        for (int n = 0; n < len; n++) {
            c = crcTable[(c ^ buf[n + start]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
    
    /**
     * Feeding the result back continues the sum, as encode does one byte per call; from 1, a
     * single byte 0 gives 0x00010001.
     */
    public static int adler32(byte[] b, int start, int len, int adler) {
        int s1 = adler & 0xffff;
        int s2 = (adler >>> 16) & 0xffff;
        
        for (int n = start; n < start + len; n++) {
            // 65521 is the largest prime below 65536; masking with 255 reads negative bytes as 128
            // to 255.
            s1 = ((255 & b[n]) + s1) % 65521;
            s2 = (s1 + s2) % 65521;
        }
        
        return (s2 << 16) + s1;
    }
    
    
}
