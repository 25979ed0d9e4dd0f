package lantatec;

/**
 * Frame counts, sizes, palettes and transparency of the packed files in /lantatec/Resources/,
 * and the menu tables. The palette numbers index the 16-colour palettes of soundpalettes.bin.
 */
public interface Constants {
	// typo.bin: palette (3 highlighted, 4 plain), glyph size and transparency
	byte[] TEXT_PALETTE = {3};
	short[] GLYPH_SIZE = {8, 8};
	boolean[] TEXT_TRANSPARENCY = {true};

	// characters.bin: frames per type 0-4 (4 is the player), width and height per type, and
	// again for the last two frames of each type but 3, the image anchor, transparency
	byte[] CHARACTER_FRAMES = {11, 8, 8, 9, 11};
	byte[] CHARACTER_SIZES = {12, 24, 12, 24, 12, 24, 12, 12, 12, 24};
	byte[] CHARACTER_LAST_FRAME_SIZES = {16, 24, 16, 24, 16, 24, 12, 12, 16, 24};
	byte[] CHARACTER_ANCHOR_X = {0, 0, 0, 0, 0};
	byte[] CHARACTER_ANCHOR_Y = {21, 21, 21, 30, 21};
	boolean[] CHARACTER_TRANSPARENCY = {true};

	// graph_4bit.bin frames 0-9: menu background, four arrows, HUD, health bar, target cursor,
	// hit marker, bullet
	byte[] GRAPHICS_PALETTES = {0, 2, 3, 2, 3, 1, 10, 2, 3, 9};
	short[] GRAPHICS_SIZES = {128, 108, 12, 20, 12, 20, 12, 20, 12, 20, 128, 14, 72, 2, 8, 8, 8, 8, 4, 4};
	boolean[] GRAPHICS_TRANSPARENCY = {true};

	// The item each menu group opens on. MENU_START_ITEMS[0] is 2 until the first game of a new
	// record store has been saved, and 1 (Continue) after.
	byte[] MENU_START_ITEMS = {1, 0};

	// Lines per instruction page, items per carousel group
	byte[] INSTRUCTION_LINES = {5, 5, 5, 5};
	byte[] CAROUSEL_ITEMS = {5, 2};

	// One 128-pixel line of the menu background
	boolean[] BACKGROUND_TRANSPARENCY = {false};
	byte[] BACKGROUND_PALETTE = {0};
	short[] BACKGROUND_LINE_SIZE = {128, 1};

	// topgam_total.bin: the two parts of the title and the background tile
	byte[] TITLE_PALETTES = {5, 5, 6};
	short[] TITLE_SIZES = {128, 36, 48, 12, 32, 32};
	boolean[] TITLE_TRANSPARENCY = {true};
}
