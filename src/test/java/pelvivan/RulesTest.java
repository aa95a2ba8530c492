package pelvivan;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;
import static pelvivan.Emulator.*;

/** The rules the jobs rest on, run in the game as MicroEmulator loads it. */
public class RulesTest {
	private Emulator e;

	@After
	public void stop() throws Exception {
		if (e != null)
			e.stop();
	}

	private Object item(int row, int column) throws Exception {
		return get(e.tile(row, column), "item");
	}

	private int type(Object itemOrActor) throws Exception {
		return i(itemOrActor, "type");
	}

	/** Puts the player into a cell, as a level's start does, and lets it land. */
	private void placePlayer(int row, int column) throws Exception {
		set(e.screen(), "paused", true);
		// Paused, so the game loop does not move the player while setCell runs.
		call(e.player(), "setCell", e.tile(row, column));
		set(e.screen(), "paused", false);
		// Gives the landing time to start before waiting for standing.
		Thread.sleep(150);
		e.awaitReady();
	}

	@Test
	public void textsAreReadNibbleSwappedWithoutCommentsAndWrappedAtSpaces() throws Exception {
		e = title();
		Class<?> util = e.type("unnamed.GameUtil");
		String[] menu = (String[]) call(util, "readLines", "/menu.txt");
		assertEquals(14, menu.length);
		assertEquals("NUOVA PARTITA", menu[2]);
		// Empty lines are kept, so indices into menu.txt stay fixed.
		assertEquals("", menu[8]);
		String[] help = (String[]) call(util, "readLines", "/help.txt");
		assertEquals("PELVIVAN E' UN PELUCHE CHE", help[0]);
		// a last line without its line break is kept ("OK\nBACK", nibble-swapped)
		assertArrayEquals(new String[] {"OK", "BACK"}, (String[]) call(util, "parseLines", new java.io.ByteArrayInputStream(
				new byte[] {(byte) 0xF4, (byte) 0xB4, (byte) 0xA0, 0x24, 0x14, 0x34, (byte) 0xB4})));

		// Ten character advances of font 0 as the width, so wrapping is counted in characters.
		int advance = (Integer) call(util, "getAdvance", 0);
		assertArrayEquals(new String[] {"SALTA SU", "UNA PIETRA"},
				(String[]) call(util, "wrapText", "SALTA SU UNA PIETRA", 10 * advance, 0));
		// A word longer than the width is cut at the width.
		assertArrayEquals(new String[] {"ABCDEFGHIJ", "KLMN", "OK"},
				(String[]) call(util, "wrapLines", new String[] {"ABCDEFGHIJKLMN", "OK"}, 10 * advance, 0));
	}

	@Test
	public void theLevelReaderPlacesEachTileCodeOfTheRecordAsked() throws Exception {
		e = title();
		e.newGame();
		Object screen = e.screen();
		set(screen, "paused", true);
		e.type("unnamed.GameScreen").getField("inIntro").set(null, false);
		call(screen, "clearLevel");
		call(screen, "loadLevelData", "110");
		assertEquals(1, i(screen, "theme"));
		assertArrayEquals(new int[] {1, 2}, (int[]) get(screen, "levelOrder"));
		assertEquals(0, type(item(0, 3)));
		assertEquals(2, type(item(1, 2)));
		assertEquals(3, i(item(1, 2), "counter"));
		assertEquals(5, type(item(1, 1)));
		assertEquals(8, type(item(2, 1)));
		Object wall = get(e.tile(1, 3), "frontActor");
		assertEquals(-2, type(wall));
		assertEquals(2, i(wall, "count"));
		// A wall spans two cells: the front actor of one and the back actor of the next.
		assertSame(wall, get(e.tile(1, 4), "backActor"));
		Object ghost = ((Object[]) get(screen, "enemies"))[0];
		assertEquals(1, i(ghost, "m_type"));
		assertEquals(3, i(ghost, "m_row"));
		assertEquals(4, i(ghost, "m_col"));

		call(screen, "clearLevel");
		call(screen, "loadLevelData", "210");
		assertEquals(2, i(screen, "theme"));
		assertNull(item(1, 4));
		assertEquals(-6, type(get(e.tile(1, 1), "frontActor")));
		assertEquals(2, i(get(e.tile(1, 1), "frontActor"), "count"));
		assertEquals(-7, type(get(e.tile(1, 2), "frontActor")));
		assertEquals(-8, type(get(e.tile(1, 3), "frontActor")));
		assertEquals(13, type(item(2, 1)));
		assertEquals(11, type(item(2, 2)));
		assertEquals(12, type(item(2, 3)));
		// the teleporters form a ring
		assertSame(item(3, 4), get(item(3, 1), "owner"));
		assertSame(item(3, 1), get(item(3, 4), "owner"));
		assertEquals(2, i(((Object[]) get(screen, "enemies"))[0], "m_type"));
	}

