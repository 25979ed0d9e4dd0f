package lantatec;

/**
 * Frame counts, sizes, palettes and transparency of the packed files in /lantatec/Resources/,
 * and the menu tables. The palette numbers index the 16-colour palettes of soundpalettes.bin.
 */
public interface Constants {
	// typo.bin: palette (3 highlighted, 4 plain), glyph size and transparency
	byte[] B = {3};
	short[] C = {8, 8};
	boolean[] D = {true};

	// characters.bin: frames per type 0-4 (4 is the player), width and height per type, E for
	// the last two frames of each type but 3, the image anchor, transparency
	byte[] F = {11, 8, 8, 9, 11};
	byte[] I = {12, 24, 12, 24, 12, 24, 12, 12, 12, 24};
	byte[] E = {16, 24, 16, 24, 16, 24, 12, 12, 16, 24};
	byte[] G = {0, 0, 0, 0, 0};
	byte[] H = {21, 21, 21, 30, 21};
	boolean[] J = {true};

	// graph_4bit.bin frames 0-9: menu background, four arrows, HUD, health bar, target cursor,
	// hit marker, bullet
	byte[] K = {0, 2, 3, 2, 3, 1, 10, 2, 3, 9};
	short[] L = {128, 108, 12, 20, 12, 20, 12, 20, 12, 20, 128, 14, 72, 2, 8, 8, 8, 8, 4, 4};
	boolean[] M = {true};

	// The item each menu group opens on. N[0] is 2 until the first game of a new record store
	// has been saved, and 1 (Continue) after.
	byte[] N = {1, 0};

	// Lines per instruction page, items per carousel group
	byte[] O = {5, 5, 5, 5};
	byte[] P = {5, 2};

	// One 128-pixel line of the menu background
	boolean[] Q = {false};
	byte[] R = {0};
	short[] S = {128, 1};

	// topgam_total.bin: the two parts of the title and the background tile
	byte[] T = {5, 5, 6};
	short[] U = {128, 36, 48, 12, 32, 32};
	boolean[] V = {true};
}
