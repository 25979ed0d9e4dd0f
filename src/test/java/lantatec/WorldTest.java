/*
 * Takes a game from room 0 to the finish, moving between rooms with enter, which clears the other
 * actors and calls enterLevel by reflection. Tests run in name order, and each starts from where
 * the previous one left the player, the flags and the item table. Column 6 of an itemTable row
 * reads 1 while the item lies there, 2 once taken and 0 once its door is open.
 */
package lantatec;

import static lantatec.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way through the world, from room 0 to the finish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	static final int X = 0, Z = 2;

	static byte[][] items() throws Exception {
		return (byte[][]) get(GameCanvas.class, "itemTable");
	}

	/** Puts the player in a room, as travelling does, with full energy. */
	static void enter(int room, int cell) throws Exception {
		dismiss();
		// Holding the game's monitor keeps these steps apart from any game code synchronized on
		// it. call locks the same monitor again, which Java allows because its locks are
		// reentrant.
		synchronized (game) {
			// Only slots 1 to 3 are cleared, so the old room's characters do not carry over; slot
			// 0 is the player.
			for (int i = 1; i < 4; i++) {
				game.actors[i] = null;
			}
			call(game, "enterLevel", room, cell);
			player().energy = 100;
		}
	}

	@Test
	public void a_theGuardSendsThePlayerToRoom1() throws Exception {
		start();
		until("main menu", 100, () -> num(game, "gameState") == 1);
		newGame();
		dismiss();
		// Room 5 at cell 89 puts the player in reach of the guard, who catches the player and
		// sends them to room 1 at cell 140.
		enter(5, 89);
		assertEquals("Caught", notice());
		dismiss();
		until("in room 1 at cell 140", 20, () -> player().room == 1 && cell(X) == 3 && cell(Z) == 6);
	}

	@Test
	public void b_anItemDoorStaysShutWithoutItsItemAndOpensWithIt() throws Exception {
		walk('1', X, 3);
		walk('3', Z, 2);
		assertEquals("Door", notice());
		assertEquals("The door is shut.", ((String[]) get(GameCanvas.class, "messageLines"))[0]);
		dismiss();
		hold('3', "pushing the door", 10, () -> player().facing == 3);
		ticks(8);
		assertEquals("the door stops the player", 2, cell(Z));
		// The value 99 matches no row, so room 0's item stays at 1. With 1 restored, the item is
		// taken and column 6 goes to 2, and room 1's door then opens, which sets it to 0.
		items()[0][0] = 99; // room 0's item now matches no row
		enter(0, 140);
		assertEquals("the room is built", 0, player().room);
		walk('1', X, 1);
		walk('3', Z, 5);
		assertEquals("an item with no row is not taken", 1, items()[0][6]);
		items()[0][0] = 1;
		enter(0, 140);
		walk('1', X, 1);
		walk('3', Z, 5);
		assertEquals("Item found", notice());
		assertEquals(2, items()[0][6]);
		enter(1, 12);
		walk('9', X, 3);
		walk('3', Z, 2);
		assertEquals("Door", notice());
		assertEquals("open", 0, items()[0][6]);
		dismiss();
		hold('3', "room 6", 40, () -> player().room == 6);
	}

	@Test
	public void c_theKeycardOpensTheKeycardDoor() throws Exception {
		walk('1', X, 1);
		walk('7', Z, 3);
		// Without the keycard, pushing the exit facing 2 leaves the player in room 6. The keycard
		// lies in room 19 at x 2, z 2.
		hold('1', "pushing the locked exit", 10, () -> player().facing == 2);
		ticks(8);
		assertEquals("the keycard door is locked", 6, player().room);
		enter(19, 38);
		walk('1', X, 2);
		walk('7', Z, 2);
		assertEquals("Keycard", notice());
		enter(6, 38);
		walk('1', X, 1);
		walk('7', Z, 3);
		hold('1', "room 18", 40, () -> player().room == 18);
		walk('9', X, 4);
		assertEquals("Part found", notice());
		// Bit 16 of flags marks the part found in room 18.
		assertEquals(16, game.flags & 16);
	}

	@Test
	public void d_theDestinationChoiceTravelsToTheChosenRoom() throws Exception {
		enter(6, 38);
		walk('9', X, 5);
		hold('7', "the destination choice", 20, () -> GameCanvas.overlayState == 3);
		assertEquals("Travel", notice());
		// In the Travel choice, '2' picks room 19 at entry cell 41.
		tap('2');
		until("in room 19", 20, () -> player().room == 19);
		assertEquals("entry cell 41", 6, cell(X));
		assertEquals(1, cell(Z));
	}

	@Test
	public void e_theRestrictedRoomRaisesTheAlarmAndTheSwitchResetsIt() throws Exception {
		walk('1', X, 3);
		hold('3', "room 31", 40, () -> player().room == 31);
		assertEquals("Restricted area", notice());
		// The restricted room sets alarm level 4. The bar then fills to 150 and drains health,
		// until the switch at z 6 sets the level back to 0.
		assertEquals(4, game.alarmLevel);
		dismiss();
		until("the alarm bar full", 80, () -> game.alarmBar == 150);
		int health = player().energy;
		until("health drains", 10, () -> player().energy < health);
		player().energy = 100;
		walk('1', X, 1);
		walk('7', Z, 3);
		assertEquals("row 1's item", 2, items()[1][6]);
		walk('7', Z, 6);
		assertEquals(0, game.alarmLevel);
		assertEquals("Alarm off", notice());
		dismiss();
		until("the bar drains", 80, () -> game.alarmBar == 0);
		walk('3', Z, 2);
		walk('9', X, 5);
		// Bit 32 of flags is the second part.
		assertEquals(32, game.flags & 32);
	}

	/** Takes the disguise in room 19 and enters room 31 with no alarm. */
	static void inDisguise() throws Exception {
		enter(19, 38);
		walk('1', X, 2);
		walk('7', Z, 6);
		assertEquals(8, game.flags & 8);
		// Flag 8 is the disguise. The alarm left by test e is cleared so that room 31 starts
		// quiet.
		game.alarmLevel = 0;
		game.alarmBar = 0;
		enter(31, 38);
	}

	@Test
	public void f_theDisguiseKeepsTheAlarmDownUntilItRunsOut() throws Exception {
		inDisguise();
		ticks(10);
		assertEquals("no alarm in disguise", 0, game.alarmLevel);
		set(game, "disguiseTicks", 1190);
		until("the disguise ran out", 40, () -> (game.flags & 8) == 0);
		assertEquals(4, game.alarmLevel);
	}

	@Test
	public void g_theCameraRaisesTheAlarm() throws Exception {
		inDisguise();
		// The camera raises the alarm to level 1, even in disguise.
		until("the camera reached the player", 300, () -> game.alarmLevel == 1);
		assertEquals("Camera", notice());
	}

	@Test
	public void h_aFollowerEntersTheNextRoomAfterThePlayer() throws Exception {
		enter(19, 38);
		walk('9', X, 5);
		walk('7', Z, 5);
		hold('9', "facing the door", 10, () -> player().facing == 0);
		assertEquals("Door", notice());
		assertEquals(0, items()[1][6]);
		dismiss();
		hold('9', "room 20", 40, () -> player().room == 20);
		Actor follower = game.actors[1];
		// The character waiting in room 20 has moveType 2; the last wait checks that it is back in
		// game.actors in room 19.
		assertEquals(2, follower.moveType);
		walk('9', X, 5);
		walk('7', Z, 5);
		// Bit 64 of flags is the third part.
		assertEquals(64, game.flags & 64);
		dismiss();
		until("the follower locked on", 200, () -> follower.lockFlag == 1);
		walk('3', Z, 3);
		walk('1', X, 1);
		hold('1', "room 19", 40, () -> player().room == 19);
		until("the follower came after", 100, () -> follower.state == 1 && follower.room == 19
				&& java.util.Arrays.asList(game.actors).contains(follower));
	}

	@Test
	public void i_aTurretsBulletCostsHealth() throws Exception {
		game.alarmLevel = 0;
		game.alarmBar = 0;
		enter(51, 40);
		walk('7', Z, 4);
		until("hit by a bullet", 200, () -> player().energy < 100);
		// One turret bullet costs 5 of the 100 energy.
		assertEquals(95, player().energy);
	}

	@Test
	public void j_thePartsHandedInRevealTheFinalItemAndTheFinishEndsTheGame() throws Exception {
		walk('3', Z, 3);
		hold('9', "room 59", 40, () -> player().room == 59);
		walk('9', X, 3);
		// 112 is 16 + 32 + 64, the three part bits found in tests c, e and h.
		assertEquals(112, num(game, "handedInParts"));
		// Handing in the parts shows the final item (1), and walking onto it takes it (2).
		assertEquals("the final item shown", 1, items()[10][6]);
		walk('9', X, 5);
		assertEquals(2, items()[10][6]);
		walk('1', X, 1);
		walk('7', Z, 5);
		assertEquals("Door", notice());
		dismiss();
		hold('7', "room 48", 40, () -> player().room == 48);
		walk('9', X, 3);
		assertEquals("Well done", notice());
		dismiss();
		until("main menu", 60, () -> num(game, "gameState") == 1);
	}
}
