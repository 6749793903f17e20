/*
 * Converts values in both directions between Rhino objects and NPVariants, with the type codes
 * from NPVariantTypes. Native objects become NPObjWrappers unless FlashUI can unwrap them to an
 * existing Scriptable. JavaScript objects become a handle: an NPObjWrapper gives back its own
 * handle, and any other Scriptable is wrapped by FlashUI.newJSObjWrapper. A value can thus go out
 * and come back as the same object.
 */
package sjtu.dctc.wonder.javaflash.npruntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.FlashUI;

/**
 * 在javascript可识别的对象和本地{@link NPVariant}之间进行转换.
 * <p/>
 * 该类中的转换会封装javascript在对象上的方法调用.
 */
public class NPVariantConvertor {

  private static final Log log = LogFactory.getLog(NPVariantConvertor.class);

  /**
   * 将一个本地变量转换为javascript可识别的类型.
   * <p/>
   * NPObject, 包装为NPObjWrapper或转换为实际的对象.
   *
   * @param var  本地变量
   * @param instance  变量所属插件
   * @return  javascript对象
   */
  public static Object NPVariant2Scriptable(NPVariant var, FlashInstance instance) {
    Object obj;
    // Only the value field named by the type is read; the others are ignored.
    switch (var.type) {
      case NPVariantTypes.VOID:
        obj = Context.getUndefinedValue();
        break;
      case NPVariantTypes.NULL:
        obj = null;
        break;
      case NPVariantTypes.BOOL:
        obj = new Boolean(var.boolValue);
        break;
      case NPVariantTypes.INT32:
        obj = new Integer(var.intValue);
        break;
      case NPVariantTypes.DOUBLE:
        obj = new Double(var.doubleValue);
        break;
      case NPVariantTypes.STRING:
        obj = var.stringValue;
        break;
      case NPVariantTypes.OBJECT:
        // A non-null unwrap result is used as it is; otherwise a new NPObjWrapper is made, which
        // registers itself with the instance.
        obj = FlashUI.unwrapNPObject(instance.getNpp(), var.objectValue);
        if (obj != null) {
          log.debug("unwrap an NPObject");
        } else {
          obj = new NPObjWrapper(var.objectValue, instance);
        }
        break;
      // Unknown type codes become null, the same as NULL, with a warning.
      default:
        obj = null;
        log.warn("Unsupported NPVariant type: " + var.type);
    }
    return obj;
  }

  /**
   * 构造javascript对象对应的本地变量.
   * <p/>
   * 如果转换的对象是{@link NPObjWrapper}, 直接使用其包装的本地句柄.
   *
   * @param obj  javascript对象
   * @param instance  对象所属的插件
   * @return  对应的本地变量
   */
  public static NPVariant Scriptable2NPVariant(Object obj, FlashInstance instance) {
    NPVariant rst = new NPVariant();
    // Undefined is matched by identity before the null test, so undefined and null map to VOID and
    // NULL respectively.
    if (obj == Context.getUndefinedValue()) {
      rst.type = NPVariantTypes.VOID;
    } else if (obj == null) {
      rst.type = NPVariantTypes.NULL;
    } else if (obj instanceof Boolean) {
      rst.type = NPVariantTypes.BOOL;
      rst.boolValue = ((Boolean) obj).booleanValue();
    } else if (obj instanceof Integer) {
      rst.type = NPVariantTypes.INT32;
      rst.intValue = ((Integer) obj).intValue();
    } else if (obj instanceof Double) {
      rst.type = NPVariantTypes.DOUBLE;
      rst.doubleValue = ((Double) obj).doubleValue();
    } else if (obj instanceof String) {
      rst.type = NPVariantTypes.STRING;
      rst.stringValue = (String) obj;
    } else if (obj instanceof Scriptable) {
      rst.type = NPVariantTypes.OBJECT;
      // The NPObjWrapper check must stay inside the Scriptable branch, since a wrapper is itself
      // Scriptable and would otherwise be wrapped a second time.
      if (obj instanceof NPObjWrapper) {
        log.debug("unwrap an NPObjWrapper");
        rst.objectValue = ((NPObjWrapper) obj).getNpObjHandle();
      } else {
        rst.objectValue = FlashUI.newJSObjWrapper(instance.getNpp(), (Scriptable) obj);
      }
    } else {
      // null was handled above, so getClass is called on a real object here.
      log.warn("Unsupported object type: " + obj.getClass());
      rst.type = NPVariantTypes.VOID;
    }
    return rst;
  }
}
