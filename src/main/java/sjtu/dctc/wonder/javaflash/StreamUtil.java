package sjtu.dctc.wonder.javaflash;

import java.io.IOException;
import java.io.InputStream;

import sjtu.dctc.wonder.javaflash.event.StreamReadyEvent;

/**
 * A utility class to transfer streams from Java to C++.
 */
public class StreamUtil {
    
    /**
     * 将输入流中的数据分块读出，并逐块通知给Flash实例
     * 
     * @param source 存放数据的输入流
     * @param instance Java端的PluginInstance
     * @param notifyData 用于urlNotify的参数
     * @throws IOException
     */
    public static void writeStream(InputStream source, FlashInstance instance, int notifyData) throws IOException {
        // The reading thread becomes the source of every event sent for this stream.
        Thread thisThread = Thread.currentThread();
        
        int nbytes = 0;
        while (nbytes != -1) {
            // A new 64 KiB array per chunk gives each event its own buffer, so a later read cannot
            // overwrite bytes an earlier event still refers to.
            byte[] inBuf = new byte[StreamReadyEvent.MAX_BUFLEN];
            nbytes = source.read(inBuf);

            // A zero-byte read sends nothing and reads again.
            if (nbytes == 0) {
                continue;
            }
            
            StreamReadyEvent sre = new StreamReadyEvent(thisThread);
            sre.setInstance(instance);
            sre.setBuffer(inBuf);
            sre.setNotifyHandle(notifyData);

            // End of input sends one final event with length 0, the end flag and NPRES_DONE. Its
            // buffer carries no data.
            if (nbytes == -1) {
                sre.setLength(0);
                sre.setEnd(true);
                sre.setReason(Stream.DestroyReason.NPRES_DONE);
            } else {
                sre.setLength(nbytes);
                sre.setEnd(false);
            }
            
            FlashManager.getManager().notify(sre);
        }
    }
    
    /**
     * 通知Flash实例该流因网络错误而结束
     * 
     * @param instance Java端的PluginInstance
     * @param notifyData 用于urlNotify的参数
     */
    public static void abortStream(FlashInstance instance, int notifyData) {
        // Ends the stream with NPRES_NETWORK_ERR and no buffer. It is meant only after
        // the stream has already been announced to the instance.
        Thread thisThread = Thread.currentThread();
        StreamReadyEvent sre = new StreamReadyEvent(thisThread);
        sre.setInstance(instance);
        sre.setBuffer(null);
        sre.setLength(0);
        sre.setNotifyHandle(notifyData);
        sre.setEnd(true);
        sre.setReason(Stream.DestroyReason.NPRES_NETWORK_ERR);
        
        FlashManager.getManager().notify(sre);
    }
}
