package pelvivan;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static pelvivan.Emulator.*;

/** One test a job of the game, played through its keys in MicroEmulator. */
public class JobsTest {
	// items of the title menu (IndexTables: new game, load, sound, help, credits, exit)
	private static final int NEW_GAME = 1, LOAD = 2, SOUND = 3, HELP = 4, CREDITS = 5, EXIT = 6;
	// items of the pause menus: continue, save, sound, main menu (group 1) or leave the room (group 2)
	private static final int CONTINUE = 1, SAVE = 2, LEAVE = 4;

	private Emulator e;

	@After
	public void stop() throws Exception {
		// e stays null when start failed before it was assigned.
		if (e != null)
			e.stop();
	}

	private Object widget() throws Exception {
		return get(e.canvas, "activeWidget");
	}

	private int[] options() throws Exception {
		// The selected group's row: one label index for each menu position.
		return ((int[][]) get(widget(), "options"))[i(widget(), "group")];
	}

	/** Left along the hub's bottom row to the stone of world 1, and that world's first level. */
	private void enterWorld1() throws Exception {
		// Each launch moves one column left. The loop ends when the game leaves play (state 1),
		// that is, on the stone's message.
		while (e.game() == 1)
			e.move(LEFT);
		assertEquals(0, i(e.player(), "column"));
		e.ok();
	}

