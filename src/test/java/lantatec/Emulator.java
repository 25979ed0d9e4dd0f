package lantatec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/** Runs the game in headless MicroEmulator and plays it through the emulator's key path. */
final class Emulator {
	static GameCanvas game;

	/** Starts the MIDlet, or starts it again after it has ended, on the same record store. */
	static GameCanvas start() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "128", "128", "lantatec.MainClass"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		until("the game canvas shown", 50, () -> Display.getDisplay(MainClass.instance).getCurrent() != null);
		game = (GameCanvas) Display.getDisplay(MainClass.instance).getCurrent();
		return game;
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	/** Releases the key at once, between two ticks, not behind the next tick in the event queue. */
	static void release(int key) throws Exception {
		call(game, "keyReleased", key);
	}

	/** Presses a key for a few ticks. */
	static void tap(int key) throws Exception {
		press(key);
		ticks(2);
		release(key);
		ticks(1);
	}

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * 80L);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the given number of ticks for the condition, failing the test after. */
	static void until(String what, int maxTicks, Condition c) throws Exception {
		for (int i = 0; i < maxTicks * 8; i++) {
			// read between two ticks, never in the middle of one
			synchronized (game != null ? game : Emulator.class) {
				if (c.holds()) {
					return;
				}
			}
			Thread.sleep(10);
		}
		Actor a = game.actors[0];
		throw new AssertionError("timed out: " + what + (a == null ? "" : ", player at "
				+ java.util.Arrays.toString(a.position) + " room " + a.spawnCode + " facing " + a.facing + " going " + a.targetDir));
	}

	/** Holds a key until the condition holds. */
	static void hold(int key, String what, int maxTicks, Condition c) throws Exception {
		press(key);
		try {
			until(what, maxTicks, c);
		} finally {
			release(key);
		}
	}

	static Actor player() {
		return game.actors[0];
	}

	static int cell(int axis) {
		return player().position[axis] >> 16;
	}

	/** Waits for a notice and gives its title. */
	static String notice() throws Exception {
		until("a notice", 60, () -> GameCanvas.overlayState != 0 && get(GameCanvas.class, "messageTitle") != null);
		return (String) get(GameCanvas.class, "messageTitle");
	}

	/** Closes the notices on screen with '0'. */
	static void dismiss() throws Exception {
		if (GameCanvas.overlayState != 0) {
			until("notice settled", 40, () -> num(game, "frameCounter") > 100);
			hold('0', "notice closed", 40, () -> GameCanvas.overlayState == 0);
		}
	}

	/**
	 * Walks with the key until the player stands near the middle of the cell on that axis, or has
	 * stepped into it and a notice stops the walk.
	 */
	static void walk(int key, int axis, int target) throws Exception {
		int tries = 0;
		do {
			dismiss();
			hold(key, "walked to " + target, 80, () -> cell(axis) == target
					&& Math.abs((player().position[axis] & 0xffff) - 32768) < 11000 || GameCanvas.overlayState != 0);
		} while (cell(axis) != target && ++tries < 3);
		assertEquals("walked to", target, cell(axis));
		ticks(4); // past the double-tap window, so the next walk does not run
	}

	/** Starts a new game from the main menu, with no random characters. */
	static void newGame() throws Exception {
		GameCanvas.random = new java.util.Random() {
			public int nextInt() {
				return 77;
			}
		};
		MenuTest.choose(2);
		until("room 0", 80, () -> num(game, "gameState") == 4 && game.actors[0] != null && player().state == 1);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
		return f.get(o instanceof Class ? null : o);
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				synchronized (o) {
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
