/*
 * Checks Actor's walking, climbing, jumping, falling and collisions against a small IsoMap room
 * that the fixture builds: an 8 by 8 floor ringed by walls, with blocks, a door and a door sensor
 * added as map entries. Each move works like a game tick, setting targetDir and then calling
 * advance and update. Positions are 16.16 fixed point, so shifting right by 16 gives the cell.
 */
package lantatec;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The movement and collision rules of Actor on a real IsoMap room. */
public class ActorTest {
	/**
	 * CELL is one cell in 16.16 fixed point (65536), and HALF is half a cell, so x * CELL + HALF
	 * is the centre of cell x.
	 */
	static final int CELL = 0x10000, HALF = 0x8000;
	Actor player;

	/**
	 * Adds an entry at the cell's centre and gives all four corners the same shade; the heights
	 * test shows that shade 8 gives a top at CELL and shade 16 a top at 2 * CELL.
	 */
	static byte piece(int x, int z, int type, int shade) {
		byte entry = GameCanvas.engine.addEntry(x * CELL + HALF, 0, z * CELL + HALF, -2, false, null, (byte) type, (byte) 0, (byte) 0, false);
		GameCanvas.engine.updateShading(entry, (byte) shade, (byte) shade, (byte) shade, (byte) shade);
		return entry;
	}

	@Before
	public void room() {
		IsoMap map = new IsoMap();
		map.init((byte) 8, (byte) 8, (byte) 8, (byte) 6, (byte) 6, (byte) 6, 50, 73);
		// There are 256 entries because 64 cells each have 4 corners.
		byte[] ground = new byte[256];
		for (int z = 0; z < 8; z++) {
			for (int x = 0; x < 8; x++) {
				for (int corner = 0; corner < 4; corner++) {
					// Cells with x or z equal to 0 or 7 get level 127 at every corner, which
					// getHeightAt reports as 0xfe000, a wall; inner cells stay at 0.
					ground[(z * 8 + x) * 4 + corner] = (byte) (x == 0 || x == 7 || z == 0 || z == 7 ? 127 : 0);
				}
			}
		}
		map.setGroundLevels(ground);
		GameCanvas.engine = map;
		piece(3, 3, 0, 8); // a one-cell block
		piece(5, 3, 0, 16); // a two-cell block
		piece(2, 5, 3, 0); // a door
		piece(4, 5, 126, 0); // a door sensor
		player = new Actor(null);
		player.moveType = 4;
		player.chaseMode = 0;
		// The player's own entry sits at cell x 2, z 3, next to the one-cell block at x 3, and
		// position must name the same point.
		player.tileKeyA = map.addEntry(2 * CELL + HALF, 0, 3 * CELL + HALF, -2, false, null, (byte) 0x33, (byte) 0, (byte) 0, false);
		player.tileKeyB = -1;
		player.position = new int[] {2 * CELL + HALF, 0, 3 * CELL + HALF};
	}

	/** Moves like a game tick: the animation sets the step, then the actor moves. */
	int step(int direction) {
		player.targetDir = (byte) direction;
		player.advance();
		return player.update();
	}

	int walk(int direction, int steps) {
		int code = -1;
		for (int i = 0; i < steps; i++) {
			code = step(direction);
		}
		return code;
	}

	@Test
	public void heightsOfFloorBlocksAndWalls() {
		assertEquals(0, GameCanvas.engine.getHeightAt(2 * CELL + HALF, 0, 2 * CELL + HALF, null));
		assertEquals(CELL, GameCanvas.engine.getHeightAt(3 * CELL + HALF, 0, 3 * CELL + HALF, null));
		assertEquals(2 * CELL, GameCanvas.engine.getHeightAt(5 * CELL + HALF, 0, 3 * CELL + HALF, null));
		assertEquals("a wall", 0xfe000, GameCanvas.engine.getHeightAt(HALF, 0, 3 * CELL + HALF, null));
	}

	@Test
	public void stepsUpOneCellButNotTwoAndWallsBlock() {
		// Direction 0 raises x: six steps carry the player onto the block at x 3, and six more
		// step down to x 4.
		walk(0, 6);
		assertEquals(3, player.position[0] >> 16);
		assertEquals("stepped up", CELL, player.position[1]);
		walk(0, 6);
		assertEquals("down one cell without a fall", 0, player.position[1]);
		assertEquals(4, player.position[0] >> 16);
		// update returns 50 when a move is blocked; a door gives the same code.
		assertEquals("the two-cell block stops a walk", 50, walk(0, 6));
		assertEquals(4, player.position[0] >> 16);
		// Direction 3 lowers z until the edge wall at z 0 holds the player in z 1.
		walk(3, 20);
		assertEquals("the wall stops a walk", 1, player.position[2] >> 16);
	}

	@Test
	public void jumpsOntoTheTwoCellBlockAndFallsOffIt() {
		walk(0, 12);
		player.targetDir = 5;
		// 78643 is about 1.2 cells in 16.16. The loop runs until targetDir returns to -1, with a
		// cap of 20 ticks.
		player.verticalSpeed = 78643;
		for (int i = 0; i < 20 && player.targetDir != -1; i++) {
			player.advance();
			player.update();
		}
		assertEquals(5, player.position[0] >> 16);
		assertEquals("on top of the block", 2 * CELL, player.position[1]);
		walk(3, 4);
		// targetDir 4 marks a fall.
		assertEquals("a drop of two cells starts a fall", 4, player.targetDir);
		for (int i = 0; i < 20 && player.targetDir != -1; i++) {
			player.advance();
			player.update();
		}
		assertEquals("landed", 0, player.position[1]);
	}

	@Test
	public void doorsBlockAndCostEnergyAndSensorsAnswerOnlyThePlayer() {
		player.energy = 10;
		walk(1, 12);
		assertEquals(4, player.position[2] >> 16);
		assertEquals("a door blocks", 50, step(1));
		assertTrue("bumping a door costs energy", player.energy < 10);
		walk(0, 6);
		walk(0, 6);
		assertEquals(4, player.position[0] >> 16);
		// checkCollision gives the type of the entry it meets, here 126 for the sensor, and -1
		// when there is none.
		assertEquals("the sensor in the next cell", 126, player.checkCollision((byte) 1, (byte) 1));
		player.moveType = 1;
		assertEquals("other characters pass it", -1, player.checkCollision((byte) 1, (byte) 1));
	}

	@Test
	public void aCharacterOnAnExitFindsItOnce() {
		byte exit = piece(2, 3, 127, 0);
		assertArrayEquals(new byte[] {exit}, GameCanvas.engine.getConnected(player.tileKeyA));
	}

	@Test
	public void aFullEntryPoolStillShadesAPieceThatRisesAndSinks() {
		IsoMap map = new IsoMap();
		// The seventh argument is 1 here, where the fixture uses 50; the test's name ties this to
		// a full entry pool. Corner shades 12, 0, 0 and -8 make one corner rise and another sink.
		map.init((byte) 8, (byte) 8, (byte) 8, (byte) 6, (byte) 6, (byte) 6, 1, 73);
		byte entry = map.addEntry(2 * CELL + HALF, CELL, 2 * CELL + HALF, -2, false, null, (byte) 0, (byte) 0, (byte) 0, false);
		map.updateShading(entry, (byte) 12, (byte) 0, (byte) 0, (byte) -8);
		assertEquals("the risen corner", 2 * CELL, map.getHeightAt(2 * CELL, CELL, 2 * CELL, null));
	}
}
