/*
 * Loads each resource id the game reads with the reader the game uses for it, and checks that the
 * resource is present and parses: sprite sheets and fonts through BSprite, the string table,
 * ObjectReader tables, level chunks, scripts, sounds and PNG images. One test builds a small
 * BSprite in memory to check run-length decoding and module caching. Most checks look at sizes,
 * counts and headers rather than at drawn output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every resource id the code loads is shipped and parses with the reader the code uses for it. */
public class ResourcesTest
{
    /** Sprite sheets and fonts loaded by id (no code loads 27). */
    static final int[] SPRITES = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 28, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
        57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75
    };

    @Test
    public void spritesAndFontsParse()
    {
        for (int i = 0; i < SPRITES.length; i++) {
            BSprite sprite = GameUtil.loadSprite(SPRITES[i], true);
            // parse() swallows its errors; moduleRemaps is the last thing it sets
            assertNotNull("sprite " + SPRITES[i], sprite.moduleRemaps);
        }
        TextRenderer text = new TextRenderer(73, 78);
        // Measuring a string of letters, digits, spaces and a non-ASCII sign sets the static
        // textWidth and textHeight, which must come out positive.
        text.font.measureText("Az 09 \u00a9|x", -1);
        assertTrue(BSprite.textWidth > 0 && BSprite.textHeight > 0);
        assertNotNull(new TextRenderer(74, 79).font.moduleRemaps);
    }

    /** A 6x1 module in the 16-colour run-length compression: byte = run << 4 | index, run + 1 pixels. */
    @Test
    public void runLengthModuleDecodesAndStaysCached()
    {
        Harness.start();
        // The buffer is the 22-byte header, a 16-entry palette of 4 bytes each, and 6 pixel bytes
        // for the one module, copied in at offset 86.
        byte[] data = new byte[22 + 16 * 4 + 6];
        byte[] head = { (byte)0xDF, 3, 0, 0, 0, 0, 1, 0, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0x88, (byte)0x88, 1, 16 };
        System.arraycopy(head, 0, data, 0, head.length);
        for (int c = 0; c < 16; c++) {
            data[22 + c * 4] = (byte)(c * 16);
            data[25 + c * 4] = (byte)0xFF;
        }
        byte[] pixels = { (byte)0xF0, 0x64, 2, 0, 0x21, 0x22 };
        System.arraycopy(pixels, 0, data, 86, pixels.length);
        BSprite sprite = new BSprite(data, 0);
        sprite.setCacheEnabled(0, true);
        javax.microedition.lcdui.Image canvas = javax.microedition.lcdui.Image.createImage(6, 1);
        sprite.paintImage(canvas.getGraphics(), 0, 0, 0, 0);
        assertNotNull("the decoded module is kept", sprite.images[0]);
        int[] rgb = new int[6];
        canvas.getRGB(rgb, 0, 6, 0, 0, 6, 1);
        // Only equalities are compared, so the palette colour values need not be known: pixels 0
        // to 2 match, pixel 3 differs, and pixels 3 to 5 match.
        assertTrue(rgb[0] == rgb[2] && rgb[2] != rgb[3] && rgb[3] == rgb[5]);
    }

    @Test
    public void stringTableHoldsEveryIdWithItsTokens()
    {
        TextRenderer.loadStrings();
        // The expected texts show each string holding its id plus one token per number: replacing
        // 204's token with 7 gives "204 7", and filling 117's two tokens in turn gives "117 5 9".
        assertEquals("301", TextRenderer.getString(301));
        assertEquals("204 7", TextRenderer.replaceTokenWithInt(TextRenderer.getString(204), 7));
        assertEquals("117 5 9",
                TextRenderer.replaceTokenWithInt(TextRenderer.replaceTokenWithInt(TextRenderer.getString(117), 5), 9));
    }

    @Test
    public void objectTablesHaveTheRowsTheirReadersIndex()
    {
        // Table 82 has 48 rows of 5 values, and the first column names a minigame 0 to 11, each of
        // which must appear at least once.
        int[][] games = (int[][]) ObjectReader.readObject(82);
        assertEquals(48, games.length);
        boolean[] played = new boolean[12];
        for (int r = 0; r < games.length; r++) {
            assertEquals(5, games[r].length);
            played[games[r][0]] = true;
        }
        for (int g = 0; g < 12; g++) {
            assertTrue("minigame " + g + " in the story", played[g]);
        }
        assertEquals(10, ((int[][]) ObjectReader.readObject(80))[20 * 5 + 3].length);
        assertEquals(1, ((int[][]) ObjectReader.readObject(81))[20].length);
        assertEquals(9, ((int[][]) ObjectReader.readObject(83))[0].length);
        assertEquals(21, ((int[]) ObjectReader.readObject(84)).length);
        assertEquals(9, ((int[][]) ObjectReader.readObject(85))[39].length);
        assertEquals(21, ((int[]) ObjectReader.readObject(86)).length);
        assertNotNull(ObjectReader.readObject(77));
    }

    @Test
    public void levelChunksLoadThroughFrameLoader()
    {
        FrameLoader loader = new FrameLoader();
        loader.seq1 = new int[] { 102, 103, 104, 105 };
        loader.loadSequence(1);
        assertEquals(3, loader.frames.length);
        assertEquals(12, loader.frames[0][0].kind);
        // For each level id from 102 to 676, the first byte is a record count, the int at offset
        // 36 must be non-zero, and the length must be 50 + 15 per record, so 3 records give 95
        // bytes.
        for (int id = 102; id <= 676; id++) {
            if (id == 182) {
                continue; // no level loads it
            }
            byte[] data = GameUtil.loadBytes(id, true);
            assertNotNull("level " + id, data);
            GameUtil.readPos = 0;
            int count = GameUtil.readByte(data) & 255;
            GameUtil.readPos = 36;
            assertTrue("length of level " + id, GameUtil.readInt(data) != 0);
            assertEquals("records of level " + id, 50 + count * 15, data.length);
        }
    }

    @Test
    public void scriptsSoundsAndImagesAreShipped()
    {
        for (int id = 89; id <= 101; id++) {
            // The first byte of each script must be 1, and each sound from 677 to 712 must begin
            // with a RIFF header.
            assertEquals("tracks of script " + id, 1, GameUtil.loadBytes(id, true)[0]);
        }
        for (int id = 677; id <= 712; id++) {
            byte[] data = GameUtil.loadBytes(id, true);
            assertEquals("sound " + id, "RIFF", new String(data, 0, 4));
        }
        assertNotNull(getClass().getResourceAsStream("/new_arrow_right.png"));
        assertNotNull(getClass().getResourceAsStream("/new_arrow_up.png"));
        assertNotNull(getClass().getResourceAsStream("/gamegrade.png"));
    }
}
