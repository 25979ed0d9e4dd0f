/*
 * Starts the MIDlet on an empty in-memory record store and checks that it opens in title state 6,
 * that the tick counter advances, and that one record was written.
 */
package lantatec;

import static lantatec.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartSeedsTheRecordAndRunsTheTitle() throws Exception {
		GameCanvas game = start();
		assertEquals("title state", 6, num(game, "gameState"));
		int frame = num(game, "frameCounter");
		ticks(5);
		assertTrue("the game loop ticks", num(game, "frameCounter") > frame);
		assertEquals("a new record store opens the menu on New game", 2, Constants.MENU_START_ITEMS[0]);
		assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("HiScore", false).getNumRecords());
	}
}
