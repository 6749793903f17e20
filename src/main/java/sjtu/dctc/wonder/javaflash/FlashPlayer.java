/*
 * An SWT canvas that hosts one Flash instance: the constructor sets up the manager with the
 * parent's display and asks it for an instance, disposing the widget releases that instance, and
 * each resize passes the native widget handle and the new size to it.
 */
package sjtu.dctc.wonder.javaflash;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class FlashPlayer extends Canvas {

  private FlashInstance instance;

  /**
   * 
   * <code>FlashPlayer</code> construct a flash player
   */
  public FlashPlayer(Composite parent, String name, String entryPoint) {
    super(parent, SWT.NONE);
    setLocation(0, 0);
    FlashManager.getManager().init(parent.getDisplay());
    instance = FlashManager.getManager().newFlashInstance(name,
        entryPoint);
    // The release runs once, and nulling the field afterwards makes setSize skip the instance.
    addListener(SWT.Dispose, new Listener() {
      public void handleEvent(Event event) {
        if (instance != null) {
          FlashManager.getManager().releaseFlashInstance(instance);
          instance = null;
        }
      }
    });
  }

  public FlashInstance getInstance() {
    return instance;
  }

  /**
   * Only valid while an instance exists; it is null if creation failed or the widget was disposed.
   */
  public FlashScriptablePeer getScriptablePeer() {
    return instance.getScriptablePeer();
  }

  /**
   * The instance gets the SWT native handle cast to int, along with the new size.
   */
  public void setSize(int width, int height) {
    super.setSize(width, height);
    if (instance != null)
      instance.setWindow((int) handle, width, height);
  }

  public void setSize(Point p) {
    setSize(p.x, p.y);
  }
}
