package pelvivan;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts PelviVan in MicroEmulator as a phone would (the MIDlet class loader
 * finds the game's resources), presses keys on its canvas and reads the game's
 * state by reflection: the game's classes live in the MIDlet's class loader.
 */
public final class Emulator {
	/**
	 * Key codes go straight to the canvas's keyPressed and keyReleased. Arrows and soft keys are
	 * negative, so they never clash with character keys such as '5'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

	// record stores are files under a home of the tests' own, so a restart reads what was saved
	private static final File HOME = new File("target/emulator-home");

	static {
		// This runs on first use of Emulator, before any MicroEmulator code, so record stores are
		// kept under HOME and every later start in this JVM finds them there.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// Headless mode, so no window is ever opened.
		System.setProperty("java.awt.headless", "true");
	}

	public final MIDlet midlet;
	public final Object canvas;

	private Emulator(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = get(midlet, "canvas");
	}

	/** Starts the MIDlet from target/classes and the built JAD; keepSaves keeps the last run's record stores. */
	public static Emulator start(boolean keepSaves) throws Exception {
		// Deleting this directory wipes the record stores, so a new run starts with no save and
		// the default sound setting.
		if (!keepSaves)
			delete(new File(HOME, ".microemulator"));
		Headless.main(new String[] {"--quiet", "--rms", "file", "--appclasspath", "target/classes",
				"--resizableDevice", "240", "320",
				"pelvivan.PelviVanMidlet", "--propertiesjad", "target/PelviVan.jad"});
		// If start-up failed, the current MIDlet is null or some other class, and the test fails
		// here rather than later on a reflection error.
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals("pelvivan.PelviVanMidlet"))
			fail("the MIDlet did not start: " + midlet);
		return new Emulator(midlet);
	}

	/** Starts the game and waits for the title screen. */
	public static Emulator title() throws Exception {
		final Emulator e = start(false);
		// The title is ready at state 0 once loading is over. equals is used because get returns a
		// boxed Boolean.
		e.await("title screen", () -> e.i(e.canvas, "state") == 0 && e.get(e.canvas, "loading").equals(false));
		return e;
	}

	/**
	 * Deletes children first, because File.delete leaves a non-empty directory in place. A missing
	 * file gives null children, and its failed delete is ignored.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Stops the canvas's thread and destroys the MIDlet. */
	public void stop() throws Exception {
		set(canvas, "thread", null);
		// Destroys the MIDlet only while it is still the current one. After EXIT it no longer is.
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	public void press(int key) throws Exception {
		down(key);
		up(key);
	}

	public void down(int key) throws Exception {
		call(canvas, "keyPressed", key);
	}

	public void up(int key) throws Exception {
		call(canvas, "keyReleased", key);
	}

	/** Opens the title menu unless a menu is shown, moves its selection to the item at index and chooses it. */
	public void choose(int index) throws Exception {
		if (get(canvas, "activeWidget") == null)
			press(SELECT);
		final Object menu = get(canvas, "activeWidget");
		// index must be an item the shown group can select. DOWN wraps, so the loop comes round to
		// it.
		while (i(menu, "selected") != index)
			press(DOWN);
		press(SELECT);
	}

	/** New game from the title: waits for the player to stand on the hub's start block. */
	public void newGame() throws Exception {
		choose(1);
		awaitReady();
	}

	/** Waits until the player stands still, or the game leaves play (a stone, a death). */
	public void awaitReady() throws Exception {
		// A state of 2 or more also ends the wait, so a stone's message or a death returns at once
		// instead of timing out.
		await("the player standing", () -> game() >= 2 || (game() == 1 && i(player(), "state") == 0));
	}

	/** A launch (or any move key) from standing, waited out. */
	public void move(int key) throws Exception {
		press(key);
		// The pause lets the press take the player out of standing. Without it, awaitReady would
		// return on the state from before the move.
		Thread.sleep(150);
		awaitReady();
	}

	/** Rises until the player is in the given row, then launches with key. */
	public void climb(int row, int key) throws Exception {
		down(UP);
		await("rising to row " + row, () -> i(player(), "row") >= row);
		// The move key goes down while UP is still held, so the launch starts from the row
		// reached.
		down(key);
		Thread.sleep(150);
		up(UP);
		up(key);
		awaitReady();
	}

	/** OK on a message of the game (state 2 or 3), a second OK past a bonus room's camera; waits for play. */
	public void ok() throws Exception {
		press(SELECT);
		// The message must be gone and the screen unpaused before the next key, or that key would
		// land on the message.
		await("the next screen", () -> game() != 2 && game() != 3 && !(Boolean) get(screen(), "paused"));
		if (game() == 0 && (Boolean) stat("GameScreen", "inBonusRoom"))
			press(SELECT);
		awaitReady();
	}

	// ---- the game's state, by reflection

	public Class<?> type(String name) throws Exception {
		// Game classes must come from the MIDlet's loader. A class of the same name from the
		// test's loader would be a different class, with its own statics.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	public Object screen() throws Exception {
		return get(canvas, "activeScreen");
	}

	public Object player() throws Exception {
		return get(screen(), "player");
	}

	/** The cell of the level's grid at (row from the bottom, column from the left). */
	public Object tile(int row, int column) throws Exception {
		// Indexed [row][column], with row 0 at the bottom of the grid.
		return ((Object[][]) stat("GameScreen", "tiles"))[row][column];
	}

	/** Waits for the title screen with its menu open. */
	public void awaitTitleMenu() throws Exception {
		await("the title menu", () -> i(canvas, "state") == 0 && get(canvas, "activeWidget") != null);
	}

	/** A static field of a game class, such as ("GameScreen", "state"). */
	public Object stat(String cls, String field) throws Exception {
		// The game's classes are in package "unnamed", and getField sees public fields only.
		return type("unnamed." + cls).getField(field).get(null);
	}

	public int game() throws Exception {
		return (Integer) stat("GameScreen", "state");
	}

	public static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	public static int i(Object target, String field) throws Exception {
		return (Integer) get(target, field);
	}

	public static void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	/**
	 * Walks up through superclasses and also finds private fields. A subclass's field hides one of
	 * the same name further up.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method of target, or a static method when target is a class (Emulator.type). */
	public static Object call(Object target, String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, so the first declared overload with
		// that count is called. Boxed arguments are unboxed by invokeWithArguments.
		final boolean isStatic = target instanceof Class;
		for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// a method handle: Method.invoke would soon define an accessor class that the MIDlet loader can't see
					try {
						java.lang.invoke.MethodHandle h = MethodHandles.lookup().unreflect(m);
						return (isStatic ? h : h.bindTo(target)).invokeWithArguments(args);
					} catch (Throwable t) {
						// Every failure, including one from unreflect, is wrapped the same way.
						throw new InvocationTargetException(t);
					}
				}
		throw new NoSuchMethodException(name);
	}

	/** Waits up to ten seconds of the game's own ticking for a condition. */
	public void await(String what, Callable<Boolean> condition) throws Exception {
		await(what, condition, 10000);
	}

	public void await(String what, Callable<Boolean> condition, long millis) throws Exception {
		// The deadline is wall-clock time, so a slow machine gets fewer checks in the same span.
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call())
					return;
			} catch (NullPointerException notYet) {
				// the game has not built that part yet
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
