import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Sprite's reader on the blocks of a sprite record. */
public class SpriteTest {

    @Test
    public void framesWithByteOffsetsLoadAndTheBlocksAfterThemToo() {
        byte[] data = {
            0, 0, 2, 0, 0, 0,        // header, flags: byte frame offsets
            1, 0, 3, 4, 8, 12,       // one frame: offsets 3, 4, size 8x12
            0, 0, 0, 0, 0, 0,        // no cells, sprites or animation entries
            1, 0, 1, 0, 0, 0,        // one animation of one entry
        };
        Sprite sprite = new Sprite();
        // Header flag 2 makes the frame offsets single bytes. The animation block is still found
        // after them, which the animStart check shows.
        sprite.load(data, 0);
        assertEquals(3, sprite.frameOffsetX[0]);
        assertEquals(12, sprite.frameHeight[0]);
        assertNotNull(sprite.animStart);
    }
}
