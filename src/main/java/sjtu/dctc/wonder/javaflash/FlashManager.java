/*
 * A singleton that loads the native javaflash library and the Flash plugin library, and passes
 * work between the plugin, SWT and Rhino JavaScript. Work goes through two queues: a task queue
 * that a daemon background thread drains, and an event queue that the SWT UI thread drains through
 * Display.asyncExec. Each instance is kept in a map under its native npp handle, and every
 * scripting callback finds its instance by that handle. Names are swapped for integer ids through
 * an identifier map, which each property or method call clears when it finishes. init must run
 * before anything else, because it creates the queues and maps.
 */
package sjtu.dctc.wonder.javaflash;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.openamf.config.ConfigDigester;
import org.openamf.config.OpenAMFConfig;

import sjtu.dctc.wonder.javaflash.npruntime.NPVariant;
import sjtu.dctc.wonder.javaflash.npruntime.NPVariantConvertor;
import sjtu.dctc.wonder.javaflash.task.UrlNotifyEvent;

public class FlashManager {

  private static final Log log = LogFactory.getLog(FlashManager.class);

  private static FlashManager manager;

  /**
   * The instance is created lazily under the class lock, so there is only one manager, and the
   * first call also loads the native library through the constructor.
   */
  public static synchronized FlashManager getManager() {
    if (manager == null)
      manager = new FlashManager();
    return manager;
  }

  /**
   * Holds events that must run on the SWT UI thread; notify fills it and handleBgEvent drains it.
   */
  private BlockingQueue<BgEvent> eventQueue;

  /**
   * Holds tasks that the background thread runs in FIFO order, such as URL fetches.
   */
  private BlockingQueue<FlashEvent> taskQueue;

  /**
   * Maps each native npp handle from FlashUI.newInstance to its instance; only registered handles
   * are valid arguments to the scripting callbacks.
   */
  private Map<Integer, FlashInstance> instanceMap;

  private Display display;

  private Thread bgThread;

  private boolean isInit;

  private Scriptable sharedScope;

  /**
   * Maps ids handed out by getIdentifier to their names; together with the counter below, this
   * gives each distinct name an id.
   */
  private Map<Integer, String> identifierMap;

  /**
   * Holds the last id handed out; ids start at 1, so 0 stays free for a null name.
   */
  private int identifier = 0;

  private FlashManager() {
    System.loadLibrary("javaflash");
    isInit = false;
  }

  /**
   * Later calls return at once, so only the first call's display is used. isInit is set before the
   * plugin loads, so if loading throws, later calls still return early and do not retry.
   */
  public synchronized void init(Display display) {
    if (isInit)
      return;
    isInit = true;
    this.display = display;
    eventQueue = new LinkedBlockingQueue<BgEvent>();
    taskQueue = new LinkedBlockingQueue<FlashEvent>();
    instanceMap = new HashMap<Integer, FlashInstance>();
    identifierMap = new HashMap<Integer, String>();
    bgThread = new Thread(new Runnable() {
      public void run() {
        bgEntryPoint();
      }
    });
    // As a daemon thread, the endless task loop does not keep the JVM alive.
    bgThread.setDaemon(true);
    bgThread.start();
    // The plugin path comes from a system property when it is set; otherwise the fixed default
    // path is used.
    String pluginLocation = System.getProperty("sjtu.dctc.wonder.javaflash.plugin");
    if (pluginLocation == null)
      pluginLocation = "/usr/lib/libflashplayer.so";
    if (FlashUI.initPluginLib(pluginLocation) != ErrorCodes.NPERR_NO_ERROR) {
      log.fatal("Failed to initialize flash plugin lib!");
      throw new RuntimeException("Failed to initialize flash plugin lib!");
    }
    configJFComm();
    initSharedScope();
  }

  /**
   * Destroys every live instance before the plugin library is disposed, so no native instance
   * outlives its library.
   */
  public void dispose() {
    releaseFlashInstances();
    FlashUI.disposePluginLib();
  }
  
  /**
   * The loop never ends: an interrupt is ignored, and any other exception is logged, so one
   * failing task does not stop the tasks queued after it.
   */
  private void bgEntryPoint() {
    BlockingQueue<FlashEvent> q = getTaskQueue();
    while (true) {
      try {
        FlashEvent fe = q.take();
        fe.handle();
      } catch (InterruptedException e) {
        // do nothing
      } catch (Exception e) {
        log.error("exception in event handling", e);
      }
    }
  }

