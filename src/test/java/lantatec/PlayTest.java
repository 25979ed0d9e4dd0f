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

	static String notice() throws Exception {
		until("a notice", 60, () -> GameCanvas.overlayState != 0 && get(GameCanvas.class, "messageTitle") != null);
		return (String) get(GameCanvas.class, "messageTitle");
	}

	@Test
	public void a_newGameOpensRoom0WithItsHudAndTheStartNoticeAndIsSaved() throws Exception {
		start();
		until("main menu", 100, () -> num(game, "gameState") == 1);
		newGame();
		assertEquals(0, player().spawnCode);
		assertEquals("entry cell 140: x 3, z 6", 3, cell(X));
		assertEquals(6, cell(Z));
		assertNotNull(get(GameCanvas.class, "hudImage"));
		assertEquals("Mission", notice());
		assertEquals("the first game is saved at once", 1, Constants.N[0]);
		assertEquals((byte) 140, MainClass.instance.lastKey);
		assertEquals(1, RecordStore.openRecordStore("HiScore", false).getNumRecords());
		dismiss();
	}

	@Test
	public void b_walkRunJumpStepUpFallAndWalls() throws Exception {
		hold('7', "blocked by the wall", 20, () -> player().facing == 1);
		ticks(6);
		assertEquals("the wall stops the player", 6, cell(Z));
		walk('1', X, 2);
		walk('3', Z, 5);
		walk('3', Z, 4);
		assertEquals("stepped up onto the one-cell block", 0x10000, player().position[Y]);
		walk('9', X, 3);
		walk('9', X, 4);
		press('9');
		ticks(8);
		release('9');
		ticks(8);
		assertEquals("the two-cell block stops a walk", 4, cell(X));
		tap('2');
		until("jumped onto the two-cell block", 40, () -> player().targetDir == -1 && player().position[Y] == 0x20000);
		assertEquals(5, cell(X));
		hold('3', "falling", 20, () -> player().targetDir == 4);
		until("landed", 40, () -> player().targetDir == -1 && player().position[Y] == 0);
		tap('3');
		press('3');
		until("running", 20, () -> player().dirSign == 2);
		release('3');
	}
}
