/*
 * Holds the parameters of a stream to be opened and, when handled, passes them in one call to the
 * instance's newStream. The fields are filled through the setters before handle runs. Only isFile
 * is translated, into a stream type; url, mimetype, seekable and notifyHandle go through
 * unchanged.
 */
package sjtu.dctc.wonder.javaflash.event;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sjtu.dctc.wonder.javaflash.BgEvent;
import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.Stream;

/**
 * 向浏览器发出NewStream通知.
 */
public class NewStreamEvent extends BgEvent {

  private static final Log log = LogFactory.getLog(NewStreamEvent.class);

  private FlashInstance instance;
  private String url;
  private String mimetype;
  /**
   * Defaults to false, so an event whose setFile was never called opens an NP_NORMAL stream.
   */
  private boolean isFile;
  private boolean seekable;
  /**
   * The same handle later keys getStream in FileReadyEvent and StreamReadyEvent, so all three
   * events for one stream must carry the same value.
   */
  private int notifyHandle;

  public NewStreamEvent(Object source) {
    super(source);
  }

  /**
   * Asks the instance to open a new stream. The event is ignored while the instance is inactive.
   */
  public void handle() {
    // The base handling runs before the state check, so it runs even when the event is then
    // ignored.
    super.handle();
    if (instance.getState() == FlashInstance.INACTIVE) {
      log.info("INACTIVE instance, ignore new stream event!");
      return;
    }
    // 3: 文件流, 1: 普通流
    int stype = isFile ? Stream.StreamType.NP_ASFILE : Stream.StreamType.NP_NORMAL;
    // No stream is looked up or checked here; the instance is given all parameters and the result
    // is not inspected.
    instance.newStream(url, mimetype, seekable, stype, notifyHandle);
  }

  public String getMimetype() {
    return mimetype;
  }

  public void setMimetype(String mimetype) {
    this.mimetype = mimetype;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean isFile() {
    return isFile;
  }

  public void setFile(boolean file) {
    isFile = file;
  }

  public boolean isSeekable() {
    return seekable;
  }

  public void setSeekable(boolean seekable) {
    this.seekable = seekable;
  }

  public FlashInstance getInstance() {
    return instance;
  }

  public void setInstance(FlashInstance instance) {
    this.instance = instance;
  }

  public int getNotifyHandle() {
    return notifyHandle;
  }

  public void setNotifyHandle(int notifyHandle) {
    this.notifyHandle = notifyHandle;
  }
}