  public Scriptable getSharedScope() {
    return sharedScope;
  }
  
  public void setSharedScope(Scriptable sharedScope) {
    this.sharedScope = sharedScope;
  }
  
  /**
   * Only the names are cleared and the counter keeps counting, so a cleared id is never handed out
   * again for a different name.
   */
  public void clearIdentifierMap() {
    identifierMap.clear();
  }
  
  public BlockingQueue<BgEvent> getEventQueue() {
    return eventQueue;
  }

  public BlockingQueue<FlashEvent> getTaskQueue() {
    return taskQueue;
  }

  /**
   * If the native side returns npp 0, no instance is made and null is returned. Otherwise the
   * instance is registered, and then a GET fetch of its entry point with notify handle 0 is queued
   * for the background thread.
   */
  public FlashInstance newFlashInstance(String name, String entryPoint) {
    int npp = FlashUI.newInstance(name);
    FlashInstance instance = null;
    if (npp != 0) {
      instance = new FlashInstance();
      instance.initialize();
      instance.setNpp(npp);
      instanceMap.put(new Integer(npp), instance);
      instance.setName(name);
      instance.setEntryPoint(entryPoint);
      UrlNotifyEvent une = new UrlNotifyEvent(instance);
      une.setNotifyHandle(0);
      une.setUrl(instance.getEntryPoint());
      une.setPost(false);
      try {
        getTaskQueue().put(une);
        // The instance becomes ACTIVE only once the initial fetch is queued; an interrupt leaves
        // the state as it was.
        instance.setState(FlashInstance.ACTIVE);
      } catch (InterruptedException e) {
        // do nothing
      }
    }
    return instance;
  }

  /**
   * Returns false for a handle that is not registered, so releasing twice does nothing. Otherwise
   * it uninitializes the instance, destroys the native instance, unregisters it and marks it
   * INACTIVE.
   */
  public boolean releaseFlashInstance(FlashInstance instance) {
    Integer nppInt = new Integer(instance.getNpp());
    FlashInstance toRelease = instanceMap.get(nppInt);
    if (toRelease == null)
      return false;
    toRelease.uninitialize();
    FlashUI.destroyInstance(toRelease.getNpp());
    instanceMap.remove(nppInt);
    instance.setState(FlashInstance.INACTIVE);
    return true;
  }

  public boolean releaseFlashInstance(FlashPlayer player) {
    FlashInstance toRelease = player.getInstance();
    if (toRelease != null)
      return releaseFlashInstance(toRelease);
    return false;
  }

  /**
   * Unlike releaseFlashInstance, this destroys only the native side and marks each instance
   * INACTIVE, without calling uninitialize.
   */
  private void releaseFlashInstances() {
    for (FlashInstance instance : instanceMap.values()) {
      FlashUI.destroyInstance(instance.getNpp());
      instance.setState(FlashInstance.INACTIVE);
    }
    instanceMap.clear();
  }

  /**
   * Each call queues the event and then posts one UI-thread drain. One drain can handle several
   * queued events, in which case the drains posted after it find the queue empty.
   */
  public void notify(BgEvent e) {
    try {
      eventQueue.put(e);
      display.asyncExec(new Runnable() {

        public void run() {
          handleBgEvent();
        }

      });
    } catch (InterruptedException ex) {
      // do nothing
    }
  }

  /**
   * Runs the event right away on the caller's thread and skips the queue.
   */
  public void syncNotify(BgEvent e) {
    e.handle();
  }

  /**
   * Polls until the queue is empty, and logs each failing event so that the ones after it still
   * run.
   */
  public void handleBgEvent() {
    BgEvent e;
    while ((e = eventQueue.poll()) != null) {
      try {
        log.info("Main handle event:" + e.getClass());
        e.handle();
      } catch (Exception ex) {
        log.error("exception while handling async event", ex);
      }
    }
  }

  /**
   * Packs the request details into a UrlNotifyEvent and queues it for the background thread; a
   * handle that is not registered is ignored.
   */
  public void urlNotify(int npp, String url, String target,
      byte[] buf, int length, boolean isFile, int notifyHandle,
      boolean isPost) {
    log.info("Got urlNotify url=" + url + ",target=" + target + ",notifyHandle="
        + notifyHandle);
    FlashInstance instance = instanceMap.get(new Integer(npp));
    if (instance == null)
      return;
    UrlNotifyEvent une = new UrlNotifyEvent(instance);
    une.setNotifyHandle(notifyHandle);
    une.setUrl(url);
    une.setTarget(target);
    une.setBuffer(buf);
    une.setLength(length);
    une.setFile(isFile);
    une.setPost(isPost);
    try {
      getTaskQueue().put(une);
    } catch (InterruptedException e) {
      // do nothing
    }
  }

