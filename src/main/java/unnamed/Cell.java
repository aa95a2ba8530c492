/*
 * Represents one square of a 6x6 board held in GameScreen.tiles[column][row]. Each row step moves
 * 42 px right and each column step 49 px up, so column 5 sits at pixelY 0 and column 0 at 245.
 * Edge objects are shared: placing an item also sets the left cell's edgeItem, and placing a front
 * actor also sets the next row's backActor. update takes the Swinger, collects bonuses, drops
 * exhausted items and actors, and adds busy items and moving actors to GameScreen's lists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cell {

	public final int column;
	public final int row;
	public Creature item;
	// Item of the cell in the next column, shared with it
	public Creature edgeItem;

	// Actors on the cell borders are shared with the neighbouring cells
	public Actor backActor;
	public Actor frontActor;
	public Ghost effect;

	public final int pixelX, pixelY;

	public Cell(int column, int row) {
		this.column = column;
		this.row = row;
		this.pixelX = 42 * this.row;
		this.pixelY = 49 * (6 - this.column - 1);
		// The top column has no next column to supply an edgeItem, so it gets its own type 100
		// Creature.
		if (isLastColumn()) {
			this.edgeItem = new Creature(this, 100, 0);
		}
		// Border markers fill the actor slots at the outer row edges, where no neighbour provides
		// one.
		if (isFirstRow()) {
			this.backActor = new Actor(this, -100, 0);
		}
		if (isLastRow()) {
			this.frontActor = new Actor(this, -100, 0);
		}
	}

	/**
	 * Draws the item first, then the actors, then the effect on top. An inactive front actor is
	 * skipped.
	 */
	public final void draw(Graphics g) {

		if (this.item != null) {
			this.item.draw(g);
		}

		if (this.backActor != null) {
			this.backActor.drawSprite(g);
		}
		if (this.frontActor != null && this.frontActor.isActive()) {
			this.frontActor.drawSprite(g);
		}
		if (this.effect != null) {
			this.effect.draw(g);
		}
	}

	public final Creature placeItem(int type, int count){
		this.item = new Creature(this, type, count);
		if (!isFirstColumn()) {
			getLeftCell().edgeItem = this.item;
		}
		return this.item;
	}

	/**
	 * In the last row there is no next row, so the new actor replaces the border marker only in
	 * this cell.
	 */
	public final Actor placeActor(int type, int count) {
		this.frontActor = new Actor(this, type, count);
		if (!isLastRow()) {
			neighbourAhead().backActor = this.frontActor;
		}
		return this.frontActor;
	}

	private void removeActor() {
		this.frontActor = null;
		if (!isLastRow()) {
			neighbourAhead().backActor = null;
		}
	}

	public final void clearItem(){
		this.item = null;
		if (!isFirstColumn()) {
			getLeftCell().edgeItem = null;
		}
	}

	public final void setItem(Creature item) {
		this.item = item;
		if (!isFirstColumn()) {
			getLeftCell().edgeItem = this.item;
		}
	}

	public final Ghost placeEffect() {
		this.effect = new Ghost(this, -1);
		return this.effect;
	}

	private void removeEffect() {
		this.effect = null;
	}

	public final void update(Swinger swinger) {
		if (this.effect != null) {
			// Touching the effect removes it, lowers GameScreen.bonusCount and selects music loop
			// 1.
			if (this.effect.collidesWith(swinger)) {
				removeEffect();
				GameScreen.bonusCount--;
				GameScreen.setMusicLoop(1);
			}
		}
		if (this.item != null) {
			if (!this.item.isActive()) {
				clearItem();
			}
			else {
				this.item.update(swinger);
				if (this.item.isBusy()) {
					if (!GameScreen.busyItems.contains(this.item)) {
						GameScreen.busyItems.addElement(this.item);
					}
				}
			}
		}
		if (this.frontActor != null) {
			if (!this.frontActor.isActive()) {
				// An exhausted -6 counter gives way to a fresh type -1 actor in the same slot,
				// loaded at once. Other exhausted types are removed.
				if (this.frontActor.type == -6) {
					placeActor(-1, 0).reloadFrames();
				}
				else {
					removeActor();
				}
			}
			else {
				this.frontActor.update(swinger);
				if (this.frontActor.isMoving()) {
					// A shared actor is reached both as a front and as a back actor, so the
					// contains check keeps it listed once.
					if (!GameScreen.movingActors.contains(this.frontActor)) {
						GameScreen.movingActors.addElement(this.frontActor);
					}
				}
			}
		}
		if (this.backActor != null) {
			if (!this.backActor.isActive()) {
				if (this.backActor.type == -6) {
					// The back actor belongs to the cell behind as its front actor, so both the
					// replacement and the removal go through that cell to keep the link on both
					// sides.
					neighbourBehind().placeActor(-1, 0).reloadFrames();
				}
				else {
					neighbourBehind().removeActor();
				}
			}
			else {
				this.backActor.update(swinger);
				if (this.backActor.isMoving()) {
					if (!GameScreen.movingActors.contains(this.backActor)) {
						GameScreen.movingActors.addElement(this.backActor);
					}
				}
			}
		}
		if (this.edgeItem != null) {
			this.edgeItem.update(swinger);
			if (this.edgeItem.isBusy()) {
				if (!GameScreen.busyItems.contains(this.edgeItem)) {
					GameScreen.busyItems.addElement(this.edgeItem);
				}
			}
		}
	}

	/**
	 * No bounds check; callers test isLastRow first.
	 */
	private Cell neighbourAhead() {
		return GameScreen.tiles[this.column][this.row + 1];
	}

	public final Creature getNextItem() {
		if (!isLastRow()) {
			return neighbourAhead().item;
		}
		return null;
	}

	private Cell neighbourBehind() {
		return GameScreen.tiles[this.column][this.row - 1];
	}

	public final Creature getPreviousItem() {
		if (!isFirstRow()) {
			return neighbourBehind().item;
		}
		return null;
	}

	public final boolean isFirstRow() {
		if (this.row == 0) {
			return true;
		}
		return false;
	}

	public final boolean isLastRow() {
		if (this.row + 1 == 6) {
			return true;
		}
		return false;
	}

	private boolean isLastColumn() {
		if (this.column + 1 == 6) {
			return true;
		}
		return false;
	}

	public final boolean isFirstColumn() {
		if (this.column == 0) {
			return true;
		}
		return false;
	}

	public final Cell getLeftCell() {
		return GameScreen.tiles[this.column - 1][this.row];
	}

	public final void reset() {
		// In the last row the front actor is the border marker, and it is kept.
		if (!isLastRow()) {
			removeActor();
		}
		clearItem();
		removeEffect();
	}

	public final void tick() {
		try {
			if (this.effect != null) {
				// Math.abs of nextInt() % 3 gives a bonus frame of 0, 1 or 2.
				this.effect.attachTo(Ghost.bonusSheet, Math.abs(GameScreen.random.nextInt() % 3));
			}
			if (this.item != null) {
				this.item.setupTile();
			}
			if (this.frontActor != null && !isLastRow()) {
				this.frontActor.reloadFrames();
			}
		}
		catch (Exception exception) {
			return;
		}
	}
}
