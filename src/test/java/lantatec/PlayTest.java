/*
 * Plays one game in a single emulator session, in name order: a new game in room 0, moving about,
 * pickups and a fight, an exit and a return, saving from the pause menu, continuing after a
 * restart, and game over. Each test starts from the player's place, the flags and the record store
 * that the previous test left.
 */
package lantatec;

import static lantatec.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final int X = 0, Y = 1, Z = 2;

	@Test
	public void a_newGameOpensRoom0WithItsHudAndTheStartNoticeAndIsSaved() throws Exception {
		start();
		until("main menu", 100, () -> num(game, "gameState") == 1);
		newGame();
		assertEquals(0, player().room);
		assertEquals("entry cell 140: x 3, z 6", 3, cell(X));
		assertEquals(6, cell(Z));
		assertNotNull(get(GameCanvas.class, "hudImage"));
		assertEquals("Mission", notice());
		assertEquals("the first game is saved at once", 1, Constants.MENU_START_ITEMS[0]);
		assertEquals((byte) 140, MainClass.instance.savedEntryCell);
		assertEquals(1, RecordStore.openRecordStore("HiScore", false).getNumRecords());
		dismiss();
	}

	@Test
	public void b_walkRunJumpStepUpFallAndWalls() throws Exception {
		// Holding '7' from z 6 pushes into the wall. The six extra ticks show that the player
		// stays in z 6.
		hold('7', "blocked by the wall", 20, () -> player().facing == 1);
		ticks(6);
		assertEquals("the wall stops the player", 6, cell(Z));
		walk('1', X, 2);
		walk('3', Z, 5);
		walk('3', Z, 4);
		assertEquals("stepped up onto the one-cell block", 0x10000, player().position[Y]);
		walk('9', X, 3);
		walk('9', X, 4);
		// Walking with '9' for eight ticks at x 4 runs into the two-cell block, which stops the
		// player.
		press('9');
		ticks(8);
		release('9');
		ticks(8);
		assertEquals("the two-cell block stops a walk", 4, cell(X));
		// A tap of '2' jumps. The jump ends with targetDir at -1 and the player on top of the
		// block at 0x20000.
		tap('2');
		until("jumped onto the two-cell block", 40, () -> player().targetDir == -1 && player().position[Y] == 0x20000);
		assertEquals(5, cell(X));
		hold('3', "falling", 20, () -> player().targetDir == 4);
		until("landed", 40, () -> player().targetDir == -1 && player().position[Y] == 0);
		// A tap followed at once by a press is the double tap that makes the player run, speed 2.
		tap('1');
		press('1');
		until("running", 20, () -> player().speed == 2);
		release('1');
	}

	@Test
	public void c_pickupsRefillsAndAFightWithThePatrol() throws Exception {
		walk('9', X, 6);
		walk('7', Z, 5);
		// At full energy the refill only shows its notice; it is used later, once the patrol has
		// hit the player.
		assertEquals("the energy refill at full energy", "Energy", notice());
		walk('3', Z, 2);
		walk('1', X, 5);
		assertEquals("Weapon", notice());
		assertEquals(10, num(game, "ammo"));
		// Bit 2 of flags marks the weapon, and test f checks that it survives a save.
		assertEquals(2, game.flags & 2);
		dismiss();
		assertEquals("Ammo", notice());
		dismiss();
		Actor patrol = game.actors[1];
		assertEquals("the patrol now shoots", 2, patrol.kind);
		hold('1', "facing the patrol", 10, () -> player().facing == 2);
		until("shot by the patrol", 200, () -> player().energy < 100);
		// Two shots bring the patrol down, taking ammo from 10 to 8.
		for (int shots = 0; shots < 2; shots++) {
			int ammo = num(game, "ammo");
			hold('5', "a shot", 300, () -> num(game, "ammo") < ammo);
		}
		until("the patrol is down", 5, () -> patrol.state == 0);
		assertEquals(8, num(game, "ammo"));
		until("the patrol vanished", 40, () -> patrol.tileKeyA == -1);
		walk('9', X, 6);
		walk('7', Z, 5);
		until("energy refilled", 20, () -> player().energy == 100);
		walk('7', Z, 6);
		until("ammo refilled", 20, () -> num(game, "ammo") == 10);
		// The low two bits of levelFlags[0] mark room 0's energy and ammo refills, and both are
		// cleared once used.
		assertEquals("both refills used up", 0, game.levelFlags[0] & 3);
	}

	@Test
	public void d_anExitLeadsToRoom1AndBack() throws Exception {
		walk('3', Z, 3);
		// The exit at z 3 leads to room 1 at x 1, and '1' leads back to x 6, z 3, which is entry
		// cell 89, the cell that the save in test e records.
		hold('9', "room 1", 40, () -> player().room == 1);
		until("in room 1 at cell 12", 20, () -> cell(X) == 1 && cell(Z) == 3);
		hold('1', "room 0", 40, () -> player().room == 0);
		until("back in room 0 at cell 89", 20, () -> cell(X) == 6 && cell(Z) == 3);
	}

	@Test
	public void e_pauseMenuContinuesSavesAndQuits() throws Exception {
		dismiss();
		tap(MenuTest.LEFT_SOFT);
		until("paused", 10, () -> GameCanvas.pauseFlag != 0);
		tap(MenuTest.LEFT_SOFT);
		until("continued", 10, () -> GameCanvas.pauseFlag == 0);
		// The left soft key opens the pause menu, '8' moves down to Save and the left soft key
		// chooses it. The later '8', '8' reaches the item that returns to the main menu.
		tap(MenuTest.LEFT_SOFT);
		tap('8');
		tap(MenuTest.LEFT_SOFT);
		assertEquals("Game saved", notice());
		assertEquals("Saves left: 9", ((String[]) get(GameCanvas.class, "messageLines"))[1]);
		assertEquals(89, MainClass.instance.savedEntryCell);
		dismiss();
		tap(MenuTest.LEFT_SOFT);
		tap('8');
		tap('8');
		tap(MenuTest.LEFT_SOFT);
		until("main menu", 40, () -> num(game, "gameState") == 1);
	}

	@Test
	public void f_continueResumesTheSavedRoomAfterARestart() throws Exception {
		MenuTest.choose(4);
		until("MIDlet ended", 40, () -> MainClass.instance == null);
		start();
		until("main menu", 100, () -> num(game, "gameState") == 1);
		MenuTest.choose(1);
		until("resumed", 80, () -> num(game, "gameState") == 4 && game.actors[0] != null && player().state == 1);
		assertEquals(0, player().room);
		// Continue rebuilds room 0 at the saved entry cell, 89, and one save has used a continue,
		// which leaves 9.
		assertEquals("at the saved entry cell 89", 6, cell(X));
		assertEquals(3, cell(Z));
		assertEquals("the weapon kept", 2, game.flags & 2);
		assertEquals(9, num(game, "continuesLeft"));
	}

	@Test
	public void g_healthAt0ShowsTheBannerAndReturnsToTheMenu() throws Exception {
		// Setting energy to 0 directly is enough for the game to show its Game over banner.
		player().energy = 0;
		assertEquals("Game over", notice());
		dismiss();
		until("main menu", 60, () -> num(game, "gameState") == 1);
	}
}
