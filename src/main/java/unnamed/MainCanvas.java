package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/*
 * The game's main canvas. The MIDlet passes itself and the longest frame time
 * (in ms) that a single update may use.
 */
public final class MainCanvas extends GameCanvas
		implements Runnable, Callback, CommandListener {
	public static MIDlet midlet;
	public int maxFrameMillis, state = -1;
	public Thread thread, loader;
	public int loadState = -2;
	public OptionMenu scene;
	public long lastFrameTime;
	public Widget activeWidget, activeScreen = null;
	public Sprite background, logo, image;
	public int imageId = -1;
	public int[] box;
	public int[] boxColors;
	public int menuHeight, progress;
	public boolean loading;
	public int[] splashSettings;
	public Graphics g;
	public Sprite softkeyIcon;
	public int font;
	public static int width, height;
	public int screenHeight;

	public MainCanvas(MIDlet midlet, int maxFrameMillis) {
		super(false);
		vol = 50;

		// use the whole screen
		this.setFullScreenMode(true);
		this.midlet = midlet;

		this.maxFrameMillis = maxFrameMillis;
		Widget.setCanvas(this);

		// The layout uses a fixed 240 by 320 size, not the reported screen size.
		this.width = 240;
		this.height = 320;
		this.screenHeight = this.height;
		// Splash time in ms, background colour, then logo position. 0xFFFFFFFF means no background
		// fill.
		splashSettings = new int[]{2500, 0xFFFFFFFF, width / 2, screenHeight / 2};
		g = getGraphics();
	}

	public final void setScene(OptionMenu scene, Sprite image) {
		// splash image
		logo = image;
		logo.setAnchor(Graphics.HCENTER, Graphics.VCENTER);

		// read the splash data if it belongs to this vendor
		this.scene = scene;
		String vendor = midlet.getAppProperty("MIDlet-Vendor");
		String[] data = GameUtil.readLines("/sd");
		// The file is used only when its first line matches the vendor property. Values below zero
		// select the defaults below.
		if (vendor.equals(data[0])) {
			int x = Integer.parseInt(data[1]), y = Integer.parseInt(data[2]),
					w = Integer.parseInt(data[3]), h = Integer.parseInt(data[4]);

			// default progress bar: 4/5 of the screen width, 9 px high,
			// centred, bottom at 9/10 of the screen height
			if (w < 0) w = 80 * width / 100;
			if (h < 0) h = 9;
			if (x < 0) x = (width - w) / 2;
			if (y < 0) y = 90 * height / 100 - h;

			// With the 240 by 320 layout the defaults give a 192 px bar at x 24, y 279.
			box = new int[]{x, y, w, h};

			// Colours are read as hex, in drawing order: outline, background, filled part.
			boxColors = new int[]{
					Integer.parseInt(data[5], 16),
					Integer.parseInt(data[6], 16),
					Integer.parseInt(data[7], 16)
			};

			if (data.length > 8) splashSettings[0] = Integer.parseInt(data[8]); // splash time
			if (data.length > 9) splashSettings[1] = Integer.parseInt(data[9], 16);
			if (data.length > 10) splashSettings[2] = Integer.parseInt(data[10]); // photo x
			if (data.length > 11) splashSettings[3] = Integer.parseInt(data[11]); // photo y
		}
	}


	/** Sets the image and fill colour used behind text pages. */
	public final void setMenuImage(Sprite i, int id) {
		image = i;
		imageId = id;
	}

	public final void hideNotify() {
		// Clearing the thread ends the frame loop in run.
		thread = null;
		if (state == 1)
			activeScreen.onHide();
		else
			stopSound();
	}

	public final void showNotify() {
		// don't resume more then one thread
		if (thread == null) {
			thread = new Thread(this);
			lastFrameTime = System.currentTimeMillis();

			// on first show, start loading instead
			if ((state == -1) && (loadState == -2))
				onEvent(-4, -1, this);
			else {
				// otherwise redraw and start the thread
				if (activeWidget != null)
					activeWidget.requestRedraw();
				if (state == 1)
					activeScreen.requestRedraw();
				thread.start();
			}
		}
	}


	public final void run() {
		final MainCanvas self = this;

		// if this is the loading thread, do the events instead of this class
		if (Thread.currentThread() == loader) {
			try {
				// Loading runs as an event on the active screen. Anything it throws ends the
				// loader silently.
				self.activeScreen.onEvent(-1, self.loadState, this);
			} catch (Throwable any) {// nothing's
			}
			return;
		}

		while (self.thread == Thread.currentThread()) // runs until hideNotify clears the thread or showNotify replaces it
			try {
				long time = System.currentTimeMillis();

				// time since the last frame
				long elapsedTime = time - self.lastFrameTime;
				self.lastFrameTime = time;

				// prevent elapsed time from going over the frame interval
				if (elapsedTime > self.maxFrameMillis)
					elapsedTime = self.maxFrameMillis;

				// After a 250 ms stall with maxFrameMillis 100, the update still sees only 100 ms.
				updateScreen((int) elapsedTime);
				render(g);
				self.flushGraphics();

				Thread.sleep(10);
			} catch (Throwable any) {// nothings
			}
	}


	public final void keyPressed(int keyCode) {
		// Any key on the bare menu opens menu group 0. Exceptions from the handlers are dropped.
		try {
			if (activeWidget != null)
				activeWidget.onKeyPress(keyCode);
			else if (state == 0)
				onEvent(-3, 0, this);
			else if (state == 1)
				activeScreen.onKeyPress(keyCode);
		} catch (Throwable ignored) {// nothing's....
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			if (activeWidget != null)
				activeWidget.onKeyRelease(keyCode);
			else if (state == 1)
				activeScreen.onKeyRelease(keyCode);
		} catch (Throwable ignored) {// nothing's....
		}
	}


	/**
	 * Called by the load event, sets the progress display.
	 */
	public final void setLoadProgress(int progress) {
		loading = true;
		this.progress = progress;
		if (this.progress >= 100) {
			this.progress = 100;
			if (loadState == -1) {
				// Holds the splash for what remains of its time since loading began: 2500 ms with
				// 1800 ms spent loading sleeps 700 ms.
				int sleep = splashSettings[0] - (int) (System.currentTimeMillis() - lastFrameTime);
				if (sleep > 0)
					try {
						// paint a frame, then hold the splash for the rest of its time
						render(g);
						flushGraphics();
						Thread.sleep(sleep);
					} catch (Throwable o) {// really...
					}

				state = 0;
				loadState = 0;
				logo = null;
				lastFrameTime = System.currentTimeMillis();

				// Starts the frame loop thread created in showNotify. It is null if the canvas was
				// hidden meanwhile, and the next showNotify then starts a new one.
				if (thread != null) thread.start();
			}

			loading = false;
			return;
		}

		if (state == -1) {
			// show the progress during the splash
			render(g);
			flushGraphics();
		}
	}


	/**
	 * Sets the position, size and colours of the loading progress bar.
	 * @param x left x position
	 * @param y top y position
	 * @param width width
	 * @param height height
	 */
	public final void setPanel(int x, int y, int width, int height, int innerColor, int outerColor, int borderColor) {
		this.box = new int[]{x, y, width, height};
		this.boxColors = new int[]{innerColor, outerColor, borderColor};

	}


	// insets of the progress bar rectangles
	public int[][] boxSizes = new int[][]{
			new int[]{0, 0, 0, 0}, // outline
			new int[]{1, 1, -2, -2}, // background
			new int[]{1, 1, -2, -2} // filled part, width set from the progress
	};

	/**
	 * Draws the loading progress bar.
	 */
	private void drawPanel(Graphics g) {
		final int[][] sizes = boxSizes;
		// The fill width ends up as progress * w / 100 - 2: with w 192 at 50 % the inset is -98
		// and 94 px are filled. At 0 % the width is negative and fillRect draws nothing.
		sizes[2][2] = (progress * box[2]) / 100 - box[2] - sizes[2][0] * 2;

		// outline, background, then the filled part
		for (int i = 0; i < 3; i++) {
			g.setColor(boxColors[i]);
			g.fillRect(box[0] + sizes[i][0], box[1] + sizes[i][1],
					box[2] + sizes[i][2], box[3] + sizes[i][3]);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	private void render(Graphics g) {
		// whether the active widget needs painting
		final boolean paintWidget = (activeWidget != null) &&
				(activeWidget.needsPaint || ((state == 1) && activeScreen.needsPaint));

		// The widget is repainted whenever the screen below it is, since the screen paint covers
		// it.
		switch (state) {
			case -1: // draw the splash screen
				// if a splash background colour is set, fill the screen with it
				if (splashSettings[1] != 0xFFFFFFFF) {
					g.setColor(splashSettings[1]);
					g.fillRect(0, 0, width, screenHeight);
				}
				logo.drawAt(g, splashSettings[2], splashSettings[3]);
				break;

			case 0:
				// menu background when no widget is shown
				if ((activeWidget == null) && (background != null))
					background.drawAt(g, 0, 0);
				break;

			// paint the active screen when it or the widget needs it
			case 1:
				try {
					if (activeScreen.needsPaint || paintWidget) {
						activeScreen.paint(g);
						activeScreen.needsPaint = false;
					}
				} catch (Throwable ignored) {
				}
				break;
		}

		// paint the widget on top
		if (paintWidget)
			activeWidget.paint(g);

		// progress bar while loading
		if (loading)
			drawPanel(g);

		// when not splashing, display the softkey labels on the screen.
		if (state != -1) {
			if (topMessage != null)
				drawMessage(g, topMessage, messageX[0]);

			if (bottomMessage != null)
				drawMessage(g, bottomMessage, messageX[1]);
		}
	}

	// forwards the frame time to the widget or the active screen
	private void updateScreen(int delta) {
		if (activeWidget != null)
			activeWidget.onTick(delta);
		else if (state == 1)
			activeScreen.onTick(delta);
	}


	public final void commandAction(Command c, Displayable d) {}


	/**
	 * Handles events from the menu, widgets and screens.
	 * @param event    event code
	 * @param argument event argument, passed along
	 * @param sender   the sender of the event
	 */
	public final void onEvent(int event, int argument, Object sender) {
		// Events from the scene select a menu item. All other senders use negative control codes.
		if (sender != scene) {
			switch (event) {
				case -5: // pass on to the active screen
					activeScreen.onEvent(event, argument, this);
					return;

				default:
					return;

				case -1: // widget closed: reopen the menu group if it was the active widget
					// Event -1 comes from a widget closing, as PagedList.finish sends it.
					activeWidget = sender == activeWidget ? scene.show(
							scene.group, this) : null;

					activeScreen.onEvent(-2, argument, this);
					return;

				case -4: // load on a separate thread
					// run checks for this thread, so it runs the load event instead of the frame
					// loop.
					loadState = argument;
					loader = new Thread(this);
					loader.start();
					return;

				case -2: // back to the menu
					state = 0;
					if (argument != -1)
						activeWidget = scene.show(argument, this);
					return;

				case -3: // open the menu
					activeWidget = scene.show(argument, this);
					return;
			}
		} else // event from the menu
		{
			activeWidget = null;

			switch (event) {
				default:
					state = 1; // show the page
					break;

				case 6:
					state = 0; // show the menu
					break;

				case 5: // quit
					midlet.notifyDestroyed();
					break;

				case 3: // show menu item: help
					// Help uses mode 2 with no reveal delay, so it pages with OK and back.
					PagedList page = new PagedList(2, 2, width - 4, menuHeight - 2, this);

					page.setMode(2, 0, 0, 2);
					page.setText(scene.labels[3], 1, 1,
							PagedList.loadText("/help.txt", width - 4, 0), 0, 0, 0);
					page.setIcon(image, -2, -2, width, height, imageId);
					activeWidget = page;
					break;

				case 7: // show menu item: credits
					page = new PagedList(2, 2, width - 4, menuHeight - 2, this);

					// Credits scroll 2 px every 50 ms and repeat until a key closes them.
					page.setMode(1, 50, 0, 1);
					page.setText(scene.labels[7], 1, 1,
							PagedList.loadText("/credits.txt", width - 4, 0), 1, 0, 0);
					page.setIcon(image, -2, -2, width, height, imageId);
					activeWidget = page;
					break;

				// Item 8 keeps the current state and only clears the widget.
				case 8:
			}
		}

		// Every menu selection, quit included, is also passed to the active screen.
		activeScreen.onEvent(event, argument, this);
	}

	public final void pointerPressed(int x, int y) {}

	public final void pointerReleased(int x, int y) {}

	public final void pointerDragged(int x, int y) {}


	// sound
	public final byte[] messageLock = new byte[0];
	public Player player;
	public int vol;

	// loads a sound, or closes the current one when given null
	public final void playSound(byte[] sound, String type) {
		// Only one player exists at a time, so the previous one is closed first.
		if (player != null)
			closeSound();

		if (sound != null) {
			final ByteArrayInputStream sampleStream = new ByteArrayInputStream(sound);

			try {
				player = Manager.createPlayer(sampleStream, type);
				player.prefetch();

				// apply the volume
				VolumeControl volCon = (VolumeControl) player.getControl("VolumeControl");
				if (volCon != null) volCon.setLevel(vol);
			} catch (Throwable exception) { // this is eaten.
				try {
					sampleStream.close();
				} catch (IOException any) {}
				return;
			}

			try {
				sampleStream.close();
			} catch (IOException any) {}
		} else
			closeSound();
	}

	public final void loopSound(int loops) {
		if (player != null)
			try {
				player.setLoopCount(loops);
				player.start();
			} catch (Throwable dontcare) {}
	}

	public final void stopSound() {
		if (player != null)
			try {
				player.stop();
			} catch (Throwable dontcare) {}
	}

	public final void closeSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}


	public final void setVolume(int i) {
		if (player != null) {
			try {
				final VolumeControl volCon = (VolumeControl) player.getControl("VolumeControl");
				if (volCon != null) volCon.setLevel(i);
			} catch (Throwable ignored) {}
		}

		// The level is kept for players created later, even when none is playing.
		vol = i;
	}


	// message box -- the softkey labels, handled by the main screen
	public String topMessage, bottomMessage;
	public int[] messageX = new int[2];

	public final void setMessages(String top, String bottom) {
		synchronized (messageLock) {
			topMessage = top;
			bottomMessage = bottom;

			// The top label starts at the left edge. PagedList puts the back label here and OK in
			// the bottom one.
			messageX[0] = 2;

			// The bottom label is right-aligned: width 240, a 10 px icon and four 6 px characters
			// place it at x 204. softkeyIcon must already be set by setFont.
			if (bottom != null)
				messageX[1] = width - 2 - softkeyIcon.width -
						GameUtil.getAdvance(font) * bottom.length();
		}
	}

	public final void setFont(Sprite softkeyIcon, int font) {
		this.softkeyIcon = softkeyIcon;
		this.font = font;
		// menuHeight is the y of the softkey row and the height left for pages: 320 - 2 - 16 = 302
		// when the taller of font and icon is 16 px.
		menuHeight = height - 2 - Math.max(GameUtil.getHeight(font), (this.softkeyIcon.height));
	}


	/** Draws a softkey icon followed by its label. */
	private void drawMessage(Graphics g, String text, int x) {
		final int h = softkeyIcon.height;
		final int w = softkeyIcon.width;
		softkeyIcon.drawRegion(g, x, menuHeight, 0,
				0, w, h);

		GameUtil.drawString(g, text, font, x + w, menuHeight, 0);
	}
}
