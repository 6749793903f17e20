/*
 * Integer codes stored in NPVariant.type and switched on by NPVariantConvertor; VOID through
 * OBJECT run consecutively from base, 0 to 6.
 */
package sjtu.dctc.wonder.javaflash.npruntime;

/**
 * 本地变量类型.
 */
public class NPVariantTypes {

  private static final int base = 0;
  public static final int VOID = base;
  public static final int NULL = base + 1;
  public static final int BOOL = base + 2;
  public static final int INT32 = base + 3;
  public static final int DOUBLE = base + 4;
  public static final int STRING = base + 5;
  public static final int OBJECT = base + 6;
}
