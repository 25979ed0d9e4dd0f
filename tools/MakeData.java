/*
 * Writes the packed data files of src/main/resources/lantatec/Resources/ (all but Textos.txt):
 * silent tunes, the palettes, placeholder art (every frame one plain colour block of its own
 * size), the engine tables and the 69 rooms. Sizes come from lantatec.Constants, so compile
 * first: mvn -q compile && java -cp target/classes tools/MakeData.java
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import lantatec.Constants;

public class MakeData implements Constants {
	static final String DIR = "src/main/resources/lantatec/Resources/";

	// 4444 ARGB: 0 menu background, 1 HUD, 2 arrows and markers, 3 text highlighted, 4 text,
	// 5 title, 6 title tile, 7 floor, 8 blocks, 9 items, 10 doors, bar and turret,
	// 11-15 characters of types 0-4
	static final int[] COLOURS = {0xf236, 0xf444, 0xffc0, 0xffff, 0xf8ac, 0xff80, 0xf363, 0xf876,
		0xf59b, 0xfff0, 0xfa33, 0xf0c0, 0xf06f, 0xfc0c, 0xf888, 0xff60};

	// Image types: width, height, palette, anchor height, first frame in bloques_suelos.bin
	static final int[] W = new int[73], HT = new int[73], PAL = new int[73], ANCHOR = new int[73], FIRST = new int[73];
	static final int FLOOR = 0, BLOCK1 = 1, BLOCK2 = 2, ITEM = 3, FLAG = 4, REFILL = 5, MARKER = 6, DOOR = 41, TURRET = 64;

	static void image(int type, int w, int h, int pal, int anchor, int first) {
		W[type] = w; HT[type] = h; PAL[type] = pal; ANCHOR[type] = anchor; FIRST[type] = first;
	}

	static {
		for (int t = 0; t < 73; t++) {
			image(t, 2, 2, 0, 0, 11);
		}
		image(FLOOR, 24, 12, 7, 6, 0);
		image(BLOCK1, 24, 18, 8, 12, 1);
		image(BLOCK2, 24, 24, 8, 18, 2);
		image(ITEM, 8, 8, 9, 10, 3);
		image(FLAG, 8, 8, 3, 10, 4);
		image(REFILL, 8, 8, 11, 10, 5);
		image(MARKER, 8, 8, 2, 10, 6);
		image(DOOR, 16, 30, 10, 26, 7);
		image(DOOR + 1, 16, 30, 10, 26, 8);
		image(TURRET, 16, 12, 10, 10, 9);
		image(TURRET + 1, 16, 12, 10, 10, 10);
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static void file(String name, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		try (FileOutputStream f = new FileOutputStream(DIR + name)) {
			f.write(bytes.toByteArray());
		}
	}

	// Frames back to back, each a block of colour index 1 (0x11 at 4 bits, 0x55 at 2 bits a pixel)
	static void frames(DataOutputStream out, short[] sizes, int count, int bits) throws IOException {
		for (int f = 0; f < count; f++) {
			int w = sizes.length > 2 ? sizes[2 * f] : sizes[0];
			int h = sizes.length > 2 ? sizes[2 * f + 1] : sizes[1];
			for (int i = 0; i < w * h * bits / 8; i++) {
				out.writeByte(bits == 4 ? 0x11 : 0x55);
			}
		}
	}

	// ---- the rooms ----
	static final List<byte[]> DEFS = new ArrayList<>();

	static int def(int type, int image, int a1, int a2, int a3) {
		byte[] d = {(byte) type, (byte) image, (byte) a1, (byte) a2, (byte) a3};
		for (int i = 0; i < DEFS.size(); i++) {
			if (java.util.Arrays.equals(DEFS.get(i), d)) {
				return i;
			}
		}
		DEFS.add(d);
		return DEFS.size() - 1;
	}

	static class Room {
		List<int[]> pieces = new ArrayList<>(); // def, x, z, height in half cells
		boolean[] covered = new boolean[64];
		byte[] slots = {-1, -1, -1};
		List<int[]> waypoints = new ArrayList<>(); // cell, byte 1, byte 2

		Room put(int type, int image, int a1, int a2, int a3, int x, int z, int y) {
			pieces.add(new int[] {def(type, image, a1, a2, a3), x, z, y});
			if (type == 0 || type == 3 || type == 4 || type == 5) {
				covered[z * 8 + x] = true;
			}
			return this;
		}

		Room exit(int x, int z, int room, int cell, int locked) {
			return put(127, room, cell, locked, 0, x, z, 0);
		}

		// a waypoint that sends a character on in one direction (0 +x, 1 +z, 2 -x, 3 -z) with
		// the given weight; a weight of 1 makes it stop there and face that way
		Room waypoint(int x, int z, int direction, int weight) {
			int[] w = new int[4];
			w[direction] = weight;
			waypoints.add(new int[] {z * 8 + x, w[2] << 4 | w[3], w[1] << 4 | w[0]});
			return this;
		}

		Room slots(int... cells) {
			for (int i = 0; i < cells.length; i++) {
				slots[i] = (byte) cells[i];
			}
			return this;
		}

		Room flag(int mask, int x, int z) {
			return put(2, FLAG, mask, 0, 0, x, z, 0);
		}

		// a door of two door pieces keyed by an itemTable row's room and cell, its sensor in front,
		// facing the door, and the two exits
		Room itemDoor(int keyRoom, int keyCell, int[] doorCells, int[] sensor, int facing, int[] exitCells, int room, int[] cells, int locked) {
			for (int i = 0; i < 2; i++) {
				put(3, DOOR, keyRoom, keyCell, 0, doorCells[2 * i], doorCells[2 * i + 1], 0);
			}
			if (sensor != null) {
				put(126, keyRoom, keyCell, facing, 0, sensor[0], sensor[1], 0);
			}
			for (int i = 0; i < 2; i++) {
				exit(exitCells[2 * i], exitCells[2 * i + 1], room, cells[i], locked);
			}
			return this;
		}

		byte[] record() {
			List<int[]> all = new ArrayList<>();
			// Floor tiles only where the world is: the file stays under 8192 bytes, one buffer of
			// the host's resource stream, whose skip() stops at the end of the buffer.
			for (int z = 1; z <= 6 && !pieces.isEmpty(); z++) {
				for (int x = 1; x <= 6; x++) {
					if (!covered[z * 8 + x]) {
						all.add(new int[] {def(0x80, FLOOR, 0, 0, 0), x, z, 0});
					}
				}
			}
			all.addAll(pieces);
			TreeSet<Integer> images = new TreeSet<>();
			for (int[] p : all) {
				int type = DEFS.get(p[0])[0] & 0x7f;
				if (type < 122) {
					int image = DEFS.get(p[0])[1] & 0xff;
					images.add(FIRST[image & 0x7f] * 256 + image);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(images.size());
			for (int i : images) {
				bytes.write(i & 0xff);
			}
			bytes.write(all.size());
			for (int[] p : all) {
				bytes.write(p[0] & 0xff);
				bytes.write(p[2] * 8 + p[1]);
				bytes.write(p[3] << 4 | p[0] >> 8);
			}
			bytes.write(slots, 0, 3);
			bytes.write(waypoints.size());
			for (int[] w : waypoints) {
				bytes.write(w[0]);
				bytes.write(w[1]);
				bytes.write(w[2]);
			}
			bytes.write(new byte[36], 0, 36); // floor style 0 everywhere: flat at height 0
			return bytes.toByteArray();
		}
	}

	static final Room[] ROOMS = new Room[69];

	static {
		for (int i = 0; i < 69; i++) {
			ROOMS[i] = new Room();
		}
		int block1 = 0x082082, block2 = 0x104104;
		// Room 0: the start at cell 140
		ROOMS[0].put(0, BLOCK1, block1 >> 16, block1 >> 8 & 0xff, block1 & 0xff, 2, 4, 0)
			.put(0, BLOCK2, block2 >> 16, block2 >> 8 & 0xff, block2 & 0xff, 5, 4, 0)
			.flag(2, 5, 2)
			.put(1, ITEM, 1, 38, 0, 1, 5, 0)
			.put(6, REFILL, 0, 0, 0, 6, 6, 0)
			.put(6, REFILL, 1, 0, 0, 6, 5, 0)
			.exit(7, 3, 1, 12, 0)
			.exit(0, 3, 5, 89, 0)
			.slots(0x21).waypoint(2, 1, 0, 2).waypoint(5, 1, 2, 2);
		// Room 1: destination 0, row 0's item door toward room 6
		ROOMS[1].exit(0, 3, 0, 89, 0)
			.itemDoor(6, 38, new int[] {3, 1, 4, 1}, new int[] {3, 2}, 3, new int[] {3, 0, 4, 0}, 6, new int[] {38, 39}, 0)
			.put(122, 0, 0, 0, 0, 5, 3, 0);
		// Room 5: the guard
		ROOMS[5].exit(7, 3, 0, 12, 0)
			.slots(0x29).waypoint(1, 3, 0, 2).waypoint(4, 3, 2, 2);
		// Room 6: destination 1, row 0's door back, row 3's keycard door toward room 18
		ROOMS[6].itemDoor(1, 38, new int[] {3, 1, 4, 1}, null, 0, new int[] {3, 0, 4, 0}, 1, new int[] {38, 39}, 0)
			.exit(0, 3, 18, 24, 1)
			.exit(0, 4, 18, 30, 1)
			.put(122, 0, 0, 0, 0, 5, 3, 0);
		// Room 18: the first part
		ROOMS[18].flag(16, 4, 5)
			.exit(0, 5, 6, 12, 1)
			.exit(0, 6, 6, 18, 1);
		// Room 19: destination 2, keycard, disguise, row 1's item door toward room 20, room 31
		ROOMS[19].flag(1, 2, 2)
			.flag(8, 2, 6)
			.itemDoor(19, 101, new int[] {6, 5, 6, 6}, new int[] {5, 5}, 0, new int[] {7, 5, 7, 6}, 20, new int[] {12, 18}, 0)
			.exit(3, 0, 31, 38, 0)
			.put(122, 0, 0, 0, 0, 6, 3, 0)
			.slots(0x20, 0x62, 0xe0).waypoint(1, 4, 0, 2).waypoint(4, 4, 2, 2).waypoint(3, 2, 1, 2);
		// Room 20: the second part and the follower
		ROOMS[20].flag(64, 5, 5)
			.exit(0, 3, 19, 101, 0)
			.exit(0, 4, 19, 107, 0)
			.slots(0x42).waypoint(4, 2, 1, 2).waypoint(4, 5, 3, 2);
		// Room 31: restricted; row 1's item, the third part, the alarm switch, the camera
		ROOMS[31].exit(3, 0, 19, 38, 0)
			.put(1, ITEM, 19, 101, 0, 1, 3, 0)
			.flag(32, 5, 2)
			.put(123, 0, 0, 0, 0, 1, 6, 0)
			.slots(0x23).waypoint(4, 4, 3, 1);
		// Room 51: destination 3, a turret sweeping from +x to -x, the way to room 59
		ROOMS[51].put(4, TURRET, 0x15, 0x41, 0, 3, 4, 1)
			.exit(7, 3, 59, 12, 0)
			.put(122, 0, 0, 0, 0, 1, 6, 0);
		// Room 59: row 10's final item first, the hand-in point with its three part markers,
		// the final door toward room 48
		ROOMS[59].put(1, ITEM, 59, 138, 0, 5, 3, 0)
			.put(124, 0, 0, 0, 0, 3, 3, 0)
			.put(5, MARKER, 16, 0, 0, 2, 1, 0)
			.put(5, MARKER, 32, 0, 0, 3, 1, 0)
			.put(5, MARKER, 64, 0, 0, 4, 1, 0)
			.itemDoor(59, 138, new int[] {1, 6, 2, 6}, new int[] {1, 5}, 1, new int[] {1, 7, 2, 7}, 48, new int[] {0, 0}, 1)
			.exit(0, 3, 51, 89, 0);
		// Room 48: the finish
		ROOMS[48].put(125, 0, 0, 0, 0, 3, 1, 0);
	}

	public static void main(String[] args) throws IOException {
		file("soundpalettes.bin", out -> {
			out.write(new byte[63 + 114 + 63 + 69 + 41 + 24 + 31 + 31]);
			out.writeInt(COLOURS.length * 16 * 2);
			for (int c : COLOURS) {
				out.writeShort(0);
				for (int i = 1; i < 16; i++) {
					out.writeShort(c);
				}
			}
		});
		file("topgam_total.bin", out -> frames(out, TITLE_SIZES, 3, 4));
		file("graph_4bit.bin", out -> frames(out, GRAPHICS_SIZES, 10, 4));
		file("typo.bin", out -> {
			out.write(new byte[GLYPH_SIZE[0] * GLYPH_SIZE[1] / 4]); // the space stays clear
			frames(out, GLYPH_SIZE, 159, 2);
		});
		short[] charSizes = new short[94];
		byte[] charPalettes = new byte[47];
		for (int type = 0, f = 0; type < 5; type++) {
			for (int k = 0; k < CHARACTER_FRAMES[type]; k++, f++) {
				byte[] size = type != 3 && k >= CHARACTER_FRAMES[type] - 2 ? CHARACTER_LAST_FRAME_SIZES : CHARACTER_SIZES;
				charSizes[2 * f] = size[2 * type];
				charSizes[2 * f + 1] = size[2 * type + 1];
				charPalettes[f] = (byte) (11 + type);
			}
		}
		file("characters.bin", out -> frames(out, charSizes, 47, 4));
		short[] blockSizes = new short[108];
		byte[] blockPalettes = new byte[54];
		for (int f = 0; f < 54; f++) {
			blockSizes[2 * f] = 2;
			blockSizes[2 * f + 1] = 2;
			for (int t = 0; t < 73; t++) {
				if (FIRST[t] == f) {
					blockSizes[2 * f] = (short) W[t];
					blockSizes[2 * f + 1] = (short) HT[t];
					blockPalettes[f] = (byte) PAL[t];
					break;
				}
			}
		}
		file("bloques_suelos.bin", out -> frames(out, blockSizes, 54, 4));
		file("tables.bin", out -> {
			for (int t = 0; t < 73; t++) {
				out.writeByte(PAL[t]);
			}
			for (int t = 0; t < 73; t++) {
				out.writeShort(W[t]);
				out.writeShort(HT[t]);
			}
			// glyph advances, then the glyphs of bytes 0xC0-0xFF
			for (int g = 0; g < 160; g++) {
				out.writeByte(g == 0 ? 4 : 6);
			}
			for (int i = 0; i < 222; i++) {
				out.writeByte(i < 64 ? 96 + i : 0);
			}
			// room flags: bit 0 ammo refill, bit 1 energy refill, bit 2 stage tune on first entry
			for (int r = 0; r < 69; r++) {
				out.writeByte(r == 0 ? 3 : r == 59 ? 4 : 0);
			}
			out.write(blockPalettes);
			for (short s : blockSizes) {
				out.writeShort(s);
			}
			for (int t = 0; t < 73; t++) {
				out.writeByte(ANCHOR[t]);
			}
			for (int t = 0; t < 73; t++) {
				out.writeByte(FIRST[t]);
			}
			for (int r = 0; r < 69; r++) {
				out.writeByte(0);
				out.writeByte(-16);
			}
			out.write(charPalettes);
			for (short s : charSizes) {
				out.writeShort(s);
			}
		});
		List<byte[]> records = new ArrayList<>();
		for (Room room : ROOMS) {
			records.add(room.record());
		}
		file("filmationPieHab_map.bin", out -> {
			out.writeByte(69);
			int offset = 0;
			for (byte[] r : records) {
				out.writeShort(offset);
				offset += r.length;
			}
			for (byte[] r : records) {
				out.write(r);
			}
			if (out.size() >= 8192) {
				throw new IOException("the map file outgrew one stream buffer");
			}
		});
		file("filmationPie.bin", out -> {
			out.writeShort(DEFS.size());
			for (byte[] d : DEFS) {
				out.write(d);
			}
			// floor styles, four corner heights: 0 flat, 1 wall
			out.writeByte(2);
			out.write(new byte[] {0, 0, (byte) 0xff, (byte) 0xff});
		});
	}
}
