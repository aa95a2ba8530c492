package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget implements Callback {
	public int x, y, width, height; // destination rectangle
	public boolean needsPaint;
	/**
	 * Shared by all widgets and set by the MainCanvas constructor. It must be set before any
	 * widget uses it.
	 */
	public static MainCanvas canvas;

	public Widget() {
		// nothing
	}

	public Widget(int x, int y, int width, int height) {
		this();
		setPosition(x, y);
		this.width = width;
		this.height = height;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Stub — override to handle parent/proxy events. */
	public void onEvent(int type, int subtype, Object source) {
		// nothing
	}

	/** Stub — override to handle key release. */
	public void onKeyRelease(int keyCode) {
		// nothing
	}

	/** Stub — override to handle key press. */
	public void onKeyPress(int keyCode) {
		// nothing
	}

	/** Stub — override for timed updates. */
	public void onTick(int milliseconds) {
		// nothing
	}

	/** Stub — override to render the widget image. */
	public void paint(Graphics g) {
		// nothing
	}

	/** Optional hook called when this widget is hidden. */
	public void onHide() {
	}


	/**
	 * Only marks a repaint. PagedList also sets dirty so that everything is redrawn.
	 */
	public void requestRedraw() {
		needsPaint = true;
	}


	public static final void setCanvas(MainCanvas canvas) {
		Widget.canvas = canvas;
	}
}
