/*
 * Drives the MIDlet in the headless emulator and checks its canvas against the bundled data file.
 * started() launches it once per JVM, and every test shares the static canvas, so each test begins
 * on whatever entry the previous one left and locates itself through shown(). entries() builds the
 * expected text of each entry, press() sends game-action keys, and alertAfter() waits for the
 * Alert a command brings up.
 */
package expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.app.Headless;

/** The jobs of the MIDlet, started in MicroEmulator's headless runner as the host starts it. */
public class ExpressionTest {
  /**
   * Null until started() finds the loaded canvas; after that it is never reset for the rest of the
   * JVM.
   */
  static ExpressionCanvas canvas;

  /** Starts the MIDlet once a JVM and waits until its canvas is current and has loaded its data. */
  static ExpressionCanvas started() throws InterruptedException {
    if (canvas == null) {
      Headless.main(new String[] {"--appclassloader", "system", "expression.Expression"});
      // Polls every 100 ms for up to about 10 s, stopping as soon as canvas is set.
      for (int i = 0; i < 100 && canvas == null; i++) {
        Thread.sleep(100);
        Object current = Expression.instance == null ? null : Display.getDisplay(Expression.instance).getCurrent();
        // A null thread is taken as the sign that loading has ended; until then polling goes on.
        if (current instanceof ExpressionCanvas && ((ExpressionCanvas) current).thread == null) {
          canvas = (ExpressionCanvas) current;
        }
      }
      assertNotNull("the canvas is current and loaded", canvas);
    }
    return canvas;
  }

  /** The entries of the data file as the panes show them: "Expression.|Meaning.". */
  static List<String> entries() throws Exception {
    InputStream in = ExpressionTest.class.getResourceAsStream("a");
    List<String> entries = new ArrayList<String>();
    // Entries are split on carriage returns and fields on tabs; for example "foo\tbar" becomes
    // "Foo.|Bar.".
    for (String entry : new String(in.readAllBytes(), "US-ASCII").split("\r")) {
      String[] fields = entry.split("\t");
      // Only the first two fields are used; an entry with fewer throws
      // ArrayIndexOutOfBoundsException.
      entries.add(sentence(fields[0]) + "|" + sentence(fields[1]));
    }
    return entries;
  }

  static String sentence(String field) {
    // An empty field would throw StringIndexOutOfBoundsException at charAt(0).
    return Character.toUpperCase(field.charAt(0)) + field.substring(1) + ".";
  }

  static String shown() {
    // Lines are joined with no separator, so this equals an entries() string only if wrapping
    // keeps every character of the text.
    return String.join("", canvas.lines1) + "|" + String.join("", canvas.lines2);
  }

  static void press(int gameAction) {
    // keyPressed takes key codes, so the action is first mapped to this device's code for it.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  Alert alertAfter(Command command) throws InterruptedException {
    Display display = Display.getDisplay(Expression.instance);
    Object before = display.getCurrent();
    canvas.commandAction(command, canvas);
    // Waits up to about 5 s for an Alert other than the screen shown before; on timeout the cast
    // below fails or returns null.
    for (int i = 0; i < 50 && !(display.getCurrent() instanceof Alert && display.getCurrent() != before); i++) {
      Thread.sleep(100);
    }
    return (Alert) display.getCurrent();
  }

  /** Steps through every entry with one key, checking each against the data file's order. */
  void stepsThroughAll(int gameAction, int direction) throws Exception {
    started();
    List<String> entries = entries();
    int n = entries.size();
    // Earlier tests may have left any entry showing, so the start is looked up rather than
    // assumed.
    int start = entries.indexOf(shown());
    for (int k = 1; k <= n; k++) {
      press(gameAction);
      // Adding n before the second modulo keeps backward steps non-negative: n = 5, start = 0,
      // direction -1, k = 1 gives (-1 % 5 + 5) % 5 = 4, the last entry.
      assertEquals(entries.get(((start + direction * k) % n + n) % n), shown());
    }
  }

  @Test
  public void nextShowsEntriesInOrderAndFirstAfterLast() throws Exception {
    stepsThroughAll(Canvas.GAME_A, 1);
    // A new canvas that was never made current is expected to ignore both step keys, leaving its
    // top pane empty.
    ExpressionCanvas loading = new ExpressionCanvas();
    loading.keyPressed(loading.getKeyCode(Canvas.GAME_A));
    loading.keyPressed(loading.getKeyCode(Canvas.GAME_B));
    assertTrue("keys wait while the data is loading", loading.lines1.isEmpty());
  }

