package lantatec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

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

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * 80L);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the given number of ticks for the condition, failing the test after. */
	static void until(String what, int maxTicks, Condition c) throws Exception {
		for (int i = 0; i < maxTicks; i++) {
			if (c.holds()) {
				return;
			}
			ticks(1);
		}
		throw new AssertionError("timed out: " + what);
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
