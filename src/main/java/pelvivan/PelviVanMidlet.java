/*
 * Builds every startup object in the constructor: a canvas, two font sheets, an option menu whose
 * two buttons are cut from one image, a splash scene and a GameScreen as the active screen.
 * startApp then shows the canvas, and destroyApp stops sound before signalling destruction.
 */
package pelvivan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameUtil;
import unnamed.IndexTables;
import unnamed.MainCanvas;
import unnamed.OptionMenu;
import unnamed.Sprite;
import unnamed.SpriteSheet;

public class PelviVanMidlet extends MIDlet implements IndexTables {
	public MainCanvas canvas;

	public PelviVanMidlet() {
		this.canvas = new MainCanvas(this, 100);
		GameUtil.loadSprites(new SpriteSheet[] {
						new SpriteSheet("fonts"), new SpriteSheet("fontb")});

		Sprite buttonSet = new Sprite("/mi.png");
		// Each entry: width, height, srcX, srcY of one half of the button image
		int buttonsRow0[] = new int[] {
			buttonSet.width / 2, buttonSet.height,												0, 0,
			buttonSet.width / 2, buttonSet.height, buttonSet.width / 2, 0
		};

		// Four ints describe each button, so this holds one sprite per half of the image, two in
		// all.
		Sprite buttons[] = new Sprite[buttonsRow0.length / 4];

		for (int i = 0; i < buttons.length; ++i) {
			// Entries 2 and 3 are the source offset and 0 and 1 the size, matching the
			// Sprite(image, srcX, srcY, width, height) order used in SpriteSheet.
			buttons[i] = new Sprite(buttonSet,
						buttonsRow0[4 * i + 2], buttonsRow0[4 * i + 3],
						buttonsRow0[4 * i + 0], buttonsRow0[4 * i + 1]);
		}

		OptionMenu menu = new OptionMenu(61, 22, 118, 50);
		menu.setItems(buttons);
		menu.labels = GameUtil.readLines("/menu.txt");

		menu.setOptions(tables);
		menu.loadState(new byte[][] {{13, 12}});
		menu.layout(0, 0, 0, -1);

		this.canvas.setScene(menu, new Sprite("/splash.png"));
		// Reuses the first half's source offset (0, 0) with a 1x1 size, so the canvas gets a
		// one-pixel sprite from the top-left corner of the button image.
		this.canvas.setFont(new Sprite(buttonSet,
						buttonsRow0[2], buttonsRow0[3], 1, 1), 0);

		this.canvas.activeScreen = new GameScreen();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.canvas.stopSound();
		notifyDestroyed();
	}
}
