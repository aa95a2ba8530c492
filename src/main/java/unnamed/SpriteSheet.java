/*
 * Loads a grid of frames described by a binary map resource named after the sheet. Frames are cut
 * from one PNG or, if that image cannot be loaded, taken from one PNG per frame. The map gives
 * column and row counts and a shared cell size, then for each frame a source rectangle and an
 * offset, which align uses to place the frame inside the cell. draw renders the frame chosen by
 * frameIndex.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet extends Widget {

	public Sprite frames[];
	public int columns;
	public int rows;
	public int frameIndex;

	public int offsets[][];

	public SpriteSheet(String name) {
		this(name, "/" + name, "/" + name + ".png");
	}

	private SpriteSheet(String name, String mapPath, String imagePath) {
		Sprite sprite = null;
		try {
			// A failed load leaves sprite null, which makes loadSheet read per-frame files
			// instead.
			sprite = new Sprite(imagePath);
		}
		catch (Exception exception) {
		}
		loadSheet(name, mapPath, sprite);
	}

	private void loadSheet(String name, String mapPath, Sprite image) {
		try {
			// read returns one unsigned byte and readShort a signed 16-bit value. A read error
			// ends loading silently, and frames not yet reached stay null.
			DataInputStream stream = new DataInputStream(GameUtil.openResource(mapPath));
			this.columns = stream.read();
			this.rows = stream.read();
			int length = this.columns * this.rows;
			this.frames = new Sprite[length];
			this.offsets = new int[length][2];
			this.width = stream.read();
			this.height = stream.read();
			int frameIndex = 0;
			for (int row = 0; row < this.rows; ++row) {
				for (int column = 0; column < this.columns; ++column) {
					int srcX = stream.readShort();
					int srcY = stream.readShort();
					int width = stream.read();
					int height = stream.read();
					this.offsets[frameIndex][0] = stream.read();
					this.offsets[frameIndex][1] = stream.read();
					if (srcX < 0) {
						// Negative source refers to an earlier frame, srcY holds the transform
						int srcFrame = -(srcX + 1);
						this.frames[frameIndex] = new Sprite(this.frames[srcFrame], 0, 0, this.frames[srcFrame].width, this.frames[srcFrame].height, srcY);
					}
					else {
						// A width of 0 leaves the slot null, which align skips.
						if (width == 0) {
						}
						else if (image != null) {
							this.frames[frameIndex] = new Sprite(image, srcX, srcY, width, height);
						}
						else {
							this.frames[frameIndex] = new Sprite("/" + name + frameIndex + ".png");
						}
					}
					++frameIndex;
				}
			}
			stream.close();
		}
		catch (Throwable throwable) {
		}
		align(Graphics.LEFT, Graphics.TOP);
	}

	public final void align(int anchorX, int anchorY) {
		int index = this.frames.length;
		while (--index >= 0) {
			if (this.frames[index] == null) {
			}
			else {
				this.frames[index].alignInBox(anchorX, anchorY, this.width, this.height, this.offsets[index][0], this.offsets[index][1]);
			}
		}
	}

	/**
	 * frameIndex must name a loaded, non-null frame.
	 */
	public final void draw(Graphics g, int x, int y) {
		this.frames[this.frameIndex].drawAt(g, x, y);
	}
}
