/*
 * Presents a native object to Rhino as a scriptable object. Property reads and name checks ask
 * FlashUI first and fall back to the ordinary ScriptableObject slots. Each wrapper registers
 * itself with its FlashInstance on creation and unregisters and releases the native object once
 * when finalized.
 */
package sjtu.dctc.wonder.javaflash.npruntime;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.FlashManager;
import sjtu.dctc.wonder.javaflash.FlashUI;

/**
 * 将javascript对象调用重定向到本地对象调用上.
 * <p/>
 * 这个类的对象指向一个本地NPObject, 当javascript需要访问该对象的方法/属性时就通过本地调用触发.
 */
public class NPObjWrapper extends ScriptableObject {

  /** 插件方法调用的本地句柄 */
  private int npObjHandle;
  private FlashInstance instance;
  /**
   * Set once in the constructor and cleared on release; it keeps the native object from being
   * released twice.
   */
  private boolean isValid;

  public NPObjWrapper(int npObjHandle, FlashInstance instance) {
    this.npObjHandle = npObjHandle;
    this.instance = instance;
    this.isValid = true;
    // Registering here means every wrapper, however created, is known to the instance by its
    // handle.
    instance.registerWrapper(npObjHandle, this);
  }

  public int getNpObjHandle() {
    return npObjHandle;
  }

  public String getClassName() {
    return "NPObjWrapper";
  }

  /**
   * 如果javascript访问了有效对象, 我们首先试探性的在本地找到这个对象对应的属性/方法
   * 如果本地有对应的属性, 则返回属性的实际值, 即将处理后NPVariant直接传递给javascript.
   * <p/>
   * 如果对应的是本地方法, 则包装这个方法调用再返回给javascript.
   *
   * @param name  查询名称
   * @param start  查询开始的Scriptable
   * @return  javascript可用的Object值
   */
  public Object get(String name, Scriptable start) {
    FlashManager manager = FlashManager.getManager();
    try {
      int identifier = manager.getIdentifier(name);
      // Properties are checked before methods, so a name that is both yields the property value.
      if (FlashUI.hasProperty(instance.getNpp(), npObjHandle, identifier)) {
        NPVariant propValue = FlashUI.getProperty(instance.getNpp(), npObjHandle, identifier);
        return NPVariantConvertor.NPVariant2Scriptable(propValue, instance);
      } else if (FlashUI.hasMethod(instance.getNpp(), npObjHandle, identifier)) {
        // A new function wrapper is built on each read; no wrapper is cached.
        return new NPFuncWrapper(npObjHandle, name, instance);
      } else {
        // Names unknown to the native object fall through to the ordinary slots of this object.
        return super.get(name, start);
      }
    } finally {
      manager.clearIdentifierMap();
    }
  }

  /**
   * Follows the same order as get, so has and get agree on which names exist natively.
   */
  public boolean has(String name, Scriptable start) {
    FlashManager manager = FlashManager.getManager();
    try {
      int identifier = manager.getIdentifier(name);
      if (FlashUI.hasProperty(instance.getNpp(), npObjHandle, identifier)) {
        return true;
      } else if (FlashUI.hasMethod(instance.getNpp(), npObjHandle, identifier)) {
        return true;
      } else {
        return super.has(name, start);
      }
    } finally {
      manager.clearIdentifierMap();
    }
  }

  public void releaseWrapped() {
    // Synchronizing on the wrapper makes the check and the clearing of isValid one step, so a
    // finalize running alongside a direct call still releases only once.
    synchronized (this) {
      if (isValid) {
        FlashUI.releaseNPObject(npObjHandle);
        isValid = false;
      }
    }
  }

  /**
   * The wrapper is unregistered before the native object is released.
   */
  public void finalize() {
    instance.unregisterWrapper(npObjHandle);
    releaseWrapped();
  }
}
