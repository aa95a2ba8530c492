/*
 * Shows one group of a table of option ids as a scrollable keypad menu. Entry 0 of the group is a
 * centred title, entries 1 onward are selectable rows, and each is labelled by labels[id].
 * setItems must run before layout, which sizes rows from the state sprites, and layout plus
 * setOptions must run before show, which picks the group and works out how many rows fit. Key
 * presses go through moveCursor and updateScroll, which keep states and topIndex in step for
 * paint. Firing on an id that is the current value of a valueTable row cycles it in place and
 * saves the choice under "opt"; any other id goes to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends Widget {

  /**
   * Index into options of the group on screen; -1 means none, so the next show rebuilds state.
   */
  public int group = -1;

  /**
   * Cursor position in the group, from 1 to length-1; entry 0 is the title.
   */
  public int selected = 1;

  public int[][] options = null;

  public int highlightColor;

  /**
   * Entry drawn in the first option row; it can be 0 in wrap mode, which paint draws as the last
   * entry.
   */
  public int topIndex = 1;

  public boolean wrapAround = false;

  public int visibleCount;

  /**
   * Width of the highlight box: the widget width minus the selected-state sprite drawn to its
   * left.
   */
  public int itemWidth;

  public int[] fonts = new int[3];

  public int[] rowHeights = new int[3];

  public String[] labels;

  public Callback listener;

  /**
   * Each row lists the ids one option cycles through; selectedIndices holds the current position
   * in each row and is what gets saved.
   */
  public byte[][] valueTable;

  public byte[] selectedIndices;

  /**
   * One per entry of the group: 0 normal, 1 selected, 2 title; the same numbers index items, fonts
   * and rowHeights.
   */
  public int[] states;

  public static Sprite[] items;

  public int[][] slotSpecs = new int[2][];

  public Sprite[] slotImages = new Sprite[2];

  public OptionMenu(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public final void setItems(Sprite[] items) {
    OptionMenu.items = items;
    this.itemWidth = this.width - (items == null ? 0 : items[1].width);
  }

  /**
   * Reads items[0] and items[1], so setItems must come first.
   */
  public final void layout(int titleFont, int itemFont, int selectedFont, int highlightColor) {
    this.highlightColor = highlightColor;
    this.fonts[0] = itemFont;
    this.fonts[1] = selectedFont;
    this.fonts[2] = titleFont;
    this.rowHeights[0] = Math.max(GameUtil.getHeight(itemFont), items[0].height);
    this.rowHeights[1] = Math.max(GameUtil.getHeight(selectedFont), items[1].height);
    this.rowHeights[2] = GameUtil.getHeight(titleFont) + 5;
  }

  public final void setSlot(int slot, Sprite image, int dx, int dy, int w, int h, int type) {
    this.slotSpecs[slot] = new int[] { dx, dy, w, h, type };
    this.slotImages[slot] = image;
  }

  public final void paint(Graphics g) {
    // Each background slot is a tiled image if one is set, otherwise a box unless its type is -1.
    for (int i = 0; i < 2; i++) {
      int[] slot = this.slotSpecs[i];
      if (this.slotImages[i] != null) {
        GameUtil.drawTiled(g, this.slotImages[i], this.x + slot[0], this.y + slot[1], slot[2], slot[3]);
      } else if ((slot != null) && (slot[4] != -1)) {
        GameUtil.drawBox(g, slot[4], this.x + slot[0], this.y + slot[1], slot[2], slot[3], i == 0);
      }
    }
    int m = 0;
    int n = this.y;
    int p = options[this.group].length;
    int c;
    // Row -1 is the centred title, the following rows are the visible options
    for (int i = -1; i < this.visibleCount; i++) {
      int whichState = 2;
      int labelAlign = 0;
      int labelX;
      int selectionX;
      if (i == -1) {
        m = 0;
        labelAlign = 1;
        labelX = this.x + 1 * this.width / 2;
        selectionX = 0;
      } else {
        m = this.topIndex + i;
        // Example with p = 5 (four items): topIndex 4 gives rows 4, then 5 -> 1, then 6 -> 2.
        if ((m >= p) && (this.wrapAround)) {
          m = 1 + m % p;
        }
        // In wrap mode with item 1 selected, topIndex is 0, so the last item shows above it.
        if (m == 0) {
          m = p - 1;
        }
        whichState = this.states[m];
        items[whichState].drawAt(g, this.x, n);
        labelX = this.x;
        selectionX = items[whichState].width;
      }
      c = labelX + selectionX;
      if ((m == this.selected) && (this.highlightColor != -1)) {
        GameUtil.drawBox(g, this.highlightColor, c - 1, n - 1, this.itemWidth, this.rowHeights[1], true);
      }
      String label;
      if ((label = this.labels[this.options[this.group][m]]) != null) {
        GameUtil.drawString(g, label, this.fonts[whichState], c, n, labelAlign);
      }
      n += this.rowHeights[whichState];
    }
    needsPaint = false;
  }

  /**
   * Wrap mode puts the cursor in the middle of the three rows; otherwise the list scrolls only
   * when the cursor reaches an edge row, keeping one neighbour visible.
   */
  private void updateScroll() {
    needsPaint = true;
    if (this.wrapAround) {
      if (this.visibleCount == 1) {
        this.topIndex = this.selected;
      } else {
        this.topIndex = (this.selected - 1);
        if (this.topIndex >= this.options[this.group].length) {
          this.topIndex = (this.options[this.group].length - 1);
        }
      }
    } else if (this.selected <= this.topIndex) {
      // Moving onto the top row reveals one row above, except for item 1, which is already first.
      this.topIndex = (this.selected - (this.selected == 1 ? 0 : 1));
    } else if (this.selected >= this.topIndex + this.visibleCount - 1) {
      // Example with visibleCount 4 and length 10: selecting 5 with topIndex 2 gives 5-4+2 = 3, so
      // rows 3 to 6 show; selecting the last item 9 gives 6, so rows 6 to 9 show with nothing
      // below.
      this.topIndex = (this.selected - this.visibleCount + (this.selected == this.options[this.group].length - 1 ? 1 : 2));
    }
  }

  /**
   * The old entry is cleared first so only one row is drawn as selected; indexes past either end
   * wrap around.
   */
  private void moveCursor(int index) {
    this.states[this.selected] = 0;
    this.selected = index;
    if (this.selected < 1) {
      this.selected = (this.options[this.group].length - 1);
    }
    if (this.selected >= this.options[this.group].length) {
      this.selected = 1;
    }
    this.states[this.selected] = 1;
    updateScroll();
  }

  /**
   * Returns null for a group outside options. State is rebuilt only for a new group, but the
   * cursor always goes back to item 1.
   */
  public final OptionMenu show(int group, Callback callback) {
    if ((group < 0) || (group >= this.options.length)) {
      return null;
    }
    this.listener = callback;
    if (this.group != group) {
      this.group = group;
      int numItems = this.options[this.group].length - 1;
      this.states = new int[numItems + 1];
      this.selected = 1;
      this.states[0] = 2;

      // The area holds the title, one selected row and the rest at normal height: height 100,
      // title 20, selected 16 and item 12 give (100-20-16+12)/12 = 6 rows, capped at the item
      // count.
      this.visibleCount = Math.min((this.height - this.rowHeights[2] - this.rowHeights[1] + this.rowHeights[0]) / this.rowHeights[0], numItems);

      this.wrapAround = false;
      // Wrap mode is used only when exactly three rows are shown.
      if ((this.visibleCount == 3) && (numItems != 2)) {
        this.wrapAround = true;
      }
    }
    moveCursor(1);
    canvas.setMessages(null, GameUtil.okLabel);
    return this;
  }

  public final void onKeyPress(int key) {
    // This value matches no game action, so a key that getGameAction rejects is still checked
    // against the raw codes.
    int code = -999999;
    try {
      code = canvas.getGameAction(key);
    } catch (IllegalArgumentException illegalArgumentException) {
    }
    if ((key == Canvas.KEY_NUM2) || (code == Canvas.UP) || (key == -1)) {
      moveCursor(this.selected - 1);
    } else if ((key == Canvas.KEY_NUM8) || (code == Canvas.DOWN) || (key == -2)) {
      moveCursor(this.selected + 1);
    } else if ((key == Canvas.KEY_NUM5) || (key == -7) || (key == -5) || (code == Canvas.FIRE)) {
      this.needsPaint = true;
      if (this.valueTable != null) {
        for (int v = 0; v < this.valueTable.length; v++) {
          int current = this.valueTable[v][this.selectedIndices[v]];
          // Example: with a row {10, 11, 12} at index 0, firing on id 10 moves to index 1 and
          // turns every 10 in options into 11, so the row now shows labels[11]; the listener gets
          // -5 with the new id.
          if (current == this.options[this.group][this.selected]) {
            // Cycle to the next value of this option and persist the choice
            this.selectedIndices[v] = (byte) ((this.selectedIndices[v] + 1) % this.valueTable[v].length);
            int value = this.valueTable[v][this.selectedIndices[v]];
            replaceValue(this.options[this.group][this.selected], value);

            GameUtil.saveRecord(this.selectedIndices, "opt");
            this.listener.onEvent(-5, this.options[this.group][this.selected], null);
            return;
          }
        }
      }
      // Any other id clears the messages set by show and hands the id, group and menu to the
      // listener.
      canvas.setMessages(null, null);
      this.listener.onEvent(this.options[this.group][this.selected], this.group, this);
    }
  }

  /**
   * Replaces in every group, so an id shared by several groups changes in all of them.
   */
  private void replaceValue(int original, int replacement) {
    for (int i = 0; i < this.options.length; i++) {
      for (int j = 0; j < this.options[i].length; j++) {
        if (this.options[i][j] == original) {
          this.options[i][j] = replacement;
        }
      }
    }
  }

  public final int getValue(int slot) {
    return this.valueTable[slot][this.selectedIndices[slot]];
  }

  /**
   * Options hold each row's first value, so a saved non-zero position is applied by swapping that
   * first value for the saved one; setOptions must run first. With no record, all positions start
   * at 0 and are saved at once.
   */
  public final void loadState(byte[][] valueTable) {
    this.valueTable = valueTable;
    this.selectedIndices = GameUtil.loadRecord("opt");
    if (this.selectedIndices == null) {
      this.selectedIndices = new byte[valueTable.length];
      GameUtil.saveRecord(this.selectedIndices, "opt");
    } else {
      for (int i = 0; i < this.selectedIndices.length; i++) {
        if (this.selectedIndices[i] != 0) {
          replaceValue(valueTable[i][0], valueTable[i][this.selectedIndices[i]]);
        }
      }
    }
  }

  /**
   * Resetting group makes the next show rebuild states and scrolling for the new table.
   */
  public final void setOptions(int[][] options) {
    this.options = options;
    this.group = -1;
    this.selected = 0;
  }
}
