/*
 * Holds the state of one stream opened for a Flash instance: the owning instance, URL, MIME type,
 * seekable flag, stream type, the C++ side handle and the notify handle, all read and written
 * through plain getters and setters. Only the instance is set at construction. Every other field
 * keeps its Java default (null, false or 0) until a setter runs, so a handle of 0 can mean not yet
 * assigned. Nested classes hold the int constants for the stream type and for the reason codes
 * that end a stream.
 */
package sjtu.dctc.wonder.javaflash;

/**
 * Flash实例使用的流
 */
public class Stream {
    
    /**
     * Flash影片实例
     */
    private FlashInstance instance;
    
    /**
     * URL
     */
    private String url;
    
    /**
     * 媒体文件类型
     */
    private String mimetype;
    
    /**
     * Flash实例是否需要建立一个seekable流
     */
    private boolean seekable;
    
    /**
     * 该stream之类型
     */
    private int stype;
    
    /**
     * stream在C++端的句柄
     */
    private int handle;
    
    /**
     * notifyHandle，当此流关闭时，用此参数作为notify时的参数
     */
    private int notifyHandle;
    
    /**
     * The instance is stored as given; no other field is derived from it.
     */
    public Stream(FlashInstance instance) {
        this.instance = instance;
    }
    
    /**
     * Values meant for the stype field; setStype accepts any int without checking it against these
     * four.
     */
    public static class StreamType {
        /**
         * 普通流
         */
        public static final int NP_NORMAL = 1;
        /**
         * 仅以文件方式提供
         */
        public static final int NP_ASFILEONLY = 2;
        /**
         * 同时拿到流和文件
         */
        public static final int NP_ASFILE = 3;
        /**
         * 拿到一个seekable流
         */
        public static final int NP_SEEK = 4;
    }
    
    /**
     * Reason codes for destroyStream and urlNotify.
     */
    public static class DestroyReason {
        /**
         * 此流是正常销毁的
         */
        public static final int NPRES_DONE = 0;
        /**
         * 此流是由用户终止的
         */
        public static final int NPRES_USER_BREAK = 1;
        /**
         * 此流是由网络故障导致断开的
         */
        public static final int NPRES_NETWORK_ERR = 2;
    }
    
    public FlashInstance getInstance() {
        return instance;
    }
    public void setInstance(FlashInstance instance) {
        this.instance = instance;
    }
    public String getMimetype() {
        return mimetype;
    }
    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }
    public boolean isSeekable() {
        return seekable;
    }
    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }
    public int getStype() {
        return stype;
    }
    public void setStype(int stype) {
        this.stype = stype;
    }
    public int getHandle() {
        return handle;
    }
    public void setHandle(int handle) {
        this.handle = handle;
    }
    public int getNotifyHandle() {
        return notifyHandle;
    }
    public void setNotifyHandle(int notifyHandle) {
        this.notifyHandle = notifyHandle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
