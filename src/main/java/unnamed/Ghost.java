package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy that moves from cell to cell on the grid.
 */
public final class Ghost {
	/**
	 * Directions used throughout: 1 moves right (+x), 2 left, 3 up (-y), 4 down. The reverse pairs
	 * are 1 and 2, and 3 and 4.
	 */
	public final int m_type;
	public int m_dir, m_row, m_col;
	public final int m_spdy;

	public Cell m_from;

	public int x, y, m_drawHeight, m_drawSize; // position and size in pixels
	public int xc, yc, m_ticks; // centred position for type -1; tick counter
	public static SpriteSheet bonusSheet;
	public SpriteSheet img;
	public boolean m_wait;

	public final int m_spdx;
	public boolean m_timelapseSpeed = false;
	public int m_frame; // animation frame

	public Ghost(Cell t, int type) {
		m_type = type;
		m_from = t;
		m_row = m_from.column;
		m_col = m_from.row;

		// initial direction by type
		switch (m_type) {
			case 0:
				m_dir = 2;
				break;

			case 1:
				m_dir = 3;
				break;

			case 2:
				// Retries until the chosen neighbour is open, so this never ends if all four sides
				// are blocked.
				do
					m_dir = Math.abs(GameScreen.random.nextInt()) % 4 + 1;
				while (isBlocked());
				break;
		}

		// compute the movement in pixels per update.
		m_spdx = 4;
		m_spdy = 4;

		m_wait = false;
	}


	/** Draws at the centred position for type -1, otherwise at x, y. */
	public final void draw(Graphics g) {
		// Set the frame on the sheet before each draw, since the sheet holds only one frameIndex.
		img.frameIndex = m_frame;
		if (m_type == -1)
			img.draw(g, xc, yc);
		else
			img.draw(g, x, y);
	}

	/**
	 * Updates the ghost position, state, and collision each tick.
	 * <p>Sequence: move forward, test for collision with the Swinger, turn at the
	 * cell centre when blocked, animate, then refresh the cell.
	 */
	public final void update(Swinger s) {
		m_timelapseSpeed = !m_timelapseSpeed;
		m_from = GameScreen.tiles[m_row][m_col];

		move(m_dir);
		// Collision is tested after moving but before any turn.
		if (collidesWith(s)) s.setState(5);

		// The tick after reaching a cell centre skips the test and clears m_wait. This lets the
		// ghost move off that centre before it is tested again.
		if (!m_wait) {
			if (isOnTarget()) {
				if (isBlocked())
					chooseDirection();
			}
		} else
			m_wait = false;

		m_ticks = (m_ticks + 1) % 256;
		// 256 is a multiple of 4, so the wrap of m_ticks keeps the four-tick frame cadence.
		if (m_ticks % 4 == 0) m_frame = img.frameIndex == 0 ? 1 : 0;
		updateTile();
	}

	/** Turns around, or picks a random direction for type 2, then snaps to the cell centre. */
	private void chooseDirection() {
		switch (m_dir) {
			case 1:

				if (m_type == 2) {
					do
						m_dir = Math.abs(GameScreen.random.nextInt() % 4) + 1;
					while (isBlocked());
				} else
					m_dir = 2;
				break;

			case 2:

				if (m_type == 2) {
					do
						m_dir = Math.abs(GameScreen.random.nextInt() % 4) + 1;
					while (isBlocked());
				} else
					m_dir = 1;
				break;

			case 3:
				if (m_type == 2) {
					do
						m_dir = Math.abs(GameScreen.random.nextInt() % 4) + 1;
					while (isBlocked());
				} else
					m_dir = 4;
				break;

			case 4:
				if (m_type == 2) {
					do
						m_dir = Math.abs(GameScreen.random.nextInt() % 4) + 1;
					while (isBlocked());
				} else
					m_dir = 3;
				break;
		}
		// Snap to the cell centre so the new direction starts aligned. Cells are 42 by 49 px, so a
		// 30 px sprite sits 6 px in.
		x = m_from.pixelX + (42 - m_drawSize) / 2;
		y = m_from.pixelY + (49 - m_drawHeight) / 2;
	}

	/** Adjusts (x, y) by the direction's speed. */
	private void move(int dir) {
		switch (dir) {
			case 1:
				x += m_spdx;
				break;

			case 2:
				x -= m_spdx;
				break;

			case 3:
				y -= m_spdy;
				break;

			case 4:
				y += m_spdy;
		}
	}


	/** Returns true if AABB overlap with the Swinger's bounding box. */
	public final boolean collidesWith(Swinger swinger) {
		// Edges that only touch do not count as overlap, since every test is half-open.
		if (y + m_drawHeight <= swinger.posY)
			return false;
		if (swinger.posY + Swinger.ph <= y)
			return false;
		if (swinger.posX + Swinger.pw <= x)
			return false;
		return swinger.posX < x + m_drawSize;
	}

	/** Checks whether the ghost reached its cell centre in its direction; stored in m_wait. */
	private boolean isOnTarget() {
		switch (m_dir) {
			case 1:
				m_wait = x >= targetX();
				break;

			case 2:
				m_wait = x <= targetX();
				break;

			case 3:
				m_wait = y <= targetY();
				break;

			case 4:
				m_wait = y >= targetY();
				break;
		}
		return m_wait;
	}

	/** Updates the row and column from the pixel position, then m_from. */
	private void updateTile() {
		int oldRow = m_row;
		// Rows count up from the bottom: with m_drawHeight 30 and y 100 the centre 115 falls in
		// band 2, giving row 3. A negative result keeps the previous row.
		m_row = 5 - (y + m_drawHeight / 2) / 49;
		// Columns wrap at 6, so a centre x of 260 maps to column 0.
		m_col = (x + m_drawSize / 2) / 42 % 6;

		if (m_row < 0) m_row = oldRow;
		m_from = GameScreen.tiles[m_row][m_col];
	}

	/** Sets the sprite sheet and frame, sizes the ghost and centres it in its cell. */
	public final void attachTo(SpriteSheet spriteSheet, int state) {
		m_frame = state;
		img = spriteSheet;
		img.frameIndex = m_frame;

		// Other types use a square box of the sheet height. Type -1 uses its frame shrunk by 2 px
		// and is drawn at xc, yc, centred by the full sheet size.
		if (m_type != -1) {
			m_drawSize = img.height;
			m_drawHeight = img.height;
		} else {
			m_drawSize = img.frames[state].width - 2;
			m_drawHeight = img.frames[state].height - 2;

			xc = m_from.pixelX + (42 - img.width) / 2;
			yc = m_from.pixelY + (49 - img.height) / 2;
		}

		// centre in the current cell
		x = m_from.pixelX + (42 - m_drawSize) / 2;
		y = m_from.pixelY + (49 - m_drawHeight) / 2;
	}

	/** Checks the neighbour of the current cell in the current direction. */
	private boolean isBlocked() {
		switch (m_dir) {
			case 1:
				if (m_from.frontActor != null) break;
				return false;

			case 2:
				if (m_from.backActor != null) break;
				return false;

			case 3:
				if (m_from.edgeItem != null) break;
				return false;

			case 4:
				if (m_from.item != null || m_from.isFirstColumn()) break;
				return false;

			default:
				return false;
		}

		return true;
	}

	/** Pixel y of the ghost when centred in its cell. */
	private int targetY() {

		return m_from.pixelY + (49 - m_drawHeight) / 2;
	}


	/** Pixel x of the ghost when centred in its cell. */
	private int targetX() {

		return m_from.pixelX + (42 - m_drawSize) / 2;
	}

}
