package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature {

	public static int[] offsets = {0, 0, 0, 1, 1};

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
	public int mode = 0;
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

	public Creature(Cell cell0, int type0, int i) {
		stage = cell0;
		type = type0;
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
				counter = i;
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

	public final void setupTile() {
		try
		{
			frame = 0;
			if (isFixed) {
				sprite = GameScreen.getTileName(type);
				frameWidth = sprite.width;
				frameHeight = sprite.height;
			} else {
				parts = GameScreen.getTileFrames(type);
				frameWidth = parts[0].width;
				frameHeight = parts[0].height;
			}
	
			cellSize = frameWidth;
			slack = frameHeight - (getExtent() + padding);
			top = stage.pixelY + 49 - getExtent() - (slack / 2);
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

	public final void draw(Graphics graphics0) {
		try {
			switch (type) {
			case 0:
				int i3 = frame + (tick % 16 < 8 ? 1 : 2);
				sprite.frames[i3].drawAt(graphics0, left, top - raise);
				sprite.frames[frame].drawAt(graphics0, left, top);
				break;
			case 5:
				if (!done) {
					parts[0].drawAt(graphics0, anchorX, top);
				}
				break;
			case 11:
			case 12:
			case 13:
				sprite.frameIndex = frame + frameIndex;
				sprite.draw(graphics0, left, top);
				if (frameIndex == 0) {
					Sprite sprite1;
					switch (type) {
					case 11:
						sprite1 = sprite.frames[frame + 6];
						sprite1.drawAt(graphics0, left, top + 3);
						break;
					case 12:
						sprite1 = sprite.frames[frame + 5];
						sprite1.drawAt(graphics0, left, top - 3);
						break;
					}
				}
				break;
			case 10:
				if (tick % 8 < 4) {
					sprite.frames[frame].drawAt(graphics0, left, top);
				} else {
					sprite.frames[frame + 1].drawAt(graphics0, left, top);
				}
				break;
			default:
				if (isFixed) {
					sprite.frameIndex = frame + frameIndex;
					sprite.draw(graphics0, left, top);
				} else {
					parts[frameIndex].drawAt(graphics0, left, top);
				}
			}	
		}
		catch (Exception e){
			
		}
	}

	public final void animate() {
		if (state != 0) {
			switch (state) {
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
			case 3:
				if (step < 3) {
					step++;
				} else {
					step = 0;
				}
				break;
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
		if (mode == 0 && frameIndex != 0 && type == 1) {
			frameIndex = 0;
		}
	}

	private void prepareTarget() {
		if (!GameScreen.editMode) {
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
	
	private int getExtent() {
		return type == 2 ? offsets[frameIndex] : extent;
	}

	public final int getBottom() {
		return type != 2 ? bottom : top + getExtent();
	}
	
	public final int getSpan() {
		return type != 2 ? slack : frameHeight - (getExtent() + padding);
	}
	
	public final void attachTo(Swinger chr0) {
		top = chr0.posY + 31 - getExtent();
		left = chr0.posX - (cellSize - 24) / 2;
		bottom = top + getExtent();
		anchorX = left;
	}

	public final void setStage(Cell stage0) {
		if (stage0 != null){
			if (stage != stage0){
				if (stage != null){
					stage.clearItem();
				}
				stage = stage0;
				stage.setItem(this);
			}
		}
		else{
			stage = null;
		}
	}
	
	// Moves the character onto the owner's cell and starts the owner's animation.
	private void relocateToOwner(Swinger chr0) {
		chr0.cell = owner.stage;
		chr0.row = chr0.cell.column;
		chr0.column = chr0.cell.row;
		chr0.needsRefresh = false;
		chr0.nearby = false;
		chr0.overPlatform = false;
		chr0.posX = chr0.cell.pixelX + 9;
		chr0.posY = chr0.cell.item.getBottom() - 31;
		owner.mode = 4;
		owner.state = 3;
	}

	private boolean isEstablished(Swinger chr0, boolean isStatic) {
		boolean result = false;

		if (chr0.cell.item == this) {
			if (!isStatic) {
				result = chr0.posY + 31 >= getBottom();
			}
		} else {
			if (chr0.cell.edgeItem == this) {
				result = chr0.posY <= getBottom() + getSpan();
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
	
	private void handleLanding(Swinger chr0) {
		switch (type) {
		case 3:
		case 4:
			if (chr0.state == 1
					|| (chr0.state == 2 && !chr0.needsRefresh)) {
				if (type == 4) {
					state = 10;
					mode = 10;
					chr0.posY = getBottom() + getSpan();
					return;
				} else {
					chr0.posY = getBottom() + getSpan();
					mode = 1;
					state = 1;
				}
				return;
			}	
			break;
		case 6:
			if (chr0.state == 1) {
				chr0.posY = getBottom() + getSpan();
				return;
			}
			break;
		case 7:
			if (chr0.state == 1) {
				chr0.posY = getBottom() + getSpan();
				mode = 15;
				state = 15;
				return;
			}
			break;
		case 11:
		case 12:
		case 13:
			if (chr0.state == 1) {
				if (type != 12) {
					mode = 11;
					state = 11;
					return;
				} else {
					chr0.posY = getBottom() + getSpan();
					mode = 1;
					state = 1;
					return;
				}
			}
			break;
		default:
			if (chr0.state == 1) {
				chr0.posY = getBottom() + getSpan();
				state = 1;
				mode = 1;
			}
			break;
		}
	}

	public final void update(Swinger chr0) {
		if (type == 100) {
			if (isEstablished(chr0, true)) {
				chr0.posY = bottom;
				return;
			}
		} else {
			if (type == 7 && chr0.cell.item == this){
				if (chr0.state == 4 && !chr0.clockwise) {
					mode = 7;
				} else if (chr0.state == 3 && chr0.angle < 90) {
					mode = 7;
				} else if (chr0.state == 4 && chr0.angle < 90) {
					mode = 8;
				} else if (chr0.state == 3 && !chr0.clockwise) {
					mode = 8;
				}
			}
			switch (mode) {
			case 0:
				if (chr0.state != 5) {
					if (isEstablished(chr0, true)) {
						handleLanding(chr0);
					} else if (isEstablished(chr0, false)) {
						handleContact(chr0);
					}
				}
				break;
			case 1:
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
				if (step == 0) {
					relocateToOwner(chr0);
					mode = 0;
					state = 0;
				}
				break;
			case 4:
				if (chr0.downPressed) {
					chr0.moveType = 2;
				} else if (chr0.upPressed) {
					chr0.moveType = 1;
				} else if (chr0.rightPressed) {
					chr0.moveType = 3;
				} else if (chr0.leftPressed) {
					chr0.moveType = 4;
				}
				if (step == 0) {
					mode = 0;
					state = 0;
					switch (chr0.moveType) {
					case 2:
						mode = 3;
						state = 3;
						chr0.moveType = 1;
						return;
					case 3:
					case 4:
						chr0.setState(chr0.moveType);
						return;
					default:
						chr0.setState(1);
						return;
					}
				}
				break;
			case 5:
				switch (step) {
				case 1:
					if (chr0.state == 1) {
						mode = 0;
						state = 2;
					}
					break;
				}
				break;
			case 7:
				if (isEstablished(chr0, false)) {
					if (!chr0.leftPressed && !chr0.upPressed
							&& !chr0.rightPressed) {
						switch (chr0.moveType) {
						case 1:
							break;
						case 3:
							break;
						case 4:
							break;
						default:
							chr0.startGlide(3);
						}
					}
					chr0.posY = getBottom() - 31;
					mode = 0;
					state = 16;
				} else {
					switch (chr0.state) {
					case 7:
					case 8:
						mode = 0;
						break;
					}
				}
				break;
			case 8:
				if (isEstablished(chr0, false)) {
					if (!chr0.leftPressed && !chr0.upPressed
							&& !chr0.rightPressed) {
						switch (chr0.moveType) {
						case 1:
							break;
						case 3:
							break;
						case 4:
							break;
						default:
							chr0.startGlide(4);
							break;
						}
					}
					chr0.posY = getBottom() - 31;
					mode = 0;
					state = 16;
				} else {
					switch (chr0.state) {
					case 7:
					case 8:
						mode = 0;
						break;
					}
				}
				break;
			case 10:
				if (type == 3) {
					chr0.setState(5);
				} else if (step == 1) {
					chr0.posY = getBottom() + getSpan();
					chr0.setState(5);
				}
				break;
			case 14:
				chr0.resume();
				if (chr0.state != 6) {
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

	private void handleContact(Swinger chr0) {
		switch (type) {
		case 0:
			chr0.posY = getBottom() - 31;
			if (!hasTarget) {
				done = true;
			}
			break;
		case 1:
			switch (chr0.state) {
			case 0:
				chr0.posY = getBottom() - 31;
				if (!chr0.needsRefresh) {
					mode = 2;
					state = 2;
				}
				break;
			case 1:
				chr0.posY = getBottom() - 31 + 2;
				mode = 13;
				state = 13;
				break;
			default:
				fallBack(chr0, false);
				break;
			}
			break;
		case 2:
			if (counter > 0) {
				counter--;
				if (isActive()) {
					frameIndex = 5 - counter;
				}
				if (chr0.state == 0) {
					chr0.groundY = getBottom() - 31;
				}
			}
			fallBack(chr0, false);

			break;
		case 3:
			chr0.posY = getBottom() - 31 - 4;
			state = 10;
			mode = 10;
			return;
		case 4:
			chr0.posY = getBottom() - 31 + 4;
			if (!chr0.needsRefresh) {
				mode = 2;
				state = 2;
			}
			break;
		case 5:
			if (!done) {
				done = true;
			}
			chr0.posY = getBottom() - 31;
			return;
		case 6:
			chr0.posY = getBottom() - 31;
			chr0.setState(9);
			chr0.cloud = this;
			mode = 9;
			break;
		case 7:
			switch (chr0.state) {
			case 0:
				chr0.posY = getBottom() - 31;
				state = 6;
				break;
			case 1:
				chr0.posY = getBottom() - 31;
				state = 16;
				break;
			default:
				chr0.posY = getBottom() - 31;
				state = 16;
				break;
			}
			break;
		case 8:
			if (chr0.state == 0 && chr0.moveType == 0) {
				chr0.posY = getBottom() - 31;
				state = 5;
				mode = 5;
			} else {
				fallBack(chr0, false);
			}
			break;
		case 9:
			chr0.posY = getBottom() - 31;
			if (chr0.state != 1) {
				if (!chr0.upPressed && chr0.moveType != 1) {
					chr0.setPaused(false);
					mode = 14;
				} else {
					chr0.setState(1);
				}
				return;
			}
			break;
		case 10:
			if (chr0.state == 0) {
				chr0.posY = getBottom() - 31;
				chr0.setPaused(false);
				mode = 3;
				state = 3;
			} else {
				fallBack(chr0, false);
			}
			break;
		case 11:
		case 12:
		case 13:
			switch (chr0.state) {
			case 0:
				if (type != 12 && type != 13) {
					fallBack(chr0, true);
					break;
				}
				if (chr0.moveType != 12 && !chr0.downPressed) {
					fallBack(chr0, true);
					break;
				}
				mode = 12;
				state = 12;
				chr0.startFalling();
				break;
			case 2:
				mode = 12;
				state = 12;
				chr0.startFalling();
				break;
			default:
				fallBack(chr0, false);
				break;
			}
		}
	}

	private void fallBack(Swinger chr0, boolean checkRefresh) {
		chr0.posY = getBottom() - 31;
		if (!checkRefresh || !chr0.needsRefresh) {
			mode = 2;
			state = 2;
		}
	}
}
