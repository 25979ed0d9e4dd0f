/*
 * Drives the main menu in the emulator. The tests run in name order, each starting where the last
 * one stopped: title to menu, the instructions, options saved to the "HiScore" record store, then
 * quit and restart. choose turns the carousel with '6' and confirms with the left soft key.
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
public class MenuTest {
	/**
	 * These are the key codes the tests send for the left and right soft keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void still() throws Exception {
		until("carousel still", 40, () -> get(game, "carouselImages") != null && num(game, "carouselMode") == 0);
	}

	/** Turns the carousel to the item and chooses it. */
	static void choose(int item) throws Exception {
		still();
		// Each '6' tap turns the carousel by one item. More than six turns means it is stuck,
		// since a group holds at most five items.
		for (int turns = 0; num(game, "carouselIndex") != item; turns++) {
			assertTrue("carousel stuck at " + num(game, "carouselIndex"), turns < 6);
			tap('6');
			until("carousel turned", 40, () -> num(game, "carouselMode") == 0);
		}
		// The left soft key is held until carouselMode reaches 4, the state that follows a choice.
		hold(LEFT_SOFT, "chosen", 20, () -> num(game, "carouselMode") == 4);
	}

	@Test
	public void a_titleMovesOnToTheMenuWhenItsTuneHasEnded() throws Exception {
		start();
		until("main menu", 100, () -> num(game, "gameState") == 1);
		still();
		assertEquals("a new record store opens on New game", 2, num(game, "carouselIndex"));
	}

	@Test
	public void b_instructionsPageForwardAndBackAndReturn() throws Exception {
		choose(0);
		// A page is shown once carouselOffsetX settles at 64, the middle of the 128-pixel screen.
		until("instructions", 60, () -> num(game, "gameState") == 9 && num(game, "carouselOffsetX") == 64);
		hold('8', "page 2", 40, () -> num(game, "instructionPage") == 1);
		until("page shown", 40, () -> num(game, "carouselOffsetX") == 64);
		hold('2', "page 1", 40, () -> num(game, "instructionPage") == 0);
		until("page shown", 40, () -> num(game, "carouselOffsetX") == 64);
		tap('2');
		assertEquals("no page before the first", 0, num(game, "instructionPage"));
		tap(RIGHT_SOFT);
		until("back to the menu", 40, () -> num(game, "gameState") == 1);
	}

	@Test
	public void c_optionsToggleAndAreSavedWhenLeaving() throws Exception {
		choose(3);
		until("options", 40, () -> num(game, "menuGroup") == 1);
		// In the options group, item 0 toggles vibration and item 1 toggles sound, so choosing 1
		// twice turns sound off and then on again.
		choose(0);
		until("vibration off", 40, () -> MainClass.instance.vibrationOn == 0);
		choose(1);
		until("sound off", 40, () -> MainClass.instance.soundOn == 0);
		choose(1);
		until("sound on", 40, () -> MainClass.instance.soundOn == 1);
		still();
		tap(RIGHT_SOFT);
		until("main menu", 40, () -> num(game, "menuGroup") == 0);
		// Record 1 holds two ints, sound first and vibration second.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(
				RecordStore.openRecordStore("HiScore", false).getRecord(1)));
		assertEquals("sound", 1, record.readInt());
		assertEquals("vibration", 0, record.readInt());
	}

	@Test
	public void d_quitEndsTheMidletAndTheOptionsStayAfterARestart() throws Exception {
		choose(4);
		// MainClass.instance returns to null once the MIDlet has ended.
		until("MIDlet ended", 40, () -> MainClass.instance == null);
		start();
		assertEquals("vibration still off", 0, MainClass.instance.vibrationOn);
		assertEquals(1, MainClass.instance.soundOn);
	}
}
