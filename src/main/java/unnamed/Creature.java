/*
 * Models an object sitting on a grid cell that the swinger character can land on, stand on or bump
 * into. The object's behaviour depends on its numeric type. setupTile must run after construction
 * and before draw, because it loads the sprite and derives the pixel geometry from the frame size.
 * Each tick, update compares the swinger with the object and sets mode and state. animate then
 * walks state through its step sequence, and update reads step back to finish moves. The shared
 * static tick paces the blinking frames in draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature {

	/**
	 * Per-frame extents for type 2, indexed by frameIndex; only frameIndex 0 to 4 is in range.
	 */
	public static int[] offsets = {0, 0, 0, 1, 1};

	/**
	 * Shared animation clock read by draw; draw only reads it and never advances it.
	 */
	public static int tick;

	public final boolean isFixed;

	public boolean done;
	public int anchorX;
	public int bottom;
	public int cellSize;
	public int frameIndex = 0;
	public final int type;
	public int frameWidth;
	public int frameHeight;
	public int counter;
	public int left;
	public int top;
	/**
	 * Selects how update reacts to the swinger; 0 means idle, so contact is checked again.
	 */
	public int mode = 0;
	/**
	 * Selects the sequence animate plays; 0 means no animation, and step counts ticks within it.
	 */
	public int state = 0;
	public int step = 0;
	public int slack;
	public final int stepSize;
	public final int raise;
	public int extent;
	public int padding;
	public int frame;
	public Sprite[] parts;
	public boolean hasTarget;
	public SpriteSheet sprite;

	public Cell stage;
	public Creature owner;

	/**
	 * The three tables are indexed by type, so non-100 types must be 0 to 13. For type 2, count
	 * becomes counter and frameIndex = 5 - count, so count 3 gives frameIndex 2; only counts 1 to
	 * 5 keep getExtent inside offsets.
	 */
	public Creature(Cell cell, int type, int count) {
		stage = cell;
		this.type = type;
		mode = 0;
		if (type == 100) {
			anchorX = stage.pixelX;
			bottom = stage.pixelY;
			slack = 0;
			cellSize = 42;
			stepSize = 0;
			raise = 0;
			extent = 0;
			padding = 0;
			isFixed = false;
			frame = 0;
		}
		else {
			switch (type) {
			case 2:
				counter = count;
				frameIndex = 5 - counter;
			break;
			}
		isFixed = GameScreen.isPlainTile(type);
		raise = 6;
		stepSize = new int[] {1, 2, 1, 1, 1, 1, 0, 1, 2, 1, 1, 2, 2, 2}[type];
		extent = new int[] {5, 3,  0, 0, 0, 0, 0, 3, 0, 0, 3, 9, 9, 9}[type];
		padding = new int[]{1, 5, 4, 1, 1, 2, 0, 1, 1, 2, 2, 9, 9, 9}[type];
		}
	}

	/**
	 * Any exception here is swallowed, leaving the fields as far as they were set.
	 */
	public final void setupTile() {
		try
		{
			frame = 0;
			if (isFixed) {
				sprite = GameScreen.getTileSheet(type);
				frameWidth = sprite.width;
				frameHeight = sprite.height;
			} else {
				parts = GameScreen.getTileFrames(type);
				frameWidth = parts[0].width;
				frameHeight = parts[0].height;
			}
	
			cellSize = frameWidth;
			// Vertical room left over after the extent and padding; half of it shifts the image
			// up. Example: type 0 (extent 5, padding 1) with a 30-pixel frame gives slack 24, so
			// top = pixelY + 49 - 5 - 12 = pixelY + 32 and bottom = top + 5.
			slack = frameHeight - (getExtent() + padding);
			top = stage.pixelY + 49 - getExtent() - (slack / 2);
			// Centres the frame in a 42-pixel cell, so a 30-pixel-wide frame gets left = pixelX +
			// 6.
			left = stage.pixelX + (42 - frameWidth) / 2;
			bottom = top + getExtent();
			anchorX = left;
			switch (type) {
			case 0:
				prepareTarget();
				break;
			case 3:
			case 4:
				initStacked();
				break;
			}
		}
		catch (Exception e){
			
		}
	}

	public final void draw(Graphics g) {
		try {
			switch (type) {
			case 0:
				// Alternates the upper frame between frame+1 and frame+2 every 8 ticks and draws
				// it raise pixels higher, before the base frame.
				int topFrame = frame + (tick % 16 < 8 ? 1 : 2);
				sprite.frames[topFrame].drawAt(g, left, top - raise);
				sprite.frames[frame].drawAt(g, left, top);
				break;
			case 5:
				// Once done is set by contact, type 5 is no longer drawn.
				if (!done) {
					parts[0].drawAt(g, anchorX, top);
				}
				break;
			case 11:
			case 12:
			case 13:
				sprite.frameIndex = frame + frameIndex;
				sprite.draw(g, left, top);
				// Only the resting frame gets an overlay: type 11 draws it 3 pixels lower, type 12
				// draws it 3 pixels higher, and type 13 draws none.
				if (frameIndex == 0) {
					Sprite overlay;
					switch (type) {
					case 11:
						overlay = sprite.frames[frame + 6];
						overlay.drawAt(g, left, top + 3);
						break;
					case 12:
						overlay = sprite.frames[frame + 5];
						overlay.drawAt(g, left, top - 3);
						break;
					}
				}
				break;
			case 10:
				// Flips between two frames every 4 ticks.
				if (tick % 8 < 4) {
					sprite.frames[frame].drawAt(g, left, top);
				} else {
					sprite.frames[frame + 1].drawAt(g, left, top);
				}
				break;
			default:
				// Fixed tiles select a frame on the shared sheet; the others index the parts
				// array, so frameIndex must stay below its length.
				if (isFixed) {
					sprite.frameIndex = frame + frameIndex;
					sprite.draw(g, left, top);
				} else {
					parts[frameIndex].drawAt(g, left, top);
				}
			}	
		}
		catch (Exception e){
			
		}
	}

	/**
	 * Advances one tick of the current state. Each sequence uses step as a counter and resets
	 * state, and usually mode, to 0 at its end.
	 */
	public final void animate() {
		if (state != 0) {
			switch (state) {
			// Bounce: wait one tick, rise by stepSize, then return to the starting height; state
			// 15 does exactly the same.
			case 1:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					top -= stepSize;
					step++;
					break;
				case 2:
					top += stepSize;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			// Dip: the mirror image of state 1, moving down then back up.
			case 2:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					top += stepSize;
					step++;
					break;
				case 2:
					top -= stepSize;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			// Loops step 0, 1, 2, 3, 0 with no end; update modes 3 and 4 act whenever step is back
			// at 0, and something else must clear the state.
			case 3:
				if (step < 3) {
					step++;
				} else {
					step = 0;
				}
				break;
			// Plays frames 1 to 3, then marks the object done and removes it from its cell, which
			// makes type 8 inactive.
			case 5:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					frameIndex = 1;
					step++;
					break;
				case 2:
					frameIndex = 2;
					step++;
					break;
				case 3:
					frameIndex = 3;
					step++;
					break;
				case 4:
					state = 0;
					step = 0;
					done = true;
					stage.clearItem();
					break;
				}
				break;
			case 6:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					frameIndex = 1;
					step++;
					break;
				case 2:
					frameIndex = 0;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			// Shows frame 0 for three ticks, then settles on frame 1; mode is not reset here.
			case 10:
				switch (step) {
				case 0:
					frameIndex = 0;
					step++;
					break;
				case 2:
					state = 0;
					frameIndex = 1;
					step = 0;
					break;
				default:
					step++;
					break;
				}
				break;
			case 11:
				switch (step) {
				case 0:
					frameIndex = 1;
					step++;
					break;
				case 1:
					frameIndex = 2;
					step++;
					break;
				case 2:
					frameIndex = 1;
					step++;
					break;
				case 3:
					frameIndex = 0;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			case 13:
				switch (step) {
				case 0:
					frameIndex = 2;
					step++;
					break;
				case 1:
					frameIndex = 1;
					step++;
					break;
				case 2:
					frameIndex = 2;
					step++;
					break;
				case 3:
					frameIndex = 0;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			case 12:
				switch (step) {
				case 0:
					frameIndex = 3;
					step++;
					break;
				case 1:
					frameIndex = 4;
					step++;
					break;
				case 2:
					frameIndex = 3;
					step++;
					break;

				case 3:
					frameIndex = 0;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			case 15:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					top -= stepSize;
					step++;
					break;
				case 2:
					top += stepSize;
					state = 0;
					mode = 0;
					step = 0;
					break;
				}
				break;
			// Dips like state 2 but also shows frame 1 at the bottom; mode is left untouched.
			case 16:
				switch (step) {
				case 0:
					step++;
					break;
				case 1:
					top += stepSize;
					frameIndex = 1;
					step++;
					break;
				case 2:
					top -= stepSize;
					frameIndex = 0;
					state = 0;
					step = 0;
					break;
				}
				break;
			}
		}
		// Type 1 falls back to its resting frame whenever it is idle.
		if (mode == 0 && frameIndex != 0 && type == 1) {
			frameIndex = 0;
		}
	}

	/**
	 * Outside the bonus room, finds this cell among the switches and checks it against collected
	 * (intro) or solved. If set, it swaps to the UI sheet and sets hasTarget, so contact no longer
	 * marks the object done.
	 */
	private void prepareTarget() {
		if (!GameScreen.inBonusRoom) {
			for (int i = 0; i < GameScreen.switches.length; i++) {
				if (GameScreen.switches[i] == stage) {
					if (GameScreen.inIntro) {
						if (GameScreen.collected[i]) {
							hasTarget = true;
							sprite = GameScreen.uiImage;
							return;
						}
					} else if (GameScreen.solved[i]) {
						hasTarget = true;
						sprite = GameScreen.uiImage;
						return;
					}
				}
			}
		}
	}

	/**
	 * Repeats the setup geometry from the sheet's first frame, reserving 4 extra pixels. Type 3
	 * sits 4 pixels higher and its bottom is 4 lower than type 4's. Both start on frame 1.
	 */
	private void initStacked() {
		frameWidth = sprite.frames[0].width;
		frameHeight = sprite.frames[0].height;
		cellSize = frameWidth;
		slack = frameHeight - (getExtent() + padding + 4);
		if (type == 4) {
			top = stage.pixelY + 49 - getExtent() - slack
					/ 2;
			left = stage.pixelX + (42 - frameWidth) / 2;
			bottom = top + getExtent();
		} else {
			top = stage.pixelY + 49 - getExtent() - slack
					/ 2 - 4;
			left = stage.pixelX + (42 - frameWidth) / 2;
			bottom = top + getExtent() + 4;
		}
		anchorX = left;
		frameIndex = 1;
	}

	/**
	 * Types 0 and 8 end once done; type 2 ends when its counter reaches 0; every other type stays
	 * active.
	 */
	public final boolean isActive(){
		boolean result = true;

		switch(type)
		{
		case 0:
			result = !done;
			break;
		case 2:
			result = counter > 0;
			break;
		case 8:
			result = !done;
			break;
		}

		return result;
	}
	
	/**
	 * Type 2 changes height with its frame, so its extent is looked up each time instead of
	 * cached.
	 */
	private int getExtent() {
		return type == 2 ? offsets[frameIndex] : extent;
	}

	/**
	 * Type 2 derives the bottom from the current extent; other types return the value fixed at
	 * setup or attach time.
	 */
	public final int getBottom() {
		return type != 2 ? bottom : top + getExtent();
	}
	
	public final int getSpan() {
		return type != 2 ? slack : frameHeight - (getExtent() + padding);
	}
	
	/**
	 * Puts the object's bottom at the swinger's feet (posY + ph) and centres it horizontally on
	 * the swinger.
	 */
	public final void attachTo(Swinger swinger) {
		top = swinger.posY + Swinger.ph - getExtent();
		left = swinger.posX - (cellSize - Swinger.pw) / 2;
		bottom = top + getExtent();
		anchorX = left;
	}

	/**
	 * Moving to a new cell clears the old cell's item before registering here. Passing null only
	 * drops the reference and leaves the old cell's item unchanged.
	 */
	public final void setStage(Cell cell) {
		if (cell != null){
			if (stage != cell){
				if (stage != null){
					stage.clearItem();
				}
				stage = cell;
				stage.setItem(this);
			}
		}
		else{
			stage = null;
		}
	}
	
	// Moves the character onto the owner's cell and starts the owner's animation.
	private void relocateToOwner(Swinger swinger) {
		swinger.cell = owner.stage;
		swinger.row = swinger.cell.column;
		swinger.column = swinger.cell.row;
		swinger.needsRefresh = false;
		swinger.nearby = false;
		swinger.overPlatform = false;
		swinger.posX = swinger.cell.pixelX + 9;
		swinger.posY = swinger.cell.item.getBottom() - Swinger.ph;
		owner.mode = 4;
		owner.state = 3;
	}

	/**
	 * From the cell's own item, touching means the swinger's feet are at or below the bottom, and
	 * isStatic true turns this check off. From the cell's edge item, touching means posY is no
	 * lower than bottom plus span. In mode 0, update therefore gets edge contacts as landings and
	 * own-cell contacts as contacts.
	 */
	private boolean isEstablished(Swinger swinger, boolean isStatic) {
		boolean result = false;

		if (swinger.cell.item == this) {
			if (!isStatic) {
				result = swinger.posY + Swinger.ph >= getBottom();
			}
		} else {
			if (swinger.cell.edgeItem == this) {
				result = swinger.posY <= getBottom() + getSpan();
			}
		}

		return result;
	}

	public final boolean isBusy() {
		if (state != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Mostly places the swinger at bottom plus span and starts a bounce; type 4 plays state 10
	 * instead. Types 11 and 13 only animate and leave the swinger where it is.
	 */
	private void handleLanding(Swinger swinger) {
		switch (type) {
		case 3:
		case 4:
			if (swinger.state == 1
					|| (swinger.state == 2 && !swinger.needsRefresh)) {
				if (type == 4) {
					state = 10;
					mode = 10;
					swinger.posY = getBottom() + getSpan();
					return;
				} else {
					swinger.posY = getBottom() + getSpan();
					mode = 1;
					state = 1;
				}
				return;
			}	
			break;
		case 6:
			if (swinger.state == 1) {
				swinger.posY = getBottom() + getSpan();
				return;
			}
			break;
		case 7:
			if (swinger.state == 1) {
				swinger.posY = getBottom() + getSpan();
				mode = 15;
				state = 15;
				return;
			}
			break;
		case 11:
		case 12:
		case 13:
			if (swinger.state == 1) {
				if (type != 12) {
					mode = 11;
					state = 11;
					return;
				} else {
					swinger.posY = getBottom() + getSpan();
					mode = 1;
					state = 1;
					return;
				}
			}
			break;
		default:
			if (swinger.state == 1) {
				swinger.posY = getBottom() + getSpan();
				state = 1;
				mode = 1;
			}
			break;
		}
	}

	public final void update(Swinger swinger) {
		if (type == 100) {
			// Type 100 only responds to edge contact and holds the swinger at its bottom.
			if (isEstablished(swinger, true)) {
				swinger.posY = bottom;
				return;
			}
		} else {
			// While the swinger is on this cell, its swing direction and angle pick mode 7 or mode
			// 8. Mode 7 leads to startGlide(3) and mode 8 to startGlide(4).
			if (type == 7 && swinger.cell.item == this){
				if (swinger.state == 4 && !swinger.clockwise) {
					mode = 7;
				} else if (swinger.state == 3 && swinger.angle < 90) {
					mode = 7;
				} else if (swinger.state == 4 && swinger.angle < 90) {
					mode = 8;
				} else if (swinger.state == 3 && !swinger.clockwise) {
					mode = 8;
				}
			}
			switch (mode) {
			case 0:
				if (swinger.state != 5) {
					if (isEstablished(swinger, true)) {
						handleLanding(swinger);
					} else if (isEstablished(swinger, false)) {
						handleContact(swinger);
					}
				}
				break;
			case 1:
				// Mirrors the bounce steps onto frames for type 3 only.
				if (type == 3) {
					switch (step) {
					case 1:
						frameIndex = 0;
						break;
					case 2:
						frameIndex = 1;
						break;
					}
				}
				break;
			case 2:
				switch (type) {
				case 4:
					switch (step) {
					case 1:
						frameIndex = 0;
						break;
					case 2:
						frameIndex = 1;
						break;
					}
					break;
				case 10:
					if (state == 0) {
						mode = 0;
					}					
					break;
				}
				break;
			case 3:
				// Waits for the state 3 loop to return to step 0, then hands the swinger to the
				// owner.
				if (step == 0) {
					relocateToOwner(swinger);
					mode = 0;
					state = 0;
				}
				break;
			case 4:
				// Remembers the last direction pressed while the owner's loop runs. At step 0,
				// down starts another relocation cycle, left or right go to the matching swinger
				// state, and anything else gives state 1.
				if (swinger.downPressed) {
					swinger.moveType = 2;
				} else if (swinger.upPressed) {
					swinger.moveType = 1;
				} else if (swinger.rightPressed) {
					swinger.moveType = 3;
				} else if (swinger.leftPressed) {
					swinger.moveType = 4;
				}
				if (step == 0) {
					mode = 0;
					state = 0;
					switch (swinger.moveType) {
					case 2:
						mode = 3;
						state = 3;
						swinger.moveType = 1;
						return;
					case 3:
					case 4:
						swinger.setState(swinger.moveType);
						return;
					default:
						swinger.setState(1);
						return;
					}
				}
				break;
			case 5:
				switch (step) {
				case 1:
					if (swinger.state == 1) {
						mode = 0;
						state = 2;
					}
					break;
				}
				break;
			case 7:
				if (isEstablished(swinger, false)) {
					if (!swinger.leftPressed && !swinger.upPressed
							&& !swinger.rightPressed) {
						// Glides only when no key is held and moveType is not 1, 3 or 4.
						switch (swinger.moveType) {
						case 1:
							break;
						case 3:
							break;
						case 4:
							break;
						default:
							swinger.startGlide(3);
						}
					}
					swinger.posY = getBottom() - Swinger.ph;
					mode = 0;
					state = 16;
				} else {
					// If contact is lost, the mode stays armed until the swinger reaches state 7
					// or 8.
					switch (swinger.state) {
					case 7:
					case 8:
						mode = 0;
						break;
					}
				}
				break;
			case 8:
				if (isEstablished(swinger, false)) {
					if (!swinger.leftPressed && !swinger.upPressed
							&& !swinger.rightPressed) {
						switch (swinger.moveType) {
						case 1:
							break;
						case 3:
							break;
						case 4:
							break;
						default:
							swinger.startGlide(4);
							break;
						}
					}
					swinger.posY = getBottom() - Swinger.ph;
					mode = 0;
					state = 16;
				} else {
					switch (swinger.state) {
					case 7:
					case 8:
						mode = 0;
						break;
					}
				}
				break;
			case 10:
				if (type == 3) {
					swinger.setState(5);
				} else if (step == 1) {
					swinger.posY = getBottom() + getSpan();
					swinger.setState(5);
				}
				break;
			// Resumes the swinger every tick until it leaves state 6.
			case 14:
				swinger.resume();
				if (swinger.state != 6) {
					mode = 0;
					return;
				}
				break;
			case 17:
				mode = 0;
				break;
			}
		}
	}

	/**
	 * Reacts to the swinger touching this object from its own cell. Mostly it places the swinger's
	 * feet on the object's bottom and picks an animation.
	 */
	private void handleContact(Swinger swinger) {
		switch (type) {
		case 0:
			swinger.posY = getBottom() - Swinger.ph;
			// A plain type 0 is consumed on its first contact; one with a target stays.
			if (!hasTarget) {
				done = true;
			}
			break;
		case 1:
			switch (swinger.state) {
			case 0:
				swinger.posY = getBottom() - Swinger.ph;
				if (!swinger.needsRefresh) {
					mode = 2;
					state = 2;
				}
				break;
			case 1:
				swinger.posY = getBottom() - Swinger.ph + 2;
				mode = 13;
				state = 13;
				break;
			default:
				fallBack(swinger, false);
				break;
			}
			break;
		case 2:
			// Each contact uses one charge. Example: counter 2 becomes 1 with frameIndex 4; the
			// next contact makes it 0 and inactive, and frameIndex stays 4.
			if (counter > 0) {
				counter--;
				if (isActive()) {
					frameIndex = 5 - counter;
				}
				if (swinger.state == 0) {
					swinger.groundY = getBottom() - Swinger.ph;
				}
			}
			fallBack(swinger, false);

			break;
		case 3:
			swinger.posY = getBottom() - Swinger.ph - 4;
			state = 10;
			mode = 10;
			return;
		case 4:
			swinger.posY = getBottom() - Swinger.ph + 4;
			if (!swinger.needsRefresh) {
				mode = 2;
				state = 2;
			}
			break;
		case 5:
			if (!done) {
				done = true;
			}
			swinger.posY = getBottom() - Swinger.ph;
			return;
		case 6:
			swinger.posY = getBottom() - Swinger.ph;
			swinger.setState(9);
			swinger.cloud = this;
			// No case in update handles mode 9, so contact checks stop until mode is changed
			// elsewhere.
			mode = 9;
			break;
		case 7:
			switch (swinger.state) {
			case 0:
				swinger.posY = getBottom() - Swinger.ph;
				state = 6;
				break;
			case 1:
				swinger.posY = getBottom() - Swinger.ph;
				state = 16;
				break;
			default:
				swinger.posY = getBottom() - Swinger.ph;
				state = 16;
				break;
			}
			break;
		case 8:
			// Only a swinger standing still (state 0, moveType 0) starts the sinking sequence of
			// state 5.
			if (swinger.state == 0 && swinger.moveType == 0) {
				swinger.posY = getBottom() - Swinger.ph;
				state = 5;
				mode = 5;
			} else {
				fallBack(swinger, false);
			}
			break;
		case 9:
			swinger.posY = getBottom() - Swinger.ph;
			if (swinger.state != 1) {
				if (!swinger.upPressed && swinger.moveType != 1) {
					swinger.setPaused(false);
					mode = 14;
				} else {
					swinger.setState(1);
				}
				return;
			}
			break;
		case 10:
			if (swinger.state == 0) {
				swinger.posY = getBottom() - Swinger.ph;
				swinger.setPaused(false);
				mode = 3;
				state = 3;
			} else {
				fallBack(swinger, false);
			}
			break;
		case 11:
		case 12:
		case 13:
			switch (swinger.state) {
			case 0:
				if (type != 12 && type != 13) {
					fallBack(swinger, true);
					break;
				}
				// Types 12 and 13 drop the swinger only when down is pressed or moveType is 12;
				// otherwise the object just dips.
				if (swinger.moveType != 12 && !swinger.downPressed) {
					fallBack(swinger, true);
					break;
				}
				mode = 12;
				state = 12;
				swinger.startFalling();
				break;
			case 2:
				mode = 12;
				state = 12;
				swinger.startFalling();
				break;
			default:
				fallBack(swinger, false);
				break;
			}
		}
	}

	/**
	 * Places the swinger on the object and starts the dip. When checkRefresh is true, a swinger
	 * that needsRefresh gets no dip.
	 */
	private void fallBack(Swinger swinger, boolean checkRefresh) {
		swinger.posY = getBottom() - Swinger.ph;
		if (!checkRefresh || !swinger.needsRefresh) {
			mode = 2;
			state = 2;
		}
	}
}
