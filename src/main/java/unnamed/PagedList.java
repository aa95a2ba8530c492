package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PagedList extends Widget {
	public boolean dirty;
	public Callback owner;
	public Sprite icon;
	public int[] iconRect; // x, y, w, h, background colour (or -1)
	public String[] lines;
	public String text; // title text
	public int mode; // 1=auto-scroll, 2=stepped cutscene text
	public int linesPerPage;
	public int font; // content font
	public int titleFont; // title font
	public int titleScale, textScale;
	public int textCenter, titleCenter;
	public int lineSpacing;
	public int topOffset; // vertical offset for lines below title
	public int timer, cycles; // elapsed ms, completed scroll passes
	public int charIndex, charsShown;
	public int page, pageCount; // current page index, total pages
	public int firstIndex, endIndex; // visible line range
	public int scrollOffset; // pixel offset of the scrolled lines (mode 1)
	public int frameLimit; // per-char delay (mode 2)
	public int scrollDelay, loops; // timing settings
	public int callbackType; // 0=none, 1=OK, 2=OK/BACK
	public int focusIndex; // mode 2: line being revealed
	public boolean scrolling; // still scrolling or revealing

	public PagedList(int x, int y, int w, int h, Callback owner) {
		super(x, y, w, h);
		this.owner = owner;
	}

	/** Sets the display mode, timing and softkey behaviour. */
	public final void setMode(int mode, int scrollDelay, int initialDelay, int callbackMode) {
		this.mode = mode;
		this.scrollDelay = scrollDelay;
		this.loops = initialDelay;
		this.callbackType = callbackMode;
		this.frameLimit = scrollDelay;
	}

	/**
	 * Sets the title and text lines and shows the first page.
	 * @param text title, or null for no title
	 * @param lines lines to show
	 * @param spacing pixel gap added between lines
	 */
	public final void setText(String
	                                  text, int titleFont, int titleScale, String[] lines,
	                          int textScale, int font, int spacing) {
		topOffset = 0;

		if (text != null) {
			this.text = text;
			this.titleFont = titleFont;
			this.titleScale = titleScale;
			titleCenter = (titleScale * width) / 2;
			topOffset = 5 + GameUtil.getHeight(this.titleFont);
		} else // no title — text starts at top
		{
			this.text = null;
		}

		this.font = font;
		this.textScale = textScale;
		textCenter = (textScale * width) / 2;
		lineSpacing = GameUtil.getHeight(this.font) + spacing;
		// Height 300, a 16 px title (topOffset 21) and 16 px spacing give 17 lines per page.
		// linesPerPage must be at least 1, or pageCount divides by zero.
		linesPerPage = (height - topOffset) / lineSpacing;

		if (mode == 2) // cutscene: lines appear top-down, no blank prefix
			this.lines = lines;
		else // auto-scroll prepends a page of blank lines so the text scrolls in from below
		{
			// The first linesPerPage entries and the last one stay null. paint skips null lines,
			// so the text scrolls in from an empty page.
			this.lines = new String[lines.length + linesPerPage + 1];
			System.arraycopy(lines, 0, this.lines, linesPerPage, lines.length);
		}

		// Rounds up: 35 lines at 17 per page make 3 pages.
		pageCount = (this.lines.length / linesPerPage) + (this.lines.length % linesPerPage == 0 ? 0 : 1);
		showPage(0);
	}

	/**
	 * Reads a text resource and wraps it into lines.
	 * @param path path to the text resource
	 * @param width line width to wrap to
	 * @return the wrapped lines
	 */
	public static String[] loadText(String path, int width, int font) {
		return GameUtil.wrapLines(GameUtil.readLines(path), width, font);
	}

	/** Sets a background tile image with optional color fill. */
	public final void setIcon(Sprite sprite, int x, int y, int w, int h, int bgColor) {
		iconRect = new int[]{x, y, w, h, bgColor};
		this.icon = sprite;
	}

	/** Draws title, lines with mode-specific offsets, and the partly revealed line in mode 2. */
	public final void paint(Graphics g) {
		if (dirty) {
			// draw background icon
			if (icon != null)
				GameUtil.drawTiled(g, icon, x + iconRect[0], y + iconRect[1],
						iconRect[2], iconRect[3]);
			else if (iconRect != null && iconRect[4] != -1)
				GameUtil.drawBox(g, iconRect[4], x + iconRect[0], y + iconRect[1],
						iconRect[2], iconRect[3], true);

			// draw scrolling/static lines
			int end = endIndex;
			// While revealing, full lines are drawn only above focusIndex.
			if ((mode == 2) && (scrollDelay != 0))
				end = focusIndex;

			for (int i = firstIndex; i < end; i++) {
				String line = lines[i];
				if (line == null) continue;

				int lineY = y + topOffset - scrollOffset + (i - firstIndex) * lineSpacing;
				if (lineY >= y + height) continue;

				int delta = 0;
				if (mode == 1) {
					if (i == firstIndex) delta = scrollOffset;           // first visible line
					else if (i == end - 1) delta = -scrollOffset;       // last visible line
				}

				GameUtil.drawString(g, line, font, x + textCenter, lineY, textScale, delta);
			}

			// draw title
			if (text != null)
				GameUtil.drawString(g, text, titleFont, x + titleCenter, y, titleScale);
		}

		// mode 2: draw the line being revealed, up to the current character
		if ((mode == 2) && (scrollDelay != 0) && (focusIndex < endIndex) && ((charsShown > 0) | dirty)) {
			// The partial line is placed by its full width, so characters do not shift as it
			// grows. A 5-character line at advance 6 starts 15 px left of centre.
			if (lines[focusIndex].length() > 0) {
				GameUtil.drawString(
						g, lines[focusIndex].substring(0, charIndex + 1), font,
						x + textCenter - (lines[focusIndex].length() * GameUtil.getAdvance(font) * textScale / 2),
						y + topOffset + (lineSpacing * (focusIndex - firstIndex)), 0);
			}
			charsShown = 0;
		}

		dirty = false;
		needsPaint = false;
	}

	/** Input handler. OK advances or closes; the left softkey goes back a page. */
	public final void onKeyPress(int keyCode) {
		// getGameAction throws IllegalArgumentException for an invalid key code. The sentinel then
		// matches no action.
		int gameAction = -999999;
		try {
			gameAction = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException iae) {// nothing...
		}

		if (callbackType != 0) {
			// callbackType: 0=none, 1=OK to close, 2=OK/BACK to flip pages
			if (mode == 1) {
				// mode 1 (auto-scroll): any OK or softkey press dismisses the text.
				if ((gameAction == Canvas.FIRE) || (keyCode == -6) || (keyCode == -7) || (keyCode == -5) || (keyCode == '5'))
					finish(-1);
			} else if (callbackType > 0) {
				// Back on the left softkey (-6) works only with callbackType 2, and going back
				// from page 0 closes the list.
				if ((gameAction == Canvas.FIRE) || (keyCode == -7) || (keyCode == -5) || (keyCode == '5'))
					advance();
				else if (((keyCode == -6)) && (callbackType == 2))
					showPage(page - 1);
			}
		}
	}

	/** Resets the reveal delay on mode 2 OK release, sets needsPaint. */
	public final void onKeyRelease(int keyCode) {
		if ((mode == 2) && (scrollDelay != 0) && (loops != 0))
			if ((keyCode == -7) || (keyCode == -5)) {
				// Releasing OK puts the faster delay set by advance back to scrollDelay.
				frameLimit = scrollDelay;
				needsPaint = true;
			}
	}

	/** Finishes or speeds up the current reveal, or moves to the next page. */
	private void advance() {
		if ((scrollDelay != 0) && scrolling) {
			needsPaint = true;
			// With loops 0 a press shows the rest of the page at once. Otherwise loops becomes the
			// faster per-character delay.
			if (loops == 0) {
				scrolling = false;
				focusIndex = endIndex;
				dirty = true;
			} else
				frameLimit = loops;
		} else
			showPage(page + 1);
	}

	/** Shows the given page, or closes when it is out of range. */
	private void showPage(int pageIndex) {
		requestRedraw();
		page = pageIndex;

		firstIndex = page * linesPerPage;
		// One extra line is included while a line is partly scrolled off the top.
		endIndex = firstIndex + linesPerPage + ((scrollOffset == 0) ? 0 : 1);
		endIndex = (endIndex < lines.length) ? endIndex : lines.length;

		// The range is set before this test, but an out-of-range page closes the list instead of
		// showing.
		if ((page < 0) || (page >= pageCount)) {
			finish(-1);
			return;
		}

		// With scrollDelay 0 no reveal runs and the whole page shows at once.
		if (scrollDelay != 0) {
			scrolling = true;
			charIndex = 0;
			timer = 0;
			focusIndex = firstIndex;
		}

		// show the softkey labels
		if (callbackType > 0) {
			String okLabel = GameUtil.okLabel;
			String backLabel = (callbackType == 2) ? GameUtil.backLabel : null;
			// Back goes in the left label and OK in the right.
			canvas.setMessages(backLabel, okLabel);
		}
	}

	/** Advances scroll (mode 1) or char reveal (mode 2). */
	public final void onTick(int delta) {
		// mode 1 — seamless auto-scrolling
		if (mode == 1) {
			// mode 1 uses timer = accumulated ms, cycles = completed passes
			if (scrolling) {
				timer += delta;
				// At most one 2 px step per tick. The surplus stays in timer, so scrollDelay 50
				// and a 60 ms tick leave 10.
				if (timer >= scrollDelay) {
					requestRedraw();
					scrollOffset += 2;
					if (scrollOffset >= lineSpacing) {
						scrollOffset %= lineSpacing;
						firstIndex++;
						if (firstIndex >= lines.length) {
							cycles++;
							// loops 0 scrolls forever. Otherwise scrolling stops after that many
							// passes.
							if ((loops != 0) && (cycles == loops))
								scrolling = false;
							firstIndex = 0;
						}
					}

					endIndex = firstIndex + linesPerPage + ((scrollOffset == 0) ? 0 : 1);
					endIndex = (endIndex < lines.length) ? endIndex : lines.length;
					timer -= scrollDelay;
				}
			}
		}

		// mode 2 — cutscene char reveal
		if ((mode == 2) && scrolling) {
			timer += delta;
			charsShown = 0;
			if (timer >= frameLimit) {
				advanceChar();
				timer -= frameLimit;
			}
		}
	}

	// clears the softkey labels, notifies the owner and requests a repaint
	private void finish(int pageIndex) {
		canvas.setMessages(null, null);
		// The owner treats -1 as the widget closing.
		owner.onEvent(pageIndex, 0, this);
		requestRedraw();
	}

	private void advanceChar() {
		needsPaint = true;
		charIndex++;
		charsShown++;
		if (charIndex >= lines[focusIndex].length()) {
			timer = 0;

			if (charsShown > 1) {
				charIndex--;
				return;
			}

			if (focusIndex + 1 >= endIndex) {
				// Keeps charIndex on the last character so the substring in paint stays in range.
				charIndex--;
				scrolling = false;
				return;
			}

			charIndex = 0;
			focusIndex++;
		}
	}

	/** Sets dirty + needsPaint. */
	public final void requestRedraw() {
		needsPaint = true;
		dirty = true;
	}
}
