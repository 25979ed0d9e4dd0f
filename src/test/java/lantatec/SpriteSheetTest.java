/*
 * Builds sheets whose first frame lies past frame 0 of their file, and checks which entries of the
 * size and palette arrays each frame gets.
 */
package lantatec;

import static org.junit.Assert.*;

import org.junit.Test;

/** The frames of a sheet that starts past the first frame of its file. */
public class SpriteSheetTest {
	@Test
	public void aSharedEntryServesEveryFrameAndPerFrameEntriesAreRebased() {
		// The arguments ask for 2 frames starting at frame 5. A one-entry palette array serves
		// both frames, while GRAPHICS_SIZES holds a width and height per frame, so entries 10 to
		// 13 are used.
		SpriteSheet hud = new SpriteSheet(null, "/lantatec/Resources/graph_4bit.bin", (short) 2, (short) 5,
				new byte[] {1}, Constants.GRAPHICS_TRANSPARENCY, (byte) 10, Constants.GRAPHICS_SIZES);
		assertArrayEquals("per-frame sizes of frames 5 and 6", new short[] {128, 14, 72, 2}, hud.sizes);
		assertArrayEquals("one palette for both", new byte[] {1, 1}, hud.paletteIndices);
		// The palette array here has one entry per frame, so frame 1 takes entry 1, which is 4.
		SpriteSheet glyph = new SpriteSheet(null, "/lantatec/Resources/typo.bin", (short) 1, (short) 1,
				new byte[] {3, 4}, Constants.TEXT_TRANSPARENCY, (byte) 8, Constants.GLYPH_SIZE);
		assertArrayEquals("the palette of frame 1", new byte[] {4}, glyph.paletteIndices);
	}
}
