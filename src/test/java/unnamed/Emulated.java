package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the built game jar in MicroEmulator without a window, in this JVM, as the emulator starts
 * it, and reaches the game's classes in the emulator's MIDlet class loader by reflection. Keys are
 * sent to the canvas the game shows.
 */
final class Emulated {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			CLEAR = -8, STAR = '*';
	private static ClassLoader loader;

	private Emulated() {
	}

	static synchronized void start() throws Exception {
		if (loader != null)
			return;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"target/gem-puzzle.jar"});
		waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet"));
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		waitFor(20000, () -> get("GameCore", "soundController") != null);
	}

	/**
	 * Ends the MIDlet's frame loop; the test then runs frames itself with frame(), on a clock that
	 * advances 50 ms a frame.
	 */
	static void stopLoop() throws Exception {
		set(MIDletBridge.getCurrentMIDlet(), "running", false);
		Thread.sleep(200);
	}

	private static long now = 1000000L;

	/** One frame as the MIDlet runs it: keys, update, paint. */
	static void frame() throws Exception {
		Object canvas = get("GameCore", "gameCanvas");
		call(canvas, "pollKeys");
		call(field(canvas, "world"), "update", now += 50L);
		call(canvas, "paint");
	}

	/** A key press and release, then two frames: the first sees the press, the second the release. */
	static void tap(int... keys) throws Exception {
		Object canvas = get("GameCore", "gameCanvas");
		for (int key : keys) {
			call(canvas, "keyPressed", key);
			call(canvas, "keyReleased", key);
			frames(2);
		}
	}

	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++)
			frame();
	}

	/**
	 * Quits the game as its quit prompt does, saving first, and starts it again from the
	 * emulator's launcher, which keeps the record store.
	 */
	static void restart() throws Exception {
		call("GameCore", "save");
		call(type("GameMIDlet").getSuperclass(), "c");
		launchAgain();
	}

	/** Whether the game's MIDlet has ended. */
	static boolean ended() {
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		return current == null || current.getClass().getClassLoader() != loader;
	}

	/** After the game ended, starts it again from the emulator's launcher. */
	static void launchAgain() throws Exception {
		waitFor(10000, Emulated::ended);
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(20000, () -> {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			return ended() && midlet != null && midlet.getClass().getName().equals("unnamed.GameMIDlet")
					&& field(midlet, "keys") != null && Boolean.TRUE.equals(field(field(midlet, "keys"), "initialized"));
		});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName("unnamed." + name, true, loader);
	}

	/** A static field of a game class, or a field of obj when cls is null. */
	static Object get(String cls, String field) throws Exception {
		return field(type(cls), field).get(null);
	}

	static Object field(Object obj, String name) throws Exception {
		return field(obj.getClass(), name).get(obj);
	}

	static void set(Object obj, String name, Object value) throws Exception {
		Field f = field(obj instanceof Class ? (Class<?>) obj : obj.getClass(), name);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : obj, value);
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls the static method of a game class, or a method of obj, chosen by name and argument count. */
	static Object call(Object clsOrObj, String name, Object... args) throws Exception {
		Class<?> cls = clsOrObj instanceof String ? type((String) clsOrObj) : clsOrObj instanceof Class ? (Class<?>) clsOrObj : clsOrObj.getClass();
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
				m.setAccessible(true);
				return m.invoke(clsOrObj instanceof String || clsOrObj instanceof Class ? null : clsOrObj, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null || !types[i].isPrimitive() && !types[i].isInstance(args[i]))
				if (args[i] != null || types[i].isPrimitive())
					return false;
			if (types[i].isPrimitive() && args[i] != null && !primitive(types[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class<?> primitive(Class<?> t) {
		return t == int.class ? Integer.class : t == byte.class ? Byte.class : t == short.class ? Short.class
				: t == long.class ? Long.class : t == boolean.class ? Boolean.class : t == char.class ? Character.class : Object.class;
	}

	static Object make(String cls, Object... args) throws Exception {
		for (java.lang.reflect.Constructor<?> c : type(cls).getConstructors()) {
			if (c.getParameterCount() == args.length && accepts(c.getParameterTypes(), args))
				return c.newInstance(args);
		}
		throw new NoSuchMethodException(cls);
	}

	/**
	 * Presses and releases a key on the game's canvas and waits two frames, longer while the game
	 * has not yet polled both: a press of a key still down is not seen.
	 */
	static void press(int... keys) throws Exception {
		Object canvas = get("GameCore", "gameCanvas");
		for (int key : keys) {
			call(canvas, "keyPressed", key);
			call(canvas, "keyReleased", key);
			Thread.sleep(120);
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
					&& ((Integer) get("Keys", "pendingPressed") | (Integer) get("Keys", "pendingReleased")) != 0;)
				Thread.sleep(10);
		}
	}

	static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** The screen the menus show, or -1 while a board or the splash is up. */
	static int screen() throws Exception {
		Object gameScreen = get("GameCore", "gameScreen");
		return gameScreen == null || !Integer.valueOf(1).equals(get("GameCore", "state")) ? -1 : ((Number) field(gameScreen, "state")).intValue();
	}

	static Object menus() throws Exception {
		return get("GameCore", "gameScreen");
	}

	/** An int, byte or short field of the menus. */
	static int menu(String field) throws Exception {
		return ((Number) field(menus(), field)).intValue();
	}

	/** Waits for a screen of the menus; the quest select's panel must also come to rest. */
	static void waitScreen(int state) throws Exception {
		waitFor(30000, () -> screen() == state && (state != 14 || menu("panelX") == 120));
		Thread.sleep(200);
	}

	/** Goes back through these screens, pressing back again while a screen has not taken it yet. */
	static void back(int... screens) throws Exception {
		for (int screen : screens) {
			int from = screen();
			waitFor(30000, () -> {
				if (screen() == from) {
					press(RIGHT_SOFT);
					Thread.sleep(1500);
				}
				return screen() == screen;
			});
			waitScreen(screen);
		}
	}

	/** On a menu, moves the selection to the entry of this text id and confirms it. */
	static void choose(int textId) throws Exception {
		int[] items = (int[]) field(menus(), "menuItems");
		for (int i = 0; i < items.length && items[menu("selection")] != textId; i++)
			press(DOWN);
		assertEquals(textId, items[menu("selection")]);
		press(FIRE);
	}

	/** Starts the game and goes through the first run's questions to the main menu. */
	static void toMainMenu() throws Exception {
		start();
		untilMainMenu();
	}

	/**
	 * Goes on to the main menu, answering the first run's questions and passing the title; returns
	 * the screens passed through, each once.
	 */
	static List<Integer> untilMainMenu() throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int screen = screen();
			if (screen != -1 && screen != 20 && (seen.isEmpty() || seen.get(seen.size() - 1) != screen))
				seen.add(screen);
			if (screen == 7)
				return seen;
			if (screen == 1 || screen == 3 || screen == 6 && menu("splashTimer") > 1600)
				press(FIRE);
			Thread.sleep(50);
		}
		throw new AssertionError("no main menu after " + seen);
	}
}
