/*
 * invoke decodes the request, passes each body to call, and encodes the reply. call finds the
 * configured service class and a public method whose name and argument count match. convert then
 * fits the decoded arguments to that method's parameter types. Each body gets its own reply body,
 * either a result or a fault, so one failing call does not stop the others. The whole reply is
 * built in memory and returned as a stream over its bytes.
 */
package sjtu.dctc.wonder.javaflash.jfcomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openamf.config.OpenAMFConfig;

import com.exadel.flamingo.flex.amf.AMF0Body;
import com.exadel.flamingo.flex.amf.AMF0Message;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Deserializer;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Serializer;

/**
 * AMF0服务提供者: 在进程内回答影片的AMF0请求.
 * <p/>
 * 每个请求体的目标"Service.method"由{@link OpenAMFConfig}中配置的服务解析, 调用对应的公有方法,
 * 结果写到"响应URI/onResult", 失败写到"响应URI/onStatus".
 */
public class NativeAMFServiceProvider implements ServiceProvider {

  private static final Log log = LogFactory.getLog(NativeAMFServiceProvider.class);

  public String getMimetype() {
    return "application/x-amf";
  }

  public InputStream invoke(String method, HashMap argMap, InputStream srvInputStream) throws IOException {
    AMF0Message request;
    // Decoding errors that surface as runtime exceptions are rethrown as IOException, the one
    // checked exception this method declares.
    try {
      request = new AMF0Deserializer(new DataInputStream(srvInputStream)).getAMFMessage();
    } catch (RuntimeException e) {
      throw new IOException("unreadable AMF request", e);
    }
    AMF0Message response = new AMF0Message();
    // The reply keeps the request's AMF version.
    response.setVersion(request.getVersion());
    for (Iterator<AMF0Body> i = request.getBodies(); i.hasNext();) {
      AMF0Body body = i.next();
      try {
        response.addBody(body.getResponse() + "/onResult", "null", call(body), AMF0Body.DATA_TYPE_UNKNOWN);
      } catch (Exception e) {
        // Reflection wraps an exception thrown inside the invoked method in
        // InvocationTargetException. Unwrapping it makes the fault's code name the method's own
        // exception class; for example, an IllegalArgumentException thrown by the service gives
        // the code "java.lang.IllegalArgumentException".
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        log.warn("AMF call " + body.getTarget() + " failed", cause);
        HashMap<String, Object> fault = new HashMap<String, Object>();
        fault.put("level", "error");
        fault.put("code", cause.getClass().getName());
        fault.put("description", cause.getMessage());
        response.addBody(body.getResponse() + "/onStatus", "null", fault, AMF0Body.DATA_TYPE_UNKNOWN);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new AMF0Serializer(new DataOutputStream(out)).serializeMessage(response);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Calls the public method that the body's target names, with the body's arguments.
   */
  private Object call(AMF0Body body) throws Exception {
    String className = OpenAMFConfig.getInstance().getServiceClass(body.getServiceName());
    // An unknown service name throws here, and invoke turns that into an onStatus fault for this
    // body only.
    if (className == null)
      throw new ClassNotFoundException("Unknown service: " + body.getServiceName());
    // The class is loaded through the thread's context class loader and initialized.
    Class<?> service = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    // A body value that is not a List is called with no arguments, so only methods with no
    // parameters can match it.
    Object[] args = body.getValue() instanceof List ? ((List<?>) body.getValue()).toArray() : new Object[0];
    // getMethods also returns inherited public methods, in no fixed order. Among overloads with
    // the same number of parameters, the first one whose arguments convert is the one called.
    for (Method m : service.getMethods()) {
      if (m.getName().equals(body.getServiceMethodName()) && m.getParameterTypes().length == args.length) {
        Object[] converted = convert(m.getParameterTypes(), args);
        if (converted != null) {
          // Instance methods run on a new instance made by the no-argument constructor for every
          // call. If the class has no such constructor, the exception becomes a fault.
          Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
          return m.invoke(target, converted);
        }
      }
    }
    // This is reached when no method matched by name, argument count and convertible arguments;
    // invoke reports it as a fault.
    throw new NoSuchMethodException("Unknown method: " + body.getTarget());
  }

  /**
   * Fits the decoded AMF values (numbers come as Double) to the parameter types, or null when
   * they do not fit or a number would lose its value.
   */
  private static Object[] convert(Class<?>[] types, Object[] args) {
    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      Class<?> type = types[i];
      // Only primitive numeric parameters take this path. Boolean and char parameters fall through
      // to the branch below, which rejects numbers for them.
      if (arg instanceof Number && type.isPrimitive() && type != boolean.class && type != char.class) {
        double d = ((Number) arg).doubleValue();
        Number n;
        if (type == int.class) n = (int) d;
        else if (type == long.class) n = (long) d;
        else if (type == float.class) n = (float) d;
        else if (type == short.class) n = (short) d;
        else if (type == byte.class) n = (byte) d;
        else n = d;
        // The cast must give back the same value. 3.0 to int gives 3 and is kept. 3.5 to int gives
        // 3, whose 3.0 differs, so the method is rejected. 0.1 to float gives a nearby float that
        // also differs.
        if (n.doubleValue() != d)
          return null;
        result[i] = n;
      } else if (type.isPrimitive() ? arg instanceof Boolean && type == boolean.class : arg == null || type.isInstance(arg)) {
        // A reference parameter accepts null or an instance of its type, so an Integer parameter
        // rejects a decoded Double. A primitive parameter reaching here accepts only a Boolean,
        // and only when it is boolean.
        result[i] = arg;
      } else {
        return null;
      }
    }
    return result;
  }
}
