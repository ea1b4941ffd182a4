/*
 * Drives the game's resource pack reader through MidletRun's reflective calls after the MIDlet has
 * reached screen 12. One test writes a small pack of two chunk files beside the game's own packs.
 * It then reads the records out of order between openResourcePack and closeResource, and checks
 * that each record comes back without its leading byte. The other test loads text tables 0 to 2 of
 * pack 15 into labelTexts, checks their lengths, and checks that getText returns the same string
 * as the array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource pack reader: the header and offset table, records split over chunk files, the
 * skipped first byte of every record, and zero-terminated text tables.
 */
public class PackReaderTest {

    /**
     * Parameter type lists that MidletRun.call uses to find the reflected method by signature.
     */
    private static final Class<?>[] STRING = {String.class};
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void start() throws Exception {
        MidletRun.start();
        // the game reads no pack while it waits at the sound question
        assertTrue(MidletRun.waitForScreen(12, 15000));
    }

    /**
     * Writes the low `bytes` bytes of v, least significant first; for example v = 16 with 4 bytes
     * gives 16, 0, 0, 0.
     */
    private static void le(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (v >> (8 * i)) & 0xff);
        }
    }

    /** Writes pack `name` with records {1,2,3}, {} and {9} as chunk 0 = record 0, chunk 1 = 1..2. */
    private static void writeTwoChunkPack(String name) throws Exception {
        // beside the game's own packs, where the MIDlet's loader looks
        File dir = new File(MidletRun.loader.getResource("2").toURI()).getParentFile();
        ByteArrayOutputStream c0 = new ByteArrayOutputStream();
        le(c0, 3, 2);
        le(c0, 2, 2);
        le(c0, 0, 2);
        le(c0, 1, 2);
        // 8 header bytes plus two 4-byte offsets put record 0's data at byte 16, so it spans
        // 16..20; of its four bytes {7, 1, 2, 3}, the leading 7 is dropped and {1, 2, 3} is read.
        int start = 8 + 4 * 2;
        le(c0, start, 4);
        le(c0, start + 4, 4);
        c0.write(new byte[] {7, 1, 2, 3});
        ByteArrayOutputStream c1 = new ByteArrayOutputStream();
        // Chunk 1 holds three 4-byte offsets, so its data starts at byte 12 of its own file.
        // Record 1 spans 12..12, which is no bytes, and reads as empty. Record 2 spans 12..14,
        // which is {7, 9}, and reads as {9}.
        le(c1, 12, 4);
        le(c1, 12, 4);
        le(c1, 14, 4);
        c1.write(new byte[] {7, 9});
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(c0.toByteArray());
        f.close();
        // The second chunk goes in the same folder as the first, under the pack name with the
        // suffix ".1".
        f = new FileOutputStream(new File(dir, name + ".1"));
        f.write(c1.toByteArray());
        f.close();
    }

    private static byte[] read(int record) throws Exception {
        return (byte[]) MidletRun.call("readRecord", INT, record);
    }

    @Test
    public void recordsAcrossChunksLoseTheirFirstByte() throws Exception {
        // Record 2 is read first, so the reader opens chunk 1 before it goes back to chunk 0 for
        // record 0.
        writeTwoChunkPack("packtest");
        MidletRun.call("openResourcePack", STRING, "/packtest");
        byte[] third = read(2);
        byte[] first = read(0);
        byte[] empty = read(1);
        MidletRun.call("closeResource", new Class<?>[0]);
        assertArrayEquals(new byte[] {9}, third);
        assertArrayEquals(new byte[] {1, 2, 3}, first);
        assertEquals(0, empty.length);
    }

    @Test
    public void textTablesHoldTheirStringCounts() throws Exception {
        // Each call fills one row of labelTexts, so all three rows must be loaded before the
        // lengths are checked.
        for (int table = 0; table <= 2; table++) {
            MidletRun.call("loadTexts", new Class<?>[] {String.class, int.class}, "/15", table);
        }
        String[][] texts = (String[][]) MidletRun.get("labelTexts");
        assertEquals(14, texts[0].length);
        assertEquals(223, texts[1].length);
        assertEquals(253, texts[2].length);
        assertEquals(texts[1][10], MidletRun.call("getText", new Class<?>[] {int.class, int.class}, 1, 10));
    }
}
