package sjtu.dctc.wonder.javaflash.jfcomm;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * AMF服务接口.
 * <p/>
 * AMF服务应该实现这个接口.
 *
 * @see NativeAMFServiceProvider
 */
public interface ServiceProvider {

  /**
   * @return 返回AMF服务的mimetype.
   */
  String getMimetype();

  /**
   * 调用AMF服务方法.
   *
   * @param method          被调用的方法名
   * @param argMap          参数表
   * @param srvInputStream  调用所传输的数据源
   * @return  服务方法执行的结果
   * @throws IOException  当读写发生错误时
   */
  InputStream invoke(String method, HashMap argMap, InputStream srvInputStream) throws IOException;
}