  /**
   * True once init has created the map; dispose only clears the map, so this stays true
   * afterwards.
   */
  public boolean isActive() {
    return instanceMap != null;
  }

  /**
   * The npp must be registered. Context.call enters and leaves a Rhino context around the creation
   * of an empty object under the instance's scope.
   */
  public Scriptable newJSObject(int npp) {
    final FlashInstance instance = instanceMap.get(new Integer(npp));
    log.debug("FlashInstance " + instance.getName() + " npp=" + npp
        + " newJSObject");
    return (Scriptable) Context.call(new ContextAction() {
      public Object run(Context cx) {
        return cx.newObject(instance.getScope());
      }
    });
  }

  public Scriptable getScopeObject(int npp) {
    FlashInstance instance = instanceMap.get(new Integer(npp));
    log.debug("FlashInstance " + instance.getName() + " npp=" + npp
        + " request window object");
    return instance.getScope();
  }

  public NPVariant evaluate(int npp, Object jsobj, String source) {
    FlashInstance instance = instanceMap.get(new Integer(npp));
    log.debug("FlashInstance " + instance.getName() + " npp=" + npp
        + " evaluate str:" + source);
    try {
      Context cx = Context.enter();
      Scriptable scope = instance.getScope();
      if (jsobj instanceof Scriptable)
        scope = (Scriptable)jsobj;
      Object result = cx.evaluateString(scope, source, instance.getName(), 1,
          null);
      return NPVariantConvertor.Scriptable2NPVariant(result, instance);
    } catch (Exception e) {
      log.error("exception while evaluating js", e);
      return null;
    } finally {
      Context.exit();
    }
  }

  /**
   * Returns the id already held for the name, found by a linear scan, or else stores the name
   * under the next id. From an empty map: "foo" gives 1, "bar" gives 2, "foo" again gives 1; after
   * a clear, "foo" gives 3.
   */
  public int getIdentifier(String name) {
    if (name == null)
      return 0;
    Iterator<Integer> it = identifierMap.keySet().iterator();
    while (it.hasNext()) {
      Integer id = it.next();
      String val = identifierMap.get(id);
      if (val != null && val.equals(name)) {
        return id.intValue();
      }
    }
    identifierMap.put(new Integer(++identifier), name);
    return identifier;
  }

  /**
   * Null or empty input gives null rather than an empty array, and a null entry gives 0.
   */
  public int[] getIdentifiers(String[] strs) {
    if (strs == null || strs.length == 0)
      return null;
    int[] ids = new int[strs.length];
    int index = 0;
    for (String identifierName : strs) {
      ids[index++] = getIdentifier(identifierName);
    }
    return ids;
  }

  /**
   * True only for ids still in the map, so 0 and cleared ids are false.
   */
  public boolean identifierIsString(int id) {
    return identifierMap.containsKey(new Integer(id));
  }

  public String getStringFromIdentifier(int id) {
    return identifierMap.get(new Integer(id));
  }

  /**
   * Only a function-valued property is called, with jsObj as this and the instance's scope as
   * scope; a missing name or a non-function gives null. The finally block clears the identifier
   * map, so methodId is no longer valid after the call.
   */
  public NPVariant invoke(int npp, Scriptable jsObj, int methodId,
      NPVariant[] args) {
    try {
      FlashInstance instance = instanceMap.get(new Integer(npp));
      String methodName = getStringFromIdentifier(methodId);
      log.debug("FlashInstance " + instance.getName() + " npp=" + npp
          + " invoke method=" + methodName);
      if (jsObj.has(methodName, instance.getScope())) {
        Object funcObj = jsObj.get(methodName, instance.getScope());
        if (funcObj instanceof Function) {
          Function func = (Function) funcObj;
          // args must not be null; each one is converted to a Rhino value before the call.
          Object[] jsargs = new Object[args.length];
          int i = 0;
          for (NPVariant arg : args) {
            jsargs[i++] = NPVariantConvertor.NPVariant2Scriptable(arg,
                instance);
          }
          try {
            Context cx = Context.enter();
            Object result = func.call(cx, instance.getScope(), jsObj, jsargs);
            return NPVariantConvertor.Scriptable2NPVariant(result, instance);
          } finally {
            Context.exit();
          }
        } else
          return null;
      } else
        return null;
    } finally {
      clearIdentifierMap();
    }
  }

