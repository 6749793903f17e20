package sjtu.dctc.wonder.javaflash.event;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sjtu.dctc.wonder.javaflash.BgEvent;
import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.Stream;

/**
 * 当使用指定文件作为文件流的数据源时, 该事件被触发.
 * 触发该事件的外部程序必须提供一个读取文件的输入流, 以使其他程序无需关心文件如何存贮.
 * <p/>
 * 该事件的handle方法会使用提供的输入流分块读取数据, 并直接写入文件流中.
 */
public class FileReadyEvent extends BgEvent {

  private static final Log log = LogFactory.getLog(FileReadyEvent.class);

  public static final int MAX_BUFLEN = 65536;

  private FlashInstance instance;
  private int notifyHandle;
  /** 文件路径 */
  private String filepath;
  /** 读取{@link #filepath}所指定的文件的输入流 */
  private FileInputStream fin;

  public FileReadyEvent(Object source) {
    super(source);
  }

  /**
   * 获取Stream, 读取文件并使用instance的{@link FlashInstance#write(Stream, int, int, byte[])}方法
   * 将文件数据直接写入Stream缓冲区中, 然后回调{@link FlashInstance#streamAsFile(Stream, java.lang.String)}
   * 通知浏览器, 这是一个文件流.
   * <p/>
   * 最后回调{@link FlashInstance#urlNotify(java.lang.String, int, int)}来处理NotifyHandle.
   * <p/>
   * 在写入流时出现错误的情况下, 这里仍然将已经传送的部分作为文件交给浏览器.
   */
  public void handle() {
    super.handle();
    // An inactive instance drops the event before any data is read.
    if (instance.getState() == FlashInstance.INACTIVE) {
      log.info("INACTIVE instance, ignore file ready event");
      try {
        fin.close();
      } catch (IOException e) {
      }
      return;
    }

    int reason = Stream.DestroyReason.NPRES_DONE;
    Stream stream = instance.getStream(notifyHandle);
    if (stream == null) {
      try {
        fin.close();
      } catch (IOException e) {
      }
      return;
    }
    byte[] buf = new byte[MAX_BUFLEN];
    try {
      // i is the offset into the current chunk and nrbytes is its length. A new chunk is read only
      // after the previous one is fully written. A read result below zero means end of file and
      // ends the loop.
      for (int nrbytes = 0, i = 0; ;) {
        if (i >= nrbytes) {
          if ((nrbytes = fin.read(buf)) < 0) break;
          i = 0;
        }
        int len = instance.writeReady(stream);
        // Clamp to what is left in the chunk. For example, with i=60000, nrbytes=65536 and
        // writeReady 8192, len becomes 5536.
        if (i + len > nrbytes)
          len = nrbytes - i;
        int nwbytes = instance.write(stream, i, len, buf);
        if (nwbytes >= 0)
          i += nwbytes;
        else {
          // A negative write count stops the copy with NPRES_USER_BREAK. The bytes sent so far are
          // still passed to streamAsFile.
          reason = Stream.DestroyReason.NPRES_USER_BREAK;
          break;
        }
      }
      instance.streamAsFile(stream, filepath);
    } catch (IOException e) {
      log.error("read error while writing file into stream", e);
      // On a read error streamAsFile is skipped and the stream ends with NPRES_NETWORK_ERR.
      reason = Stream.DestroyReason.NPRES_NETWORK_ERR;
    } finally {
      // This runs on every path once the stream was found. A notifyHandle of 0 skips urlNotify.
      instance.destroyStream(stream, reason);
      if (notifyHandle != 0)
        instance.urlNotify(stream.getUrl(), reason, notifyHandle);
      try {
        fin.close();
      } catch (IOException e) {
      }
    }
  }

  public FileInputStream getFin() {
    return fin;
  }

  public void setFin(FileInputStream fin) {
    this.fin = fin;
  }

  public int getNotifyHandle() {
    return notifyHandle;
  }

  public void setNotifyHandle(int notifyHandle) {
    this.notifyHandle = notifyHandle;
  }

  public String getFilepath() {
    return filepath;
  }

  public void setFilepath(String filepath) {
    this.filepath = filepath;
  }

  public FlashInstance getInstance() {
    return instance;
  }

  public void setInstance(FlashInstance instance) {
    this.instance = instance;
  }
}
