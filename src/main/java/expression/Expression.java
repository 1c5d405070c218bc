/*
 * A MIDlet whose start makes its single canvas current; the static instance lets quitApp, callable
 * from anywhere, destroy and notify the host, then clear it.
 */
package expression;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Expression extends MIDlet {
  static Expression instance;
  ExpressionCanvas canvas = new ExpressionCanvas();

  public Expression() {
    instance = this;
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public static void quitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

}
