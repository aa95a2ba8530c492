/*
 * Models one obstacle on a board cell, or an image-less border marker (type -100) at the outer row
 * edges. Cell.update calls update on each pass with the Swinger. The type chooses a handler, which
 * acts when the swinger is over a platform and pressing against this actor as its stage's front or
 * back actor: it snaps swinger.posX to the actor's edge and sets phase and state. A nonzero state
 * makes isMoving true, and advance then plays a short frame or offset animation back to state 0.
 * reloadFrames must run before drawing or measuring, because it loads the images and computes
 * drawX, drawY, x and width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {

	/**
	 * Codes -1 to -8 index the per-type tables through -type. Type -100 skips those tables.
	 */
	public final int type;

	/**
	 * Index into frames, or copied into sheet.frameIndex when usesSheet is true.
	 */
	public int frame;
	public int state;
	/**
	 * Counts calls within the current advance animation and returns to 0 when the animation ends.
	 */
	public int stepIndex;
	/**
	 * Handler sub-state; only phase 0 reacts to a new approach by the swinger.
	 */
	public int phase;

	public Sprite frames[];
	public SpriteSheet sheet;
	public final boolean usesSheet;

	public int drawX;
	public int drawY;

	public int imageWidth;
	public int imageHeight;

	/**
	 * Pixels trimmed from the image edges to form the hit box; type -2 reads them per frame from
	 * the tables below instead.
	 */
	public final int leftInset;
	public final int rightInset;

	public final int labelY;
	public final int labelOffsetX;

	public int width;
	public Cell cell;

	public final int moveStep;
	public int x;

	/**
	 * For type -2 the index is frame = 4 - count, so counts 4 down to 1 read entries 0 to 3.
	 */
	public static final int leftInsetTable[] = new int[] {2, 3, 4, 5};
	/**
	 * Same array object, so type -2 always has equal left and right insets.
	 */
	public static final int rightInsetTable[] = leftInsetTable;

	/**
	 * Set while checkPassing sees an overlap; checkScore clears it once the overlap ends.
	 */
	public boolean scored;
	/**
	 * Remaining uses for types -2 and -6. At 0, isActive turns false and Cell replaces or removes
	 * the actor.
	 */
	public int count;

	public Actor(Cell cell, int type, int count) {
		this.frame = 0;
		this.state = 0;
		this.stepIndex = 0;
		this.cell = cell;
		this.type = type;
		this.phase = 0;
		// The border marker loads no images; initPosition gives it only x and width from the cell.
		if (this.type == -100) {
			initPosition();
			this.moveStep = 0;
			this.leftInset = 0;
			this.rightInset = 0;
			this.labelY = 0;
			this.labelOffsetX = 0;
			this.usesSheet = false;
		}
		else {
			switch (this.type) {
				case -6:
					this.count = count;
					break;
				case -4:
					this.frame = 1;
					break;
				case -2:
					this.count = count;
					// For example, count 3 gives frame 1.
					this.frame = 4 - this.count;
					break;
				default:
					break;
			}
			this.labelY = 22;
			this.labelOffsetX = 5;
			this.usesSheet = GameScreen.isPlainTile(this.type);
			// Tables are indexed by the negated type
			this.moveStep = new int[] {0, 1, 1, 0, 0, 0, 0, 1, 1}[-this.type];
			this.leftInset = new int[] {0, 3, 0, 2, 3, 2, 0, 3, 3}[-this.type];
			this.rightInset = new int[] {0, 3, 0, 2, 2, 2, 0, 3, 3}[-this.type];
		}
	}

	public final void update(Swinger swinger) {
		switch (this.type) {
			// Types -7 and -8 share handleSpin, which checks the type itself to decide which side
			// may trigger it.
			case -100:
				handleArc(swinger);
				break;
			case -8:
				handleSpin(swinger);
				break;
			case -7:
				handleSpin(swinger);
				break;
			case -6:
				checkScore(swinger);
				break;
			case -5:
				handleSlide(swinger);
				break;
			case -4:
				handleClimb(swinger);
				break;
			case -3:
				handleLanding(swinger);
				break;
			case -2:
				handleJumpState(swinger);
				break;
			case -1:
				handleDrop(swinger);
				break;
		}
	}

	/**
	 * The first checkPassing call sets scored on overlap. The second detects that a marked overlap
	 * has ended, so count drops exactly once per pass, after the swinger leaves the hit box.
	 */
	private void checkScore(Swinger swinger) {
		switch (this.phase) {
			case 0:
			{
				checkPassing(swinger);
				if (this.scored && !checkPassing(swinger)) {
					decrementCount();
					this.scored = false;
				}
				break;
			}
		}
	}

	/**
	 * In phase 0, a swinger in state 3 or 7 against this front actor is placed Swinger.pw to its
	 * left. In state 4 or 8 against this back actor it is placed 2 px past its right edge. Both
	 * cases start state 4. Phase 4 keeps re-snapping and sets the swinger to state 5.
	 */
	private void handleClimb(Swinger swinger) {
		if (this.phase == 0) {
			if (!swinger.overPlatform) {
			}
			else if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
				swinger.posX = getX() - Swinger.pw;
				this.state = 4;
				this.phase = 4;
			}
			else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
				swinger.posX = getX() + getWidth() + 2;
				this.state = 4;
				this.phase = 4;
			}
		}
		else if (this.phase == 4) {
			if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
				swinger.posX = getX() + getWidth() + 2;
			}
			if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
				swinger.posX = getX() - Swinger.pw;
			}
			swinger.setState(5);
		}
	}

	/**
	 * Each trigger consumes one count through updateFrameCount and clears overPlatform.
	 * Approaching from the front sets state 2, and from the back state 1. advance later resets
	 * phase to 0.
	 */
	private void handleJumpState(Swinger swinger) {
		switch (this.phase) {
			case 0:
				if (!swinger.overPlatform) {
					break;
				}
				if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
					swinger.posX = getX() - Swinger.pw;
					swinger.overPlatform = false;
					this.phase = 2;
					this.state = 2;
					updateFrameCount();
				}
				else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
					swinger.posX = getX() + getWidth();
					swinger.overPlatform = false;
					this.phase = 1;
					this.state = 1;
					updateFrameCount();
				}
		}
	}

	/**
	 * Type -8 triggers only from the front side and type -7 only from the back side. The swinger
	 * is placed flush against the edge.
	 */
	private void handleSpin(Swinger swinger) {
		if (this.phase == 0) {
			if (!swinger.overPlatform) {
			}
			else if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this && this.type == -8) {
				swinger.posX = getX() - Swinger.pw;
				swinger.overPlatform = false;
				this.phase = 2;
				this.state = 2;
			}
			else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this && this.type == -7) {
				swinger.posX = getX() + getWidth();
				swinger.overPlatform = false;
				this.phase = 1;
				this.state = 1;
			}
		}
	}

	/**
	 * Reads swinger.cell, not currStage. Example with x 50 and width 20: from the front it
	 * overlaps once posX + pw >= 50, and from the back once posX <= 70.
	 */
	private boolean checkPassing(Swinger swinger) {
		boolean passing = false;
		if (swinger.cell.frontActor == this) {
			if (swinger.state == 3 || swinger.state == 7) {
				passing = (swinger.posX + Swinger.pw) >= getX();
			}
		}
		else if (swinger.cell.backActor == this && (swinger.state == 4 || swinger.state == 8)) {
			passing = swinger.posX <= getX() + getWidth();
		}
		if (passing && !this.scored) {
			this.scored = true;
		}
		return passing;
	}

	private void decrementCount() {
		if (this.count > 0) {
			this.count--;
		}
	}

	/**
	 * Example: count 3 becomes 2 and frame becomes 2. When count reaches 0 the frame is left
	 * unchanged, so it stays within the four inset entries.
	 */
	private void updateFrameCount() {
		if (this.count > 0) {
			this.count--;
			if (isActive()) {
				this.frame = 4 - this.count;
			}
		}
	}

	private int getRightInset() {
		if (this.type == -2) {
			return rightInsetTable[this.frame];
		}
		return this.rightInset;
	}

	private int getLeftInset() {
		if (this.type == -2) {
			return leftInsetTable[this.frame];
		}
		return this.leftInset;
	}

	/**
	 * Type -6 derives its edge from drawX on every call. Other types return x cached by the load
	 * methods, so drawX nudges from advance leave their hit box unmoved.
	 */
	public final int getX() {
		if (this.type == -6) {
			return this.drawX + getLeftInset();
		}
		return this.x;
	}

	public final int getWidth() {
		if (this.type == -6) {
			// Type -6 has both insets 0, so this equals imageWidth, the summed width of its two
			// frames.
			return this.imageWidth - (getLeftInset() + getRightInset());
		}
		return this.width;
	}

	/**
	 * Needs frames with at least two entries, which only loadPair supplies. Draws frames[1] and
	 * prints count labelY px below it.
	 */
	public final void drawLabel(Graphics g) {
		this.frames[1].drawAt(g, this.drawX + this.labelOffsetX, this.drawY);
		GameUtil.drawString(g, "" + this.count, 0,
				this.drawX + this.labelOffsetX, this.drawY + this.labelY, 0);
	}

	public final boolean isActive() {
		switch (this.type) {
			case -2:
			case -6:
				if (this.count > 0) {
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	/**
	 * Snaps the swinger flush to the edge and starts state 2 from the front or state 1 from the
	 * back. advance then nudges the drawing and resets phase.
	 */
	private void handleDrop(Swinger swinger) {
		if (this.phase == 0) {
			if (!swinger.overPlatform) {
			}
			else if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
				swinger.posX = getX() - Swinger.pw;
				this.phase = 2;
				this.state = 2;
				swinger.overPlatform = false;
			}
			else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
				swinger.posX = getX() + getWidth();
				this.phase = 1;
				this.state = 1;
				swinger.overPlatform = false;
			}
		}
	}

	/**
	 * Places the swinger 2 px into the actor from the front or 3 px into it from the back, pauses
	 * it, clears pendingAction and sets pose frame 5 or 4. This.state is not set, so isMoving
	 * stays false. Phase 3 lasts until the swinger leaves state 6, presses down or gets moveType
	 * 2.
	 */
	private void handleLanding(Swinger swinger) {
		switch (this.phase) {
			case 0:
				if (!swinger.overPlatform) {
					break;
				}
				if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
					swinger.posX = (getX() - Swinger.pw) + 2;
					swinger.setPaused(true);
					swinger.pendingAction = -1;
					this.phase = 3;
					swinger.pose.frameIndex = 5;
				}
				else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
					swinger.posX = (getX() + getWidth()) - 3;
					swinger.setPaused(true);
					swinger.pendingAction = -1;
					this.phase = 3;
					swinger.pose.frameIndex = 4;
				}
				break;
			case 3:
				if (swinger.state != 6 || swinger.downPressed || swinger.moveType == 2) {
					this.phase = 0;
				}
				break;
		}
	}

	/**
	 * Places the swinger 3 px inside the edge and switches it to the opposite moving state: 8 from
	 * the front, 7 from the back. State 5 then plays frames 3, 2, 1, 0 in advance.
	 */
	private void handleSlide(Swinger swinger) {
		if (this.phase == 0) {
			if (!swinger.overPlatform) {
			}
			else if ((swinger.state == 3 || swinger.state == 7) && swinger.currStage.frontActor == this) {
				swinger.posX = (getX() - Swinger.pw) + 3;
				this.state = 5;
				this.phase = 5;
				swinger.setState(8);
				swinger.overPlatform = false;
			}
			else if ((swinger.state == 4 || swinger.state == 8) && swinger.currStage.backActor == this) {
				swinger.posX = (getX() + getWidth()) - 3;
				this.state = 5;
				this.phase = 5;
				swinger.setState(7);
				swinger.overPlatform = false;
			}
		}
	}

	public final void drawSprite(Graphics g) {
		if (this.type != -100) {
			if (this.usesSheet) {
				this.sheet.frameIndex = this.frame;
				this.sheet.draw(g, this.drawX, this.drawY);
			}
			else {
				this.frames[this.frame].drawAt(g, this.drawX, this.drawY);
			}
		}
	}


	public final boolean isMoving() {
		if (this.state != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only states 3 and 4 trigger it. Example: targetX 100 and posX 80 give an angle of 110 from
	 * the front and 70 from the back.
	 */
	private void handleArc(Swinger swinger) {
		if (!swinger.overPlatform) {
		}
		else if (swinger.state == 3 && swinger.currStage.frontActor == this) {
			swinger.posX = getX() - Swinger.pw;
			swinger.overPlatform = false;
			swinger.angle = 90 + (swinger.targetX - swinger.posX);
		}
		else if (swinger.state == 4 && swinger.currStage.backActor == this) {
			swinger.posX = getX() + getWidth();
			swinger.overPlatform = false;
			swinger.angle = 90 - (swinger.targetX - swinger.posX);
		}
	}

	/**
	 * Type -6 loads two side-by-side frames, type -4 a sheet, and every other type goes through
	 * loadSingle.
	 */
	public final void reloadFrames() {
		switch (this.type) {
			case -6:
				loadPair();
				return;
			case -4:
				loadSprite();
				return;
		}
		loadSingle();
	}

	/**
	 * Centres the hit box on the cell's right border, so x + width / 2 = pixelX + 42, and centres
	 * the image in the 49 px cell height. Example: imageWidth 30 with insets 3 and 3 gives width
	 * 24, drawX pixelX + 27 and x pixelX + 30; an image height of 29 gives drawY pixelY + 10.
	 */
	private void loadSingle() {
		if (this.usesSheet) {
			this.sheet = GameScreen.getMonsterSheet(this.type);
			this.imageWidth = this.sheet.width;
			this.imageHeight = this.sheet.height;
		}
		else {
			this.frames = GameScreen.getMonsterFrames(this.type);
			this.imageWidth = this.frames[0].width;
			this.imageHeight = this.frames[0].height;
		}
		this.width = this.imageWidth - (getRightInset() + getLeftInset());
		this.drawY = this.cell.pixelY + (49 - this.imageHeight) / 2;
		this.drawX = this.cell.pixelX + 42 - getLeftInset() - this.width / 2;
		this.x = this.drawX + getLeftInset();
	}

	/**
	 * Frames 0 and 1 sit side by side, so their widths add up. The height comes from frame 0.
	 */
	private void loadPair() {
		this.frames = GameScreen.getMonsterFrames(this.type);
		this.imageWidth = this.frames[0].width + this.frames[1].width;
		this.imageHeight = this.frames[0].height;
		this.width = this.imageWidth - (getRightInset() + getLeftInset());
		this.drawY = this.cell.pixelY + (49 - this.imageHeight) / 2;
		this.drawX = this.cell.pixelX + 42 - getLeftInset() - this.width / 2;
		this.x = this.drawX + getLeftInset();
	}

	/**
	 * A 5 px marker is centred on the left border (pixelX) in the first row and on the right
	 * border (pixelX + 42) in the last row. Cell creates markers only in those rows.
	 */
	private void initPosition() {
		this.width = 5;
		if (this.cell.isFirstRow()) {
			this.x = this.cell.pixelX - this.width / 2;
		}
		if (!this.cell.isLastRow()) {
		}
		else {
			this.x = this.cell.pixelX + 42 - this.width / 2;
		}
	}

	/**
	 * Trims 2 px beyond the insets. Type -4 has insets 3 and 2, so an image 27 px wide gives a
	 * width of 20.
	 */
	private void loadSprite() {
		this.sheet = GameScreen.getMonsterSheet(this.type);
		this.imageWidth = this.sheet.width;
		this.width = this.imageWidth - (getRightInset() + getLeftInset() + 2);
		this.imageHeight = this.sheet.height;
		this.drawY = this.cell.pixelY + (49 - this.imageHeight) / 2;
		this.drawX = this.cell.pixelX + 42 - getLeftInset() - this.width / 2;
		this.x = this.drawX + getLeftInset();
	}

	/**
	 * State 4 takes three calls, frame 0 then frame 1. State 5 takes four calls, frames 3 to 0.
	 * States 1 and 2 take three calls: they shift drawX by moveStep left (state 1) or right (state
	 * 2) on the second call and restore it on the third. Every path ends in state 0.
	 */
	public final void advance() {
		switch (this.state) {
			case 4:
				switch (this.stepIndex) {
					case 0:
						this.frame = 0;
						break;
					case 2:
						this.frame = 1;
						this.state = 0;
						this.stepIndex = 0;
						return;
				}
				this.stepIndex++;
				break;
				case 5:
					switch (this.stepIndex) {
						case 0:
							this.frame = 3;
							this.stepIndex++;
							return;
						case 1:
							this.frame = 2;
							this.stepIndex++;
							return;
						case 2:
							this.frame = 1;
							this.stepIndex++;
							return;
						case 3:
							this.frame = 0;
							this.phase = 0;
							this.state = 0;
							this.stepIndex = 0;
							break;
					}
					return;
				case 1:
					switch (this.stepIndex) {
						case 0:
							this.stepIndex++;
							return;
						case 1:
							this.drawX -= this.moveStep;
							this.stepIndex++;
							return;
						case 2:
							this.drawX += this.moveStep;
							this.phase = 0;
							this.state = 0;
							this.stepIndex = 0;
							break;
					}
					return;
				case 2:
					switch (this.stepIndex) {
						case 0:
							this.stepIndex++;
							return;
						case 1:
							this.drawX += this.moveStep;
							this.stepIndex++;
							return;
						case 2:
							this.drawX -= this.moveStep;
							this.phase = 0;
							this.state = 0;
							this.stepIndex = 0;
							break;
					}
					return;
		}
	}
}
