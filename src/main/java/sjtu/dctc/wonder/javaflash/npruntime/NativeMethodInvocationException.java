/*
 * Thrown by NPFuncWrapper.call when FlashUI.invoke returns null; all four constructors pass
 * message and cause straight to JavaflashRuntimeException.
 */
package sjtu.dctc.wonder.javaflash.npruntime;

import sjtu.dctc.wonder.javaflash.JavaflashRuntimeException;

/**
 * 本地方法调用错误时抛出这个错误.
 */
public class NativeMethodInvocationException extends JavaflashRuntimeException {

  public NativeMethodInvocationException() {
  }

  public NativeMethodInvocationException(String message) {
    super(message);
  }

  public NativeMethodInvocationException(String message, Throwable cause) {
    super(message, cause);
  }

  public NativeMethodInvocationException(Throwable cause) {
    super(cause);
  }
}
