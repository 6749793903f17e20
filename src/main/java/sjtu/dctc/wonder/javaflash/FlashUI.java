package sjtu.dctc.wonder.javaflash;

import org.mozilla.javascript.Scriptable;

import sjtu.dctc.wonder.javaflash.npruntime.NPVariant;

/**
 * JAVA/C++接口汇总
 */
public class FlashUI {
    
    /**
     * 获得Manager
     */
    public static FlashManager getManager() {
        // This is a shortcut to FlashManager.getManager(). Every other member is native, so the
        // native library that defines them must be loaded before any call, or the JVM throws
        // UnsatisfiedLinkError. Instance, stream, object and name handles are plain ints issued
        // and interpreted by the native side. Java only passes them back unchanged and must not
        // call with a handle after its destroy or release call.
        return FlashManager.getManager();
    }

    /**
     * 初始化插件DLL的C++全局资源
     * 
     * @param dllPath 被加载的DLL的路径
     */
    public static native int initPluginLib(String dllPath);

    /**
     * 释放插件DLL在C++端持有的全局资源
     *
     */
    public static native void disposePluginLib();

    /**
     * 新建插件实例
     * 
     * @param mime MIME类型字符串
     * @return NPP实例句柄
     */
    public static native int newInstance(String mime);

    /**
     * 销毁插件实例
     * 
     * @param instanceHandle NPP实例句柄
     */
    public static native int destroyInstance(int instanceHandle);

    /**
     * 设置影片所在的窗口
     * 
     * @param instanceHandle NPP实例句柄
     */
    public static native void setWindow(int instanceHandle, int windowHandle, int width, int height);

    /**
     * 新建流
     * 
     * @param url 流所指的链接
     * @param mime 流所指的媒体类型
     * @param seekable 对应于C++端的Seekable，表示是否需要seekable
     * @param stype 所需的流类型
     * @param notifyHandle notifyHandle
     */
    public static native int newStream(int instanceHandle, String url, String mime, boolean seekable, int stype, int notifyHandle);
    
    /**
     * 在C++端销毁一个流
     * 
     * @param reason	销毁原因
     */
    public static native int destroyStream(int instanceHandle, int streamHandle, int reason);
    
    /**
     * 获得Write Ready参数
     * 
     * @return	Write Ready参数
     */
    public static native int writeReady(int instanceHandle, int streamHandle);
    
    /**
     * 向C++端的流缓冲区写入数据
     * 
     * @param streamHandle NPStream的handle
     * @param len 写入数据的长度
     * @param data 数据缓冲区
     */
    public static native int write(int instanceHandle, int streamHandle,  int off, int len, byte data[]);
    
    /**
     * 将一个流保存为文件
     */
    public static native void streamAsFile(int instanceHandle, int streamHandle, String fname);

    /**
     * 该函数通知C++端插件DLL的url调用的完成
     * 
     * @param npReason	完成原因
     */
    public static native void urlNotify(int instanceHandle, String url, int npReason, int notifyHandle);

    /**
     * 获得NPP实例对应的NPObject
     * 
     * @return NPObject的handle
     */
    public static native int getNPObject(int instanceHandle);

    /**
     * 测试C++端NPObject是否提供了指定的method
     * 
     * @param methodNamehandle method name的handle
     */
    public static native boolean hasMethod(int instanceHandle, int objectHandle, int methodNamehandle);

    /**
     * 测试C++端NPObject是否提供了指定的property
     */
    public static native boolean hasProperty(int instanceHandle, int objectHandle, int propertyNameHandle);

    /**
     * 获得C++端NPObject的属性
     * 
     * @return 返回的属性值
     */
    public static native NPVariant getProperty(int instanceHandle, int objectHandle, int propertyNameHandle);

    /**
     * 调用C++端的方法，并返回其返回值
     */
    public static native NPVariant invoke(int instanceHandle, int objectHandle, int methodNameHandle, NPVariant[] arglist);

    /**
     * 从Java端向C++端传输一个Java NPObject，以允许C++端调用该NPObject的属性和方法
     * 
     * @return 在C++端的NPObject句柄
     */
    public static native int newJSObjWrapper(int instanceHandle, Scriptable scope);

    /**
     * 释放C++端NPObject的引用
     */
    public static native void releaseNPObject(int objectHandle);

    /**
     * 从C++端拿到一个Java NPObject，返回它对应的对象
     */
    public static native Object unwrapNPObject(int instanceHandle, int objectHandle);
}