  @Test
  public void previousShowsEntriesBackwardAndLastBeforeFirst() throws Exception {
    stepsThroughAll(Canvas.GAME_B, -1);
  }

  static int firstShownLine(boolean top) {
    return top ? canvas.scrollPos1 : canvas.scrollPos2;
  }

  static int thumb(boolean top) {
    return top ? canvas.scrollOffset1 : canvas.scrollOffset2;
  }

  /** Scrolls the pane with the long text one line a press between both ends; the other pane fits. */
  void scrolls(boolean top, int down, int up, int otherDown) {
    Vector lines = top ? canvas.lines1 : canvas.lines2;
    // Steps forward, at most ten times, until the tested pane holds more lines than one page
    // shows.
    for (int i = 0; i < 10 && lines.size() <= canvas.linesPerPage; i++) {
      press(Canvas.GAME_A);
    }
    // The highest first-line index; for example 12 lines with linesPerPage 8 gives 4.
    int last = lines.size() - canvas.linesPerPage;
    assertTrue(last > 0);
    int start = thumb(top);
    // The extra press at k = last + 1 checks that scrolling stops at the bottom.
    for (int k = 1; k <= last + 1; k++) {
      press(down);
      assertEquals(Math.min(k, last), firstShownLine(top));
      assertTrue("the thumb moves down", thumb(top) > start);
    }
    // Ending at k = -1 adds one press past the top, which must leave the first line at 0.
    for (int k = last - 1; k >= -1; k--) {
      press(up);
      assertEquals(Math.max(k, 0), firstShownLine(top));
    }
    press(otherDown);
    assertEquals("a text that fits does not move", 0, firstShownLine(!top));

    press(down);
    press(Canvas.GAME_B);
    press(Canvas.GAME_A);
    press(down);
    assertEquals(1, firstShownLine(top));
    assertEquals(16 + (top ? canvas.scrollFactor1 : canvas.scrollFactor2), thumb(top));
  }

  @Test
  public void downAndUpScrollTheTopPane() throws Exception {
    started();
    scrolls(true, Canvas.DOWN, Canvas.UP, Canvas.RIGHT);
  }

  @Test
  public void rightAndLeftScrollTheBottomPane() throws Exception {
    started();
    scrolls(false, Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN);
  }

  @Test
  public void gotoBookmarkShowsTheSavedEntryAgain() throws Exception {
    started();
    List<String> entries = entries();
    // The last entry: its closing '\r' is stored as 0, so going back to it wraps around the data.
    for (int i = 0; i < entries.size() && entries.indexOf(shown()) != entries.size() - 1; i++) {
      press(Canvas.GAME_A);
    }
    String saved = shown();
    assertEquals("Bookmark is set", alertAfter(canvas.saveCommand).getString());
    press(Canvas.GAME_A);
    press(Canvas.GAME_A);
    // No wait follows, so the jump must take effect within commandAction itself.
    canvas.commandAction(canvas.gotoCommand, canvas);
    assertEquals(saved, shown());
  }

  @Test
  public void gotoBookmarkWithNothingSavedReadsFromTheBeginning() throws Exception {
    started();
    try {
      // Removing the stored bookmark makes goto run with nothing saved; a store that was never
      // created is fine.
      RecordStore.deleteRecordStore("book1");
    }
    catch (RecordStoreNotFoundException e) {
      // nothing saved yet
    }
    List<String> entries = entries();
    // Moves off the first entry, to the second, so a jump back to the beginning can be seen.
    for (int i = 0; i < entries.size() && !shown().equals(entries.get(1)); i++) {
      press(Canvas.GAME_A);
    }
    canvas.commandAction(canvas.gotoCommand, canvas);
    // With no bookmark, goto is expected to land just before the first entry, so one step forward
    // shows entry 0.
    press(Canvas.GAME_A);
    assertEquals(entries.get(0), shown());
  }

  @Test
  public void helpShowsTheKeys() throws Exception {
    started();
    assertTrue(alertAfter(canvas.helpCommand).getString().startsWith("Use down and up key"));
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    started();
    assertTrue(alertAfter(canvas.aboutCommand).getString().startsWith("Expression 1.0"));
  }
}
