/*
 * Copies one chunk of bytes into an already opened stream and, for the last chunk, ends the
 * stream. The stream is found by notifyHandle, so a stream must have been opened with the same
 * handle beforehand. Several events may feed one stream in turn; only the one with isEnd set
 * destroys it and notifies the URL.
 */
package sjtu.dctc.wonder.javaflash.event;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sjtu.dctc.wonder.javaflash.BgEvent;
import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.Stream;

/**
 * 将一块数据写入流中的缓冲区.
 * <p/>
 * 如果该数据是某一个数据源的最后一块, 还会将流的状态转为终结状态, 该过程调用了{@link FlashInstance#destroyStream(Stream, int)}
 * 和{@link FlashInstance#urlNotify(String, int, int)}.
 * <p/>
 * 这里是相当于告诉Stream, 缓冲区中的这些数据之后就不会再有其他数据了.
 */
public class StreamReadyEvent extends BgEvent {

  public static final int MAX_BUFLEN = 65536;

  private static final Log log = LogFactory.getLog(StreamReadyEvent.class);

  private FlashInstance instance;
  private int notifyHandle;
  /**
   * Bytes are read from index 0 up to length; the array must hold at least length bytes.
   */
  private byte[] buffer;
  private int length;
  /**
   * Whatever reason was set beforehand is passed to destroyStream, unless a failed write replaces
   * it with NPRES_USER_BREAK.
   */
  private int reason;
  /**
   * 是否是某一个数据源的最后一块数据.
   */
  private boolean isEnd;

  public StreamReadyEvent(Object source) {
    super(source);
  }

  public void handle() {
    super.handle();
    if (instance.getState() == FlashInstance.INACTIVE) {
      log.info("INACTIVE instance, ignore stream ready event!");
      return;
    }
    // With no matching stream the method returns before the finally block, so even an end chunk
    // neither destroys the stream nor calls urlNotify.
    Stream stream = instance.getStream(notifyHandle);
    if (stream == null) {
      return;
    }
    try {
      // Each pass asks writeReady how much the stream accepts and caps it to what is left.
      // Example: length 100 and writeReady 64 writes bytes 0 to 63, then caps the next request to
      // 36. A write result of 0 leaves i unchanged and the loop asks again.
      for (int i = 0; i < length; ) {
        int len = instance.writeReady(stream);
        if (i + len > length)
          len = length - i;
        int nwbytes = instance.write(stream, i, len, buffer);
        if (nwbytes >= 0)
          i += nwbytes;
        else {
          reason = Stream.DestroyReason.NPRES_USER_BREAK;
          break;
        }
      }
    } finally {
      // 在发生异常的情况下也能正常的调用destroyStream方法
      if (isEnd) {
        // When isEnd is false the stream stays open for later chunks and the reason is not used,
        // even if the write loop broke off.
        instance.destroyStream(stream, reason);
        // A zero handle skips the URL notification; the stream is still destroyed.
        if (notifyHandle != 0)
          instance.urlNotify(stream.getUrl(), reason, notifyHandle);
      }
    }
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public void setBuffer(byte[] buffer) {
    this.buffer = buffer;
  }

  public boolean isEnd() {
    return isEnd;
  }

  public void setEnd(boolean end) {
    isEnd = end;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public int getNotifyHandle() {
    return notifyHandle;
  }

  public void setNotifyHandle(int notifyHandle) {
    this.notifyHandle = notifyHandle;
  }

  public FlashInstance getInstance() {
    return instance;
  }

  public void setInstance(FlashInstance instance) {
    this.instance = instance;
  }

  public int getReason() {
    return reason;
  }

  public void setReason(int reason) {
    this.reason = reason;
  }
}
