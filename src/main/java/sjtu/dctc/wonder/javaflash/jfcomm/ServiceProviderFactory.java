package sjtu.dctc.wonder.javaflash.jfcomm;

/**
 * 为请求的mimetype创建合适的{@link ServiceProvider}.
 * <p/>
 * application/x-amf得到采用native库实现的AMF服务提供者, 其他的mimetype则返回null.
 */
public class ServiceProviderFactory {

  /**
   * 生成AMF服务提供者.
   *
   * @param mimetype  MIME类型
   * @return  提供AMF服务的提供者
   */
  public static ServiceProvider getServiceProvider(String mimetype) {
    // The match is exact and case-sensitive. A null mimetype throws NullPointerException, and each
    // call returns a new provider.
    if (mimetype.equals("application/x-amf"))
      return new NativeAMFServiceProvider();
    else
      return null;
  }
}
