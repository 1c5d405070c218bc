/*
 * Starts the headless MIDlet, sends the canvas its exit command, and checks that the static MIDlet
 * instance ends up null.
 */
package expression;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Its own JVM (the build forks one per class): Exit leaves no MIDlet to test. */
public class ExitTest {
  @Test
  public void exitDestroysTheMidlet() throws Exception {
    ExpressionCanvas canvas = ExpressionTest.started();
    canvas.commandAction(canvas.exitCommand, canvas);
    assertNull(Expression.instance);
  }
}