  /**
   * A property holding a function does not count as a property here; hasMethod answers the
   * opposite for names that exist.
   */
  public boolean hasProperty(int npp, Scriptable jsObj, int id) {
    try {
      FlashInstance instance = instanceMap.get(new Integer(npp));
      String name = getStringFromIdentifier(id);
      log.debug("FlashInstance " + instance.getName() + " npp=" + npp
          + " hasProperty property=" + name);
      if (jsObj.has(name, instance.getScope())) {
        Object prop = jsObj.get(name, instance.getScope());
        if (prop instanceof Function)
          return false;
        else
          return true;
      } else
        return false;
    } finally {
      clearIdentifierMap();
    }
  }

  public boolean hasMethod(int npp, Scriptable jsObj, int method) {
    try {
      FlashInstance instance = instanceMap.get(new Integer(npp));
      String name = getStringFromIdentifier(method);
      log.debug("FlashInstance " + instance.getName() + " npp=" + npp
          + " hasMethod method=" + name);
      if (jsObj.has(name, instance.getScope())) {
        Object prop = jsObj.get(name, instance.getScope());
        if (prop instanceof Function)
          return true;
        else
          return false;
      } else
        return false;
    } finally {
      clearIdentifierMap();
    }
  }

  /**
   * The name has to be read before hasProperty runs, because hasProperty clears the identifier map
   * in its finally block.
   */
  public NPVariant getProperty(int npp, Scriptable jsObj, int id) {
    try {
      FlashInstance instance = instanceMap.get(new Integer(npp));
      String name = getStringFromIdentifier(id);
      log.debug("FlashInstance " + instance.getName() + " npp=" + npp
          + " getProperty property=" + name);
      if (hasProperty(npp, jsObj, id)) {
        Object prop = jsObj.get(name, instance.getScope());
        return NPVariantConvertor.Scriptable2NPVariant(prop, instance);
      } else
        return null;
    } finally {
      clearIdentifierMap();
    }
  }

  /**
   * Only an existing property that is not a function gets replaced; unknown names are not created
   * and give false. The name is resolved before hasProperty clears the map.
   */
  public boolean setProperty(int npp, Scriptable jsObj, int id,
      NPVariant value) {
    try {
      FlashInstance instance = instanceMap.get(new Integer(npp));
      String name = getStringFromIdentifier(id);
      log.debug("FlashInstance " + instance.getName() + " npp=" + npp
          + " setProperty property=" + name);
      if (hasProperty(npp, jsObj, id)) {
        jsObj.put(name, jsObj,
            NPVariantConvertor.NPVariant2Scriptable(value, instance));
        return true;
      } else
        return false;
    } finally {
      clearIdentifierMap();
    }
  }

  /**
   * Unlike the other callbacks, this one never looks up the instance. It gives true only when the
   * name is gone after the delete.
   */
  public boolean removeProperty(int npp, Scriptable jsObj, int id) {
    try {
      String name = getStringFromIdentifier(id);
      log.debug("FlashInstance something npp=" + npp
          + " removeProperty property=" + name);
      if (hasProperty(npp, jsObj, id)) {
        jsObj.delete(name);
        // hasProperty has cleared the identifier map, so the name read above is checked
        if (jsObj.has(name, jsObj))
          return false;
        else
          return true;
      } else
        return false;
    } finally {
      clearIdentifierMap();
    }
  }

  /**
   * Reads openamf-config.xml from the classpath into the OpenAMFConfig singleton. Errors are
   * logged and not thrown, so init goes on without it.
   */
  private void configJFComm() {
    OpenAMFConfig config = OpenAMFConfig.getInstance();
    ConfigDigester configDigester = new ConfigDigester();
    configDigester.setUseContextClassLoader(true);
    try (InputStream inputStream = this.getClass().getClassLoader()
          .getResourceAsStream("openamf-config.xml")) {
      configDigester.clear();
      configDigester.push(config);
      configDigester.parse(inputStream);
    } catch (Exception e) {
      log.error("config jfcomm error", e);
    }
    log.info(config);
  }

  /**
   * Creates the standard JavaScript objects once during init, inside a Rhino context that
   * Context.call enters and leaves.
   */
  private void initSharedScope() {
    Context.call(new ContextAction() {

      public Object run(Context cx) {
        sharedScope = cx.initStandardObjects();
        return null;
      }

    });
  }

}