	@Test
	public void startShowsTheSplashThenTheTitle() throws Exception {
		e = start(false);
		// State -1 is the splash, shown right after start and before the title.
		assertEquals(-1, i(e.canvas, "state"));
		e.await("title screen", () -> i(e.canvas, "state") == 0 && !(Boolean) get(e.canvas, "loading"));
		// the loading bar took its colours from /sd, which names the JAD's vendor
		assertArrayEquals(new int[] {0xFFFFFF, 0x000000, 0xFF8000}, (int[]) get(e.canvas, "boxColors"));
		assertNotNull(get(e.canvas, "background"));
		assertNull(widget());

		// hidden and shown again at once, as by a call, the canvas runs one game loop, not two
		call(e.canvas, "hideNotify");
		call(e.canvas, "showNotify");
		// Counts threads with MainCanvas.run on their stack. It waits because a stopped loop may
		// take a moment to leave run.
		e.await("one game loop", () -> Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals("unnamed.MainCanvas") && f.getMethodName().equals("run"))).count() == 1);
	}

	@Test
	public void aKeyOpensTheMenuWhoseSelectionWraps() throws Exception {
		e = title();
		e.press(RIGHT);
		assertEquals(0, i(widget(), "group"));
		// selected is a menu position; options maps it to an index into labels.
		assertEquals("NUOVA PARTITA", ((String[]) get(widget(), "labels"))[options()[i(widget(), "selected")]]);
		e.press(DOWN);
		assertEquals(2, i(widget(), "selected"));
		e.press(UP);
		e.press(UP);
		// Selections run from 1 to 6, so UP from 1 wraps to 6.
		assertEquals(6, i(widget(), "selected"));
		e.press(DOWN);
		assertEquals(1, i(widget(), "selected"));

		// a smaller group, shown while the selection sits on the last item, starts at its first
		e.press(UP);
		// Group 1 is shown while position 6 is selected, a position that group lacks.
		call(widget(), "show", 1, e.canvas);
		assertEquals(1, i(widget(), "selected"));
	}

	@Test
	public void theSoundOptionCyclesAndIsReadBackAtTheNextStart() throws Exception {
		e = title();
		// Options hold label indices, so the sound item going from 13 to 12 is its label changing.
		assertEquals(13, ((int[][]) get(get(e.canvas, "scene"), "options"))[0][SOUND]);
		e.choose(SOUND);
		assertEquals(12, options()[SOUND]);
		// the pause menus show the same choice
		int[][] tables = (int[][]) get(widget(), "options");
		assertEquals(12, tables[1][SOUND]);
		assertEquals(12, tables[2][SOUND]);
		e.stop();

		// start(true) keeps the record stores, so the new MIDlet reads back the sound setting just
		// chosen.
		e = start(true);
		e.await("title screen", () -> i(e.canvas, "state") == 0);
		assertEquals(12, ((int[][]) get(get(e.canvas, "scene"), "options"))[0][SOUND]);
		e.choose(SOUND);
		assertEquals(13, options()[SOUND]);
	}

	@Test
	public void helpPagesOnAndClosesBackToTheMenu() throws Exception {
		e = title();
		e.choose(HELP);
		Object page = widget();
		assertEquals("PagedList", page.getClass().getSimpleName());
		assertEquals("PELVIVAN E' UN PELUCHE CHE", ((String[]) get(page, "lines"))[0]);
		assertEquals(2, i(page, "pageCount"));
		e.press(SELECT);
		assertEquals(1, i(page, "page"));
		e.press(SELECT);
		assertEquals(0, i(widget(), "group"));

		e.choose(HELP);
		assertEquals(0, i(widget(), "page"));
		e.press(SOFT1);
		assertEquals(0, i(widget(), "group"));
	}

	@Test
	public void creditsScrollAndCloseOnOk() throws Exception {
		e = title();
		e.choose(CREDITS);
		Object page = widget();
		assertEquals(1, i(page, "mode"));
		assertTrue(java.util.Arrays.asList((String[]) get(page, "lines")).contains("GRAZIE PER AVER GIOCATO!"));
		// Folds both fields into one number so that any scrolling changes it. This holds while
		// scrollOffset stays under 1000.
		final int first = i(page, "scrollOffset") + 1000 * i(page, "firstIndex");
		e.await("scrolling", () -> i(page, "scrollOffset") + 1000 * i(page, "firstIndex") != first);
		e.press(SELECT);
		assertEquals(0, i(widget(), "group"));
	}

	@Test
	public void aNewGameStandsThePlayerOnTheHubsBlock() throws Exception {
		e = title();
		e.newGame();
		assertTrue((Boolean) e.stat("GameScreen", "inIntro"));
		Object player = e.player();
		assertEquals(0, i(player, "state"));
		assertEquals(0, i(player, "row"));
		assertEquals(2, i(player, "column"));
		assertEquals(5, i(player, "lives"));
		assertSame(e.tile(0, 2), get(player, "cell"));

		// the floor lies under the grid, where the pit leaves it bare
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
		call(e.screen(), "drawScene", frame.getGraphics());
		int[] pixels = new int[2];
		// A pixel near the bottom of the 240x320 frame must equal the floor image's pixel, so
		// nothing was drawn over the floor there.
		frame.getRGB(pixels, 0, 1, 150, 316, 1, 1);
		Object floor = ((Object[]) get(e.screen(), "backgrounds"))[2];
		((javax.microedition.lcdui.Image) get(floor, "image")).getRGB(pixels, 1, 1, 0, 57, 1, 1);
		assertEquals(pixels[1], pixels[0]);
	}

	@Test
	public void launchesMoveThePlayerAndAHubStoneEntersItsWorld() throws Exception {
		e = title();
		e.newGame();
		e.move(LEFT);
		assertEquals(1, i(e.player(), "column"));
		e.move(RIGHT);
		assertEquals(2, i(e.player(), "column"));
		assertEquals(1, e.game());
		// the key 5 rises once: after its release the player stands again
		e.press('5');
		assertEquals(1, i(e.player(), "state"));
		e.awaitReady();
		// Stays standing after the wait, so one press gave exactly one rise.
		Thread.sleep(300);
		assertEquals(0, i(e.player(), "state"));
		enterWorld1();
		assertFalse((Boolean) e.stat("GameScreen", "inIntro"));
		assertEquals(1, i(e.screen(), "levelNumber"));
		assertEquals(1, i(e.screen(), "theme"));
		assertEquals(0, i(e.player(), "column"));
	}

	@Test
	public void bonusRoomsLevelsAndWorldsLeadToTheEnding() throws Exception {
		e = title();
		e.newGame();
		enterWorld1();
		// level 1: the first stone opens its room; the exit appears once every bonus is taken
		for (int k = 0; k < 3; k++)
			e.move(RIGHT);
		e.ok();
		assertTrue((Boolean) e.stat("GameScreen", "inBonusRoom"));
		e.move(LEFT);
		e.move(RIGHT);
		// Taking a bonus lowers the count. When it reaches 0, the item at (0, 3) appears.
		assertEquals(1, e.stat("GameScreen", "bonusCount"));
		assertNull(get(e.tile(0, 3), "item"));
		e.move(RIGHT);
		assertEquals(0, e.stat("GameScreen", "bonusCount"));
		assertNotNull(get(e.tile(0, 3), "item"));
		e.move(RIGHT);
		// State 2 is a message of the game; here it follows the room's exit.
		assertEquals(2, e.game());
		// back in the level, on its solved stone
		e.ok();
		assertFalse((Boolean) e.stat("GameScreen", "inBonusRoom"));
		assertEquals(1, i(e.screen(), "levelNumber"));
		assertEquals(3, i(e.player(), "column"));
		assertTrue(((boolean[]) e.stat("GameScreen", "solved"))[0]);
		e.move(RIGHT);
		e.move(RIGHT);
		e.ok();
		for (int k = 0; k < 4; k++)
			e.move(RIGHT);
		e.ok();
		// level 2, then the hub with world 1 collected
		assertEquals(2, i(e.screen(), "levelNumber"));
		for (int k = 0; k < 3; k++)
			e.move(RIGHT);
		e.ok();
		e.move(RIGHT);
		e.move(RIGHT);
		e.ok();
		assertTrue((Boolean) e.stat("GameScreen", "inIntro"));
		assertArrayEquals(new boolean[] {true, false}, (boolean[]) e.stat("GameScreen", "collected"));
		assertEquals(0, i(e.player(), "column"));
		// world 2 from its first level
		e.move(RIGHT);
		e.move(RIGHT);
		e.climb(1, RIGHT);
		e.move(RIGHT);
		e.move(RIGHT);
		e.ok();
		assertEquals(1, i(e.screen(), "levelNumber"));
		assertEquals(2, i(e.screen(), "theme"));
		for (int level = 1; level <= 2; level++) {
			for (int k = 0; k < 3; k++)
				e.move(RIGHT);
			e.ok();
			// Level 1 needs three moves to its exit and level 2 needs two.
			for (int k = 0; k < 4 - level; k++)
				e.move(RIGHT);
			e.ok();
		}
		// State 5 is the ending; SELECT then leads back to the title menu.
		assertEquals(5, e.game());
		e.press(SELECT);
		e.awaitTitleMenu();
		assertEquals(0, i(widget(), "group"));
	}

	@Test
	public void fallingOutCostsALifeUntilTheGameIsOver() throws Exception {
		e = title();
		e.newGame();
		// Five deaths count lives from 4 down to 0. Only the last gives state 4 instead of a death
		// message (state 3).
		for (int lives = 4; lives >= 0; lives--) {
			e.move(RIGHT);
			e.await("the death", () -> e.game() >= 3);
			assertEquals(lives, i(e.player(), "lives"));
			if (lives > 0) {
				assertEquals(3, e.game());
				e.ok();
				assertEquals(2, i(e.player(), "column"));
			}
		}
		assertEquals(4, e.game());
		e.press(SELECT);
		e.awaitTitleMenu();
		assertEquals(0, i(widget(), "group"));

		// a new game starts with five lives; a death waits for OK, even after 5 made the player rise
		e.newGame();
		assertEquals(5, i(e.player(), "lives"));
		// SELECT in play makes the player rise and then fall back (state 2), like key 5.
		e.press(SELECT);
		e.await("the rise and the fall back", () -> i(e.player(), "state") == 2);
		e.awaitReady();
		e.move(RIGHT);
		// A sleep rather than awaitReady, so the death message is not closed before it is checked.
		Thread.sleep(500);
		assertEquals(3, e.game());
	}

	@Test
	public void thePauseMenuContinuesOrLeavesTheRoomForALife() throws Exception {
		e = title();
		e.newGame();
		e.press(SOFT2);
		assertEquals(1, i(widget(), "group"));
		e.choose(CONTINUE);
		assertNull(widget());
		e.move(LEFT);
		assertEquals(1, i(e.player(), "column"));
		enterWorld1();
		for (int k = 0; k < 3; k++)
			e.move(RIGHT);
		e.ok();
		e.press(SOFT2);
		assertEquals(2, i(widget(), "group"));
		e.choose(LEAVE);
		e.await("the level again", () -> e.game() == 1 && !(Boolean) e.stat("GameScreen", "inBonusRoom"));
		e.awaitReady();
		assertEquals(4, i(e.player(), "lives"));
		assertFalse((Boolean) e.stat("GameScreen", "inBonusRoom"));
		assertEquals(0, i(e.player(), "column"));
	}

	@Test
	public void aSavedLevelIsLoadedFromTheTitleMenu() throws Exception {
		e = title();
		// With no save yet, LOAD goes back to the title menu.
		e.choose(LOAD);
		e.awaitTitleMenu();

		e.newGame();
		enterWorld1();
		e.press(SOFT2);
		e.choose(SAVE);
		e.press(SOFT2);
		// Position 4 of group 1.
		e.choose(4); // main menu
		e.awaitTitleMenu();
		e.choose(LOAD);
		e.await("the loaded level", () -> e.game() == 1);
		e.awaitReady();
		assertFalse((Boolean) e.stat("GameScreen", "inIntro"));
		assertEquals(0, i(e.screen(), "selectedLevel"));
		assertEquals(1, i(e.screen(), "levelNumber"));
		assertEquals(1, i(e.screen(), "theme"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		e = title();
		e.choose(EXIT);
		e.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
	}
}
