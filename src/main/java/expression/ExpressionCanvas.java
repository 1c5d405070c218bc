/*
 * Shows entries from a bundled text resource as two wrapped, independently scrollable panes on one
 * canvas. A background thread started by the first paint loads the data, shows the first entry and
 * only then adds the menu commands; until then paint draws a loading message. getEntry splits one
 * '\r'-delimited entry at a tab into two strings and moves readPos1 and readPos2, wrapText breaks
 * each string into lines1 or lines2, and drawList and updateScrollBar render them into off-screen
 * images that paint copies to the screen. Key presses scroll either pane or step between entries,
 * and commands store or restore the read positions in a record store.
 */
package expression;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all view state; the off-screen images are redrawn only when an entry changes or a pane
 * scrolls, and paint just copies them.
 */
public class ExpressionCanvas
        extends Canvas implements CommandListener, Runnable {
  Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                           Font.SIZE_SMALL);


  /**
   * Each pane and its scroll strip are 8 pixels shorter than this, and the bottom pair starts 3
   * pixels below it.
   */
  int halfHeight;
  /**
   * Lines that fit in one pane, set in init; a pane scrolls only when its wrapped text has more
   * lines than this.
   */
  int linesPerPage;
  /**
   * Index of the first visible line in the top (1) and bottom (2) pane; drawList pulls it back
   * when a step would run past either end.
   */
  int scrollPos1 = 0;
  int scrollPos2 = 0;
  /**
   * After an entry is shown, readPos2 holds the index of the '\r' before it and readPos1 the '\r'
   * after it, except that readPos1 wraps to 0 at the end of data and readPos2 to the last index at
   * its start, so stepping past either end goes round.
   */
  int readPos1 = 0;
  int readPos2;
  /**
   * Wrapped lines of the current entry's first and second text, rebuilt by wrapText for each
   * entry.
   */
  Vector lines1 = new Vector();
  Vector lines2 = new Vector();
  Vector spareLinesA = new Vector();
  Vector spareLinesB = new Vector();

  /**
   * Y position of the thumb in each scroll strip, kept between 15 and strip height minus 23 by
   * scrollList.
   */
  int scrollOffset1 = 16;
  int scrollOffset2 = 16;
  /**
   * Pixels the thumb moves per line scrolled, set by updateScrollBar; 0 when the pane fits on one
   * page.
   */
  int scrollFactor1;
  int scrollFactor2;

  Image downImage;
  Image upImage;
  Image topBuffer;
  Image bottomBuffer;
  Image barImage;
  Image topScrollBuffer;
  Image bottomScrollBuffer;
  /**
   * Set from updateScrollBar's result; scrollList ignores key presses for a pane while its flag is
   * false, which is also the case before any entry is shown.
   */
  boolean scrollable1;
  boolean scrollable2;
  /**
   * True until run has loaded the data and drawn the first entry; gates the loading screen and the
   * entry-changing keys.
   */
  boolean loading = true;

  Command saveCommand;
  Command gotoCommand;
  Command helpCommand;
  Command aboutCommand;
  Command exitCommand;
  Thread thread = new Thread(this);
  String data;

  /**
   * Exceptions from init are printed and not rethrown, so construction still completes.
   */
  public ExpressionCanvas() {
    try {
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
  /**
   * Runs on the loader thread: loadData must finish before nextEntry reads data, and the commands
   * are added only afterwards, so bookmark actions cannot run before the data is loaded.
   */
  public void run() {
    loadData();
    loading = false;
    nextEntry();
    addCommand(saveCommand);
    addCommand(gotoCommand);
    addCommand(helpCommand);
    addCommand(aboutCommand);
    addCommand(exitCommand);
    thread = null;
  }

  private void init() throws Exception {

      setCommandListener(this);
      halfHeight = getHeight() / 2;

      downImage = Image.createImage("/expression/dn.PNG");
      upImage = Image.createImage("/expression/up.PNG");
      // Pane width is the canvas width minus 25, leaving a 5-pixel left margin, a 2-pixel gap, the
      // 15-pixel strip and 3 pixels on the right; e.g. a 176-pixel canvas gives 151-pixel panes.
      topBuffer = Image.createImage(getWidth()-25, halfHeight-8);
      bottomBuffer = Image.createImage(getWidth()-25, halfHeight - 8);
      topScrollBuffer = Image.createImage(15, halfHeight - 8);
      bottomScrollBuffer = Image.createImage(15, halfHeight - 8);
      barImage = Image.createImage("/expression/bar.PNG");

      // Allows 5 pixels of padding above and below; e.g. a 100-pixel buffer with a 12-pixel font
      // gives (100 - 10) / 12 = 7 lines.
      linesPerPage = (topBuffer.getHeight() - 10) / font.getHeight();

      // Borders are drawn once here; later redraws fill only the area from 5 pixels in, so the
      // border stays.
      Graphics g = topBuffer.getGraphics();

      //draw border
      g.setColor(0xffcc33);
      g.drawRect(0,0,topBuffer.getWidth()-1, topBuffer.getHeight()-1);

      //draw border
      g = bottomBuffer.getGraphics();
      g.setColor(0xffcc33);
      g.drawRect(0,0,topBuffer.getWidth()-1, topBuffer.getHeight()-1);

      g = null;

      //register menu stuff
      saveCommand = new Command("Save Bookmark", Command.OK, 0);
      gotoCommand = new Command("Goto Bookmark", Command.OK, 1);
      helpCommand = new Command("Help", Command.OK, 2);
      aboutCommand = new Command("About", Command.OK, 3);
      exitCommand = new Command("Exit", Command.EXIT, 4);

    }

    /**
     * Only copies the prepared images; all text layout happens earlier in nextEntry, prevEntry and
     * scrollList.
     */
    protected void paint(Graphics g) {
      if (loading) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        g.setFont(font);
        g.setColor(0x000000);
        g.drawString("Loading ...",
                     (this.getWidth() - font.stringWidth("Loading ...")) / 2,
                     (this.getHeight()) / 2, 0);

        // The first loading paint starts the loader, and the isAlive check keeps further repaints
        // during loading from starting it again.
        if (!thread.isAlive()) {
          thread.start();
        }
      }
      else {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xffcc33);
        g.drawRect(0,0,this.getWidth()-1, this.getHeight()-1);
        g.drawRect(1,1,this.getWidth()-3, this.getHeight()-3);

        // Top pane at (5,5) with its strip 2 pixels to its right; the bottom pair uses the same x
        // positions at halfHeight + 3.
        g.drawImage(topBuffer, 5, 5, 0);
        g.drawImage(topScrollBuffer, topBuffer.getWidth() + 7, 5,
                    0);

        g.drawImage(bottomBuffer, 5, halfHeight + 3,
                    0);
        g.drawImage(bottomScrollBuffer, topBuffer.getWidth() + 7,
                    halfHeight + 3,
                    0);
      }
    }

    public void commandAction(Command c, Displayable d) {
      if (c == saveCommand) {
        saveBookmark(readPos1, readPos2);
      }
      else if (c == gotoCommand) {
        loadBookmark();
        nextEntry();
        prevEntry();
        repaint();
      }
      else if (c == helpCommand) {
        Alert helpAlert = new Alert("Help");
        helpAlert.setTimeout(Alert.FOREVER);
        helpAlert.setString("Use down and up key to scroll the text up\n" +
                            "Use left and right key to scroll the "+
                            "text down\nUse 7 /or 9 to get the next/or " +
                            "previous expression");
        Display.getDisplay(Expression.instance).setCurrent(helpAlert);
      }
      else if (c == aboutCommand) {
        Alert aboutAlert = new Alert("About");
        aboutAlert.setTimeout(Alert.FOREVER);
        aboutAlert.setString("Expression 1.0\nby author@mail.example");
        Display.getDisplay(Expression.instance).setCurrent(aboutAlert);
      }
      else if(c.getCommandType()==Command.EXIT){
        Expression.quitApp();
      }
    }

    /**
     * Stores both read positions as decimal strings in records 1 and 2 of store book1; when the
     * store holds fewer than two records new ones are added, otherwise records 1 and 2 are
     * overwritten.
     */
    void saveBookmark(int i, int j) {
      Alert bmAlert = new Alert("Bookmark");
      bmAlert.setTimeout(Alert.FOREVER);
      try {
        RecordStore rs = RecordStore.openRecordStore("book1", true);

        if (rs.getNumRecords() > 1) {
          String digits = ""+i;
          rs.setRecord(1, digits.getBytes(), 0, digits.length());
          digits = ""+j;
          rs.setRecord(2, digits.getBytes(), 0, digits.length());
        }
        else {
          String digits = ""+i;
          rs.addRecord(digits.getBytes(), 0, digits.length());
          digits = ""+j;
          rs.addRecord(digits.getBytes(), 0, digits.length());
        }
        rs.closeRecordStore();
        bmAlert.setString("Bookmark is set");
        // In both outcomes the alert returns to this canvas when dismissed.
        Display.getDisplay(Expression.instance).setCurrent(bmAlert, this);
      }
      catch (Exception e) {
        bmAlert.setString("Error setting Bookmark!");
        Display.getDisplay(Expression.instance).setCurrent(bmAlert, this);
      }
    }

    /**
     * Reads records 1 and 2 back; if the store is absent or a record does not parse, both
     * positions reset to 0.
     */
    void loadBookmark() {
      try {
        RecordStore rs = RecordStore.openRecordStore("book1", false);
        readPos1 = Integer.parseInt(new String(rs.getRecord(1)));
        readPos2 = Integer.parseInt(new String(rs.getRecord(2)));
        rs.closeRecordStore();
      }
      catch (Exception e) {
        readPos2 = 0;
        readPos1 = 0;

      }
    }

    /**
     * Walks data from the '\r' at pos to the next '\r' in the given direction, putting the text
     * before the tab into text[0] and after it into text[1], and updates both read positions.
     */
    String[] getEntry(int pos, boolean forward) {

      String[] text = new String[2];
      StringBuffer sb1 = new StringBuffer();
      StringBuffer sb2 = new StringBuffer();
      char ch;

      // Forward reads start in the first field and backward reads in the second, since going
      // backwards meets the second field first; every tab toggles the target.
      boolean flip = forward;

      // E.g. with data CR, a, b, tab, c, d, CR (indices 0 to 6), a forward read from 0 returns ab
      // and cd, sets readPos2 to 0 and readPos1 to 6, which wraps to 0; a backward read from 6
      // returns the same pair with readPos1 6 and readPos2 0 wrapped to 6.
      if (forward) {
        readPos2 = pos;
        // Starting at the final '\r' goes round to index 0, so this read returns the first entry.
        if (pos == data.length() - 1) {
          pos = 0;
        }

        for (int i = pos + 1; i < data.length(); i++) {
          ch = data.charAt(i);
          if (ch == '\t') {
            flip = !flip;
            continue;
          }
          if (ch != '\r') {
            if (flip) {
              sb1.append(ch);
            }
            else {
              sb2.append(ch);
            }
          }
          else {
            text[0] = sb1.toString();
            text[1] = sb2.toString();
            // The closing '\r' becomes the start for the next forward read.
            readPos1 = i;
            if (readPos1 == data.length()-1) {
              readPos1 = 0;
            }
            return text;
          }
        }
      }
      else {
        readPos1 = pos;
        // Starting at 0 goes round to the final '\r', so this read returns the last entry.
        if (pos == 0) {
          pos = data.length() - 1;
        }

        for (int i = pos - 1; i >= 0; i--) {
          ch = data.charAt(i);
          if (ch == '\t') {
            flip = !flip;
            continue;
          }
          if (ch != '\r') {
            if (flip) {
              sb1.append(ch);
            }
            else {
              sb2.append(ch);
            }
          }
          else {
            // Characters were collected last to first, so both buffers are reversed.
            text[0] = sb1.reverse().toString();
            text[1] = sb2.reverse().toString();
            readPos2 = i;
            if (readPos2 == 0) {
              readPos2 = data.length() - 1;
            }
            return text;
          }
        }
      }
      // Reached only when no '\r' ends the walk; both slots are then still null.
      return text;
    }

    /**
     * Reads the resource into one buffer until read returns no more bytes or the buffer is full,
     * then decodes it with the platform default charset.
     */
    void loadData() {
      InputStream stream = getClass().getResourceAsStream("a");
      byte buffer[] = new byte[217026];

      try {
        int length = 0;
        int count;
        while ((count = stream.read(buffer, length, buffer.length - length)) > 0) {
          length += count;
        }
        stream.close();
        data = new String(buffer, 0, length);
        buffer = null;
        // The leading '\r' gives the first entry a start delimiter like every other entry. The
        // string spans only the bytes read, so data ends at the last entry's '\r'.
        data = '\r' + data;

      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    void drawList(Graphics g, Vector holder, int pos, boolean topOrBottom) {
      int p = pos;

      //clear appropriate buffer
      g.setColor(0xfff0f0);
      g.fillRect(5, 5, topBuffer.getWidth() - 10, topBuffer.getHeight() - 10);

      //only scroll when the lines exceed the allowed space
      if (holder.size() > linesPerPage) {
        if ( (p + linesPerPage) > holder.size()) {

          if (topOrBottom) {
            p = --scrollPos1;
          }
          else {
            p = --scrollPos2;
          }
        }
        else if ( (p) < 0) {
          if (topOrBottom) {
            p = ++scrollPos1;
          }
          else {
            p = ++scrollPos2;
          }
        }
      }
      else {
        p = 0;
      }

      g.setFont(font);
      g.setColor(0);
      // The clip ends 5 pixels above the bottom, so the last line drawn cannot reach past that.
      g.setClip(0, 0, topBuffer.getWidth(), topBuffer.getHeight() - 5);
      int y = 5;
      for (int i = p; i < holder.size(); i++) {
        g.drawString( (String) holder.elementAt(i), 5, y,
                     0);
        y += font.getHeight();
        // Stops once the next line would start below height minus 10.
        if (y > topBuffer.getHeight() - 10) {
          break;
        }
      }
    }

    /**
     * Sets pixels per line for the thumb and draws the arrows, adding the thumb at y 15 only when
     * the pane has more lines than fit. E.g. a 100-pixel strip, 12 lines and 7 per page give diff
     * 5 and (100 - 39) / 5 = 12; integer division gives 0 when diff exceeds height minus 39, and
     * the thumb then stays put while the text still scrolls. Returns whether the pane can scroll.
     */
    boolean updateScrollBar(Vector holder, int linesPP, Graphics g,
                            boolean topOrBottom) {
      int diff = holder.size() - linesPP;

      if (diff > 0) {
        if (topOrBottom) {
          scrollFactor1 = (topScrollBuffer.getHeight() - 39) / diff;
        }
        else {
          scrollFactor2 = (topScrollBuffer.getHeight() - 39) / diff;
        }
        drawScrollButtons(g);
        g.drawImage(barImage, 0, 15, 0);
      }
      else {
        if (topOrBottom) {
          scrollFactor1 = 0;
        }
        else {
          scrollFactor2 = 0;

        }
        drawScrollButtons(g);
        repaint();
        return false;
      }
      repaint();
      return true;
    }

    /**
     * Splits text at spaces into lines that fit the pane, after capitalising its first character
     * and appending a full stop. text must be non-empty, since charAt(0) throws otherwise; with no
     * space the whole text is one line. Each word keeps its trailing space and pos1 equals its
     * length minus one, so the width test measures the word without that space.
     */
    void wrapText(String text, Vector list) {
      int pos1;
      String word; //hold word for processing
      String holder = ""; //text of size less than or equal to width
      int x = 5;
      list.removeAllElements(); //clear vector

      char ucc = Character.toUpperCase(text.charAt(0));
      text = new StringBuffer().append(ucc).append(text.substring(1,text.length())).append(".").toString();

      pos1 = text.indexOf(" ");
      if (pos1 == -1) {
        list.addElement(text);
        return;
      }

      word = text.substring(0, pos1 + 1);
      text = text.substring(pos1 + 1, text.length());

      while (pos1 != -1) {
        // x starts at 5 for the left margin; a word that would reach width minus 10 closes the
        // current line and starts the next.
        if ( (x + font.substringWidth(word, 0, pos1)) <
            topBuffer.getWidth() - 10) {
          holder = holder + word; //add word toText
          x = x + font.stringWidth(word);
        }
        else {
          list.addElement(holder); //add line
          holder = word; //update holder text
          x = font.stringWidth(word);
        }
        pos1 = text.indexOf(" ");

        if (pos1 != -1) {
          word = text.substring(0, pos1 + 1);
          text = text.substring(pos1 + 1, text.length());

        }
        else {
          // The last word has no trailing space and carries the appended full stop; it joins the
          // current line or gets a line of its own.
          if ( (x + font.stringWidth(text)) < topBuffer.getWidth() - 10) {
            holder = holder + text;
            list.addElement(holder);
          }
          else {
            list.addElement(holder);
            list.addElement(text);
          }
          break;
        }
      }
    }

    /**
     * Moves a pane one line down or up and its thumb by sf pixels, clamping the thumb between 15
     * and strip height minus 23; drawList may undo the line step at either end, while the thumb is
     * only clamped.
     */
    void scrollList(int sf, boolean down, boolean topOrBottom, Graphics g, boolean scrollable) {
      if (!scrollable){
        return;
      }
      if (down) {
        if (topOrBottom) {
          if (sf > 0) {
            scrollOffset1 += sf;
          }
          //check scroll limit here
          if (scrollOffset1 > bottomScrollBuffer.getHeight() - 23) {
            scrollOffset1 = bottomScrollBuffer.getHeight() - 23;
          }

          drawList(topBuffer.getGraphics(), lines1, ++scrollPos1, true);
        }
        else {
          if (sf > 0) {
            scrollOffset2 += sf;
          }
          //check scroll limit here
          if (scrollOffset2 > bottomScrollBuffer.getHeight() - 23) {
            scrollOffset2 = bottomScrollBuffer.getHeight() - 23;
          }

          drawList(bottomBuffer.getGraphics(), lines2, ++scrollPos2, false);
        }
      }
      else {
        if (topOrBottom) {
          if (sf > 0) {
            scrollOffset1 -= sf;
          }
          //check scroll limit here
          if (scrollOffset1 < 15) {
            scrollOffset1 = 15;
          }

          drawList(topBuffer.getGraphics(), lines1, --scrollPos1, true);
        }
        else {

          if (sf > 0) {
            scrollOffset2 -= sf;
          }
          //check scroll limit here
          if (scrollOffset2 < 15) {
            scrollOffset2 = 15;
          }

          drawList(bottomBuffer.getGraphics(), lines2, --scrollPos2, false);
        }
      }
      // The arrows are redrawn first, which clears the strip, then the thumb at its new offset.
      drawScrollButtons(g);
      g.drawImage(barImage, 0, topOrBottom ? scrollOffset1 : scrollOffset2,
                  0);

      this.repaint();

    }

    void drawScrollButtons(Graphics g) {
      //clear buffer
      g.setColor(0xfff0f0);
      g.fillRect(0, 0, bottomScrollBuffer.getWidth(),
                 bottomScrollBuffer.getHeight());
      g.drawImage(upImage, 0, 0, 0);
      g.drawImage(downImage, 0, bottomScrollBuffer.getHeight() - 16,
                  0);
    }

    /**
     * Shows the entry after readPos1; each pane is wrapped first, then its scroll bar, which needs
     * the line count, is updated, then its text is drawn.
     */
    void nextEntry() {
      //read text of expression
      String[] holder = getEntry(readPos1, true);
      // Each shown entry starts both panes at line 0 with the thumb at its starting place.
      scrollPos1 = scrollPos2 = 0;
      scrollOffset1 = scrollOffset2 = 16;

      wrapText(holder[0], lines1);
      scrollable1 = updateScrollBar(lines1, linesPerPage, topScrollBuffer.getGraphics(),true);
      drawList(topBuffer.getGraphics(), lines1, 0, true);

      wrapText(holder[1], lines2);
      scrollable2 = updateScrollBar(lines2, linesPerPage, bottomScrollBuffer.getGraphics(),false);
      drawList(bottomBuffer.getGraphics(), lines2, 0, false);

    }

    /**
     * Mirror of nextEntry, reading backwards the entry that ends at readPos2.
     */
    void prevEntry() {
      //read text of expression
      String[] holder = getEntry(readPos2, false);
      // Each shown entry starts both panes at line 0 with the thumb at its starting place.
      scrollPos1 = scrollPos2 = 0;
      scrollOffset1 = scrollOffset2 = 16;

      wrapText(holder[0], lines1);
      scrollable1 = updateScrollBar(lines1, linesPerPage, topScrollBuffer.getGraphics(), true);
      drawList(topBuffer.getGraphics(), lines1, 0, true);

      wrapText(holder[1], lines2);
      scrollable2 = updateScrollBar(lines2, linesPerPage, bottomScrollBuffer.getGraphics(), false);
      drawList(bottomBuffer.getGraphics(), lines2, 0, false);

    }

    public void keyPressed(int keyCode) {

      // DOWN/UP scroll the top pane, RIGHT/LEFT the bottom pane, and GAME_A/GAME_B change entry
      // once the data has loaded.
      if (keyCode == getKeyCode(DOWN)) {
        // Scroll keys are not gated by loading; scrollList returns at once while the pane's
        // scrollable flag is false.
        scrollList(scrollFactor1, true, true, topScrollBuffer.getGraphics(), scrollable1);
      }
      else if (keyCode == getKeyCode(UP)) {
        scrollList(scrollFactor1, false, true, topScrollBuffer.getGraphics(), scrollable1);
      }
      else if (keyCode == getKeyCode(RIGHT)) {
        scrollList(scrollFactor2, true, false, bottomScrollBuffer.getGraphics(), scrollable2);
      }
      else if (keyCode == getKeyCode(LEFT)) {
        scrollList(scrollFactor2, false, false, bottomScrollBuffer.getGraphics(), scrollable2);
      }
      else if (keyCode == getKeyCode(GAME_A) && !loading) {
        nextEntry();
      }
      else if (keyCode == getKeyCode(GAME_B) && !loading) {
        prevEntry();
      }

    }

}
