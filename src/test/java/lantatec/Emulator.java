package lantatec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/** Runs the game in headless MicroEmulator and plays it through the emulator's key path. */
final class Emulator {
	static GameCanvas game;
	static Display display;
	/** The thread that runs the game's ticks, one event in its queue after the other. */
	static Thread eventThread;

	/** Starts the MIDlet, or starts it again after it has ended, on the same record store. */
	static GameCanvas start() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "128", "128", "lantatec.MainClass"});
		} else {
			// The first MIDlet's last tick ends it, and the emulator's teardown, on its event thread.
			eventThread.join();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		display = Display.getDisplay(MainClass.instance);
		CompletableFuture<Thread> shown = new CompletableFuture<>();
		// runs after the event that makes the canvas current
		display.callSerially(() -> shown.complete(Thread.currentThread()));
		eventThread = shown.get(60, TimeUnit.SECONDS);
		game = (GameCanvas) display.getCurrent();
		return game;
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	/** Releases the key behind the tick that runs or waits in the event queue, as press does. */
	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Presses a key for a few ticks. */
	static void tap(int key) throws Exception {
		press(key);
		ticks(2);
		release(key);
		ticks(1);
	}

	/** Lets the game run the given number of ticks. */
	static void ticks(int n) throws Exception {
		after(n, () -> false);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the given number of the game's ticks for the condition, failing the test after. */
	static void until(String what, int maxTicks, Condition c) throws Exception {
		if (!after(maxTicks, c)) {
			Actor a = game.actors[0];
			throw new AssertionError("timed out: " + what + (a == null ? "" : ", player at "
					+ java.util.Arrays.toString(a.position) + " room " + a.room + " facing " + a.facing + " going " + a.targetDir));
		}
	}

	/**
	 * Reads the condition on the game's event thread after each of its next ticks, never in the
	 * middle of one, until it holds or the ticks are spent: an event queued there waits behind the
	 * tick that runs or waits in the queue. Once the MIDlet has ended, its event thread is gone and
	 * the condition is read here.
	 */
	private static boolean after(int maxTicks, Condition c) throws Exception {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		AtomicInteger ticks = new AtomicInteger();
		display.callSerially(new Runnable() {
			public void run() {
				try {
					boolean held = c.holds();
					if (held || ticks.incrementAndGet() >= maxTicks) {
						result.complete(held);
					} else {
						display.callSerially(this);
					}
				} catch (Throwable e) {
					result.completeExceptionally(e);
				}
			}
		});
		long lastTick = System.currentTimeMillis();
		for (int seen = 0; ; ) {
			try {
				return result.get(100, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				if (!eventThread.isAlive()) {
					return c.holds();
				}
				if (ticks.get() != seen) {
					seen = ticks.get();
					lastTick = System.currentTimeMillis();
				} else if (System.currentTimeMillis() > lastTick + 30000) {
					// a hang, not a slow machine: no tick at all in that time
					throw new AssertionError("the game stopped ticking");
				}
			}
		}
	}

	/** Holds a key until the condition holds, and releases it before the next tick. */
	static void hold(int key, String what, int maxTicks, Condition c) throws Exception {
		press(key);
		try {
			until(what, maxTicks, () -> c.holds() && call(game, "keyReleased", key) == null);
		} catch (Throwable e) {
			release(key);
			throw e;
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
