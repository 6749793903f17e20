package sjtu.dctc.wonder.javaflash.npruntime;

/**
 * 对应插件的方法调用传递的类型.
 * <p/>
 * {@link #type}取{@link NPVariantTypes}中的值, 决定哪一个值字段有效.
 */
public class NPVariant {

  /**
   * type selects which value field is meaningful. objectValue is a native handle, not a Java
   * object.
   */
  public int type;
  public boolean boolValue;
  public int intValue;
  public double doubleValue;
  public String stringValue;
  public int objectValue;
}