	@Test
	public void aLaunchSwingsOneCellOverASineArcAndFinishIsFinal() throws Exception {
		e = title();
		e.newGame();
		Object player = e.player();
		final int x = i(player, "posX");
		List<int[]> arc = new ArrayList<int[]>();
		e.press(LEFT);
		// State 4 lasts the whole launch. Only one point is kept for each new x, so the arc has no
		// repeated positions.
		while (i(player, "state") == 4) {
			int[] p = {i(player, "posX"), i(player, "posY")};
			if (arc.isEmpty() || arc.get(arc.size() - 1)[0] != p[0])
				arc.add(p);
			Thread.sleep(5);
		}
		final int ground = i(player, "groundY");
		e.awaitReady();
		int top = ground;
		for (int k = 1; k < arc.size(); k++) {
			assertTrue("leftwards", arc.get(k)[0] < arc.get(k - 1)[0]);
			top = Math.min(top, arc.get(k)[1]);
		}
		// at the peak, 3/5 of the swing's radius (21) above the block; then one cell over
		assertEquals(12, ground - top);
		// One cell is twice the radius: 2 * 21 = 42 pixels.
		assertEquals(x - 42, i(player, "posX"));

		// rising, dropping back on the key down, standing again
		e.press(UP);
		assertEquals(1, i(player, "state"));
		Thread.sleep(250);
		e.down(DOWN);
		e.await("the drop", () -> i(player, "state") == 2);
		e.up(DOWN);
		e.awaitReady();
		assertEquals(0, i(player, "state"));
		assertEquals(1, i(player, "column"));

		// falling out: FINISH takes one life and no key changes it
		e.move(RIGHT);
		e.press(RIGHT);
		e.await("the fall", () -> i(player, "state") == 5);
		e.press(LEFT);
		e.press(UP);
		assertEquals(5, i(player, "state"));
		e.await("the death", () -> e.game() == 3);
		assertEquals(4, i(player, "lives"));
	}

	@Test
	public void blocksWallsAndGhostsActOnContact() throws Exception {
		e = title();
		e.newGame();
		while (e.game() == 1)
			e.move(LEFT);
		e.ok();
		Object player = e.player();

		// a block of three hits gives way under the player, who drops to the row below
		placePlayer(1, 2);
		// A block takes three hits, hence the longer wait.
		e.await("the block to break", () -> item(1, 2) == null, 15000);
		e.await("the drop to the row below", () -> i(player, "row") == 0 && i(player, "state") == 0);

		// a wall of two hits throws the player back twice, then it is gone
		placePlayer(1, 3);
		Object wall = get(e.tile(1, 3), "frontActor");
		e.move(RIGHT);
		assertEquals(3, i(player, "column"));
		assertEquals(1, i(wall, "count"));
		e.move(RIGHT);
		assertNull(get(e.tile(1, 3), "frontActor"));
		e.move(RIGHT);
		assertEquals(4, i(player, "column"));

		// a plain wall throws back for good; the ghost of this column comes down and takes a life
		e.move(RIGHT);
		assertEquals(4, i(player, "column"));
		assertEquals(-1, type(get(e.tile(1, 4), "frontActor")));
		// The ghost has to come down its column first, hence 20 seconds.
		e.await("the ghost", () -> i(player, "state") == 5, 20000);
		e.await("the death", () -> e.game() == 3);
		assertEquals(4, i(player, "lives"));
	}
}
