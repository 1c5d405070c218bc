/*
 * Checks the first screen after launch: the first data-file entry is shown and its meaning wraps
 * onto several lines.
 */
package expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Its own JVM (the build forks one per class): the state right after the MIDlet starts. */
public class StartTest {
  @Test
  public void startShowsTheFirstEntryWrappedToThePane() throws Exception {
    ExpressionCanvas canvas = ExpressionTest.started();
    assertEquals(ExpressionTest.entries().get(0), ExpressionTest.shown());
    assertTrue(canvas.lines2.size() > 1);
    for (Object line : canvas.lines2) {
      // Trimmed so that spaces kept at a break, which shown() needs to rejoin the text, don't
      // count toward the width.
      assertTrue(canvas.font.stringWidth(((String) line).trim()) < canvas.topBuffer.getWidth() - 10);
    }
  }
}
