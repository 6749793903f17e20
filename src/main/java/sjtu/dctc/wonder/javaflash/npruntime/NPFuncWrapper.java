/*
 * Stands in for one method of a native object in Rhino, so calling it from JavaScript invokes that
 * method through FlashUI.invoke. Arguments are converted to NPVariants, the method name is turned
 * into an identifier by the FlashManager, and the native result is converted back to a JavaScript
 * value. NPObjWrapper creates these wrappers when a looked-up name is a native method.
 */
package sjtu.dctc.wonder.javaflash.npruntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.FlashManager;
import sjtu.dctc.wonder.javaflash.FlashUI;

/**
 * 将一个javascript函数调用重定向到对应的浏览器插件调用上.
 * <p/>
 * 我们可以认为这个对象返回到javascript端, 当javascript端调用这个对象时, 就
 * 将调用重定向到对应的插件方法调用上.
 *
 * @see NPObjWrapper 将javascript的对象属性调用重定向到本地调用上
 */
public class NPFuncWrapper extends BaseFunction {

  private static final Log log = LogFactory.getLog(NPFuncWrapper.class);

  /**
   * Handle of the native object the method belongs to; it is passed unchanged on every call.
   */
  private int npObjHandle;
  private String methodName;
  private FlashInstance instance;

  public NPFuncWrapper(int npObjHandle, String methodName, FlashInstance instance) {
    this.npObjHandle = npObjHandle;
    this.methodName = methodName;
    this.instance = instance;
  }

  /**
   * 将javascript端的方法调用, 对应到插件中方法的调用.
   * <p/>
   * 参数由Scriptable转换到本地Variant, 返回值再转换回来, 这里做了一些调用标识符和
   * 对象wrap-unwrap的转换.
   *
   * @param cx  Context
   * @param scope 调用域
   * @param thisObj 调用上下文
   * @param args  参数列表
   * @return  本地方法调用的返回值包装成javascript对象
   * @throws  NativeMethodInvocationException 当调用本地方法失败时
   */
  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    FlashManager manager = FlashManager.getManager();

    log.debug("Calling " + instance.getName() + "'s method " + methodName);
    // A null argument array is treated as a call with no arguments, so the loop below needs no
    // null check.
    if (args == null)
      args = new Object[0];
    NPVariant[] varArgs = new NPVariant[args.length];
    int i = 0;
    for (Object arg : args)
      varArgs[i++] = NPVariantConvertor.Scriptable2NPVariant(arg, instance);

    NPVariant rst = null;
    try {
      rst = FlashUI.invoke(instance.getNpp(), npObjHandle, manager.getIdentifier(methodName), varArgs);
    } finally {
      // The identifier map is cleared in finally, so it is emptied even when the invocation
      // throws.
      manager.clearIdentifierMap();
    }

    // A null result is the only failure signal checked; it becomes an exception rather than an
    // undefined return value.
    if (rst == null) {
      log.debug("Call " + instance.getName() + "'s method " + methodName + " failed!");
      throw new NativeMethodInvocationException("Call " + instance.getName() + "'s method " + methodName + " failed!");
    }

    return NPVariantConvertor.NPVariant2Scriptable(rst, instance);
  }

  /**
   * 方法名称
   *
   * @return  函数名称
   */
  public String getFunctionName() {
    // Each wrapper reports this same fixed name instead of methodName.
    return "NPFuncWrapper";
  }
}
