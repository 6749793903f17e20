/*
 * Fetches the data behind a Flash instance's URL request and feeds it back to the instance as a
 * stream. Each handler first obtains the data, through a ServiceProvider for application/x-amf
 * POST bodies and otherwise through an HTTP GET or POST with commons-httpclient. It then notifies
 * FlashManager with the NewStreamEvent carrying the resolved MIME type, and only after that sends
 * the body as StreamReadyEvent chunks, ending with NPRES_DONE or with NPRES_NETWORK_ERR if reading
 * fails. The boolean result is true once the NewStreamEvent has been sent. fillHttpHeader splits
 * the raw POST buffer into a lowercase-keyed header map and a body offset.
 */
package sjtu.dctc.wonder.javaflash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sjtu.dctc.wonder.javaflash.event.NewStreamEvent;
import sjtu.dctc.wonder.javaflash.event.StreamReadyEvent;
import sjtu.dctc.wonder.javaflash.jfcomm.ServiceProvider;
import sjtu.dctc.wonder.javaflash.jfcomm.ServiceProviderFactory;

/**
 * 远程资源Http处理器
 */
public class UrlHandler {
    private static final Log log = LogFactory.getLog(UrlHandler.class);
    
    /**
     * Handle HTTP POST method.
     */
    public static boolean handleHttpPost(NewStreamEvent nse, byte[] buffer, int length) {
        // Becomes true only right after manager.notify(nse); false means the instance was never
        // told of a stream.
        boolean returnValue = false;
        FlashManager manager = FlashManager.getManager();
        HashMap<String, String> header = new HashMap<String, String>();
        int bodyIndex = fillHttpHeader(buffer, length, header);
        // Header keys are lowercased by fillHttpHeader, so these lookups match whatever
        // capitalisation the request used.
        String contentType = header.get("content-type");
        String contentLengthStr = header.get("content-length");
        // -1 stands for an absent content-length header and later skips setRequestContentLength.
        int contentLength = -1;
        if (contentLengthStr != null) {
            contentLength = Integer.valueOf(contentLengthStr);
        }
        // The body is everything after the blank line; when no blank line exists, bodyIndex equals
        // length and the stream is empty.
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, bodyIndex, length - bodyIndex);
        // Exact, case-sensitive match: application/x-amf with parameters appended falls through to
        // the HTTP branch.
        if ("application/x-amf".equals(contentType)) {
            try {
                ServiceProvider provider = ServiceProviderFactory.getServiceProvider(contentType);
                InputStream resultStream = provider.invoke(nse.getUrl(), header, in);
                nse.setMimetype(contentType);
                manager.notify(nse);
                // Set before the body is written, so a read failure inside writeStream is answered
                // with abortStream in the catch below.
                returnValue = true;
                writeStream(resultStream, nse.getInstance(), nse.getNotifyHandle());
            } catch (IOException e) {
                // Aborting only after the NewStreamEvent went out keeps the instance from getting
                // an end event for a stream it never saw; a provider failure just returns false.
                if (returnValue) abortStream(nse.getInstance(), nse.getNotifyHandle());
            }
        } else {
            PostMethod post = new PostMethod(nse.getUrl());
            post.setRequestBody(in);
            if (contentLength != -1) post.setRequestContentLength(contentLength);
            // A request without a content-type field is sent without one.
            if (contentType != null) post.setRequestHeader("Content-Type", contentType);
            
            HttpClient httpClient = new HttpClient();
            try {
                // 60000 ms, a 60-second timeout.
                httpClient.setTimeout(60000);
                int result = httpClient.executeMethod(post);
                // Any 2xx status counts as success; other statuses return false with nothing sent
                // to the instance.
                if (200 <= result && result <= 299) {
                    Header ctHeader = post.getResponseHeader("Content-Type");
                    
                    // The instance receives the MIME type from the response Content-Type header,
                    // not the request's; a response without one is plain data.
                    nse.setMimetype(ctHeader != null ? ctHeader.getValue() : "application/octet-stream");
                    manager.notify(nse);
                    returnValue = true;
                    InputStream body = post.getResponseBodyAsStream();
                    try {
                        writeStream(body, nse.getInstance(), nse.getNotifyHandle());
                    } catch (IOException e) {
                        log.info("network error in http client", e);
                        abortStream(nse.getInstance(), nse.getNotifyHandle());
                    }
                }
            } catch (HttpException he) {
                // HttpException is a subclass of IOException in commons-httpclient, so this catch
                // must stay ahead of the IOException one.
                log.error("fatal exception in http client", he);
            } catch (IOException ioe) {
                log.warn("nonfatal exception in http client", ioe);
            } finally {
                // The body is fully streamed inside the try, so the connection is released only
                // after the last chunk or the abort event has been sent.
                post.releaseConnection();
            }
        }
        return returnValue;
    }
    
    /**
     * Handle HTTP GET method.
     */
    public static boolean handleHttpGet(NewStreamEvent nse) {
        // Same flow as the non-AMF POST branch, without a request body.
        boolean returnValue = false;
        FlashManager manager = FlashManager.getManager();
        GetMethod get = new GetMethod(nse.getUrl());
        
        HttpClient httpClient = new HttpClient();
        try {
            httpClient.setTimeout(60000);

            int result = httpClient.executeMethod(get);
            if (200 <= result && result <= 299) {
                Header ctHeader = get.getResponseHeader("Content-Type");
                
                nse.setMimetype(ctHeader != null ? ctHeader.getValue() : "application/octet-stream");
                manager.notify(nse);
                returnValue = true;
                InputStream body = get.getResponseBodyAsStream();
                try {
                    writeStream(body, nse.getInstance(), nse.getNotifyHandle());
                } catch (IOException e) {
                    log.info("network error in http client", e);
                    abortStream(nse.getInstance(), nse.getNotifyHandle());
                }
            }
        } catch (HttpException he) {
            log.error("fatal exception in http client", he);
        } catch (IOException ioe) {
            log.warn("nonfatal exception in http client", ioe);
        } finally {
            get.releaseConnection();
        }
        
        return returnValue;
    }
    
    /**
     * Retrieve HTTP header from raw memory, and put it into the
     * supplied hash table, return the real position where the header
     * ends.
     * 
     * @param buffer the byte buffer to store the whole HTTP request
     * @param length the length of the byte buffer
     * @param header the hash table which stores the pair of field names and values
     * @return the position where header ends, or length if no blank line is found
     */
    private static int fillHttpHeader(byte[] buffer, int length, HashMap<String, String> header) {
        // Lines end only at the two-byte CRLF sequence, so a bare LF does not split a line.
        byte cr = 0x0d, lf = 0x0a;
        int begin = 0;
        int i = 0;
        // The bound length - 1 keeps buffer[i + 1] in range.
        while (i < length - 1) {
            // A CRLF at the start of a line is the blank line that ends the header, and the body
            // begins right after it. For "Content-Length: 5\r\n\r\nhello" (26 bytes), the first
            // line ends at i = 17, i moves to 19, this test matches there and 21 is returned,
            // leaving the 5 body bytes.
            if (buffer[i] == cr && buffer[i + 1] == lf) {
                return i + 2;
            } else {
                begin = i;
                while (i < length - 1) {
                    if (buffer[i] == cr && buffer[i + 1] == lf) {
                        // The bytes are decoded with the platform default charset.
                        String headerLine = new String(buffer, begin, i - begin);
                        int colonIndex = headerLine.indexOf(':');
                        if (colonIndex != -1) {
                            // Names are trimmed and lowercased; a repeated name keeps its last
                            // value.
                            String name = headerLine.substring(0, colonIndex).trim().toLowerCase();
                            if (colonIndex < headerLine.length() - 1) {
                                header.put(name, headerLine.substring(colonIndex + 1).trim());
                            } else {
                                header.put(name, "");
                            }
                        } else {
                            // A line without a colon, such as a request line, becomes a key with
                            // an empty value.
                            header.put(headerLine.trim().toLowerCase(), "");
                        }
                        i += 2;
                        break;
                    } else {
                        i++;
                    }
                }
            }
        }
        // With no blank line the whole buffer counts as header and the body is empty; a last line
        // without CRLF is never added to the map.
        return length;
    }
    
    /**
     * 将输入流中的数据分块读出，并逐块通知给Flash实例
     * 
     * @param source 存放数据的输入流
     * @param instance Java端的PluginInstance
     * @param notifyHandle 用于urlNotify的参数
     * @throws IOException
     */
    private static void writeStream(InputStream source, FlashInstance instance, int notifyHandle) throws IOException {
        // Same chunking as StreamUtil.writeStream: a new 64 KiB buffer per read, zero-byte reads
        // skipped, and a final length-0 event with NPRES_DONE at end of input.
        Thread thisThread = Thread.currentThread();
        
        int nbytes = 0;
        while (nbytes != -1) {
            // A fresh array for each read, so a buffer already passed to notify is never
            // overwritten by the next read.
            byte[] inBuf = new byte[StreamReadyEvent.MAX_BUFLEN];
            nbytes = source.read(inBuf);

            if (nbytes == 0) {
                continue;
            }
            
            StreamReadyEvent sre = new StreamReadyEvent(thisThread);
            sre.setInstance(instance);
            sre.setBuffer(inBuf);
            sre.setNotifyHandle(notifyHandle);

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
     * @param notifyHandle 用于urlNotify的参数
     */
    private static void abortStream(FlashInstance instance, int notifyHandle) {
        // Same as StreamUtil.abortStream: ends the stream with NPRES_NETWORK_ERR and no buffer.
        Thread thisThread = Thread.currentThread();
        StreamReadyEvent sre = new StreamReadyEvent(thisThread);
        sre.setInstance(instance);
        sre.setBuffer(null);
        sre.setLength(0);
        sre.setNotifyHandle(notifyHandle);
        sre.setEnd(true);
        sre.setReason(Stream.DestroyReason.NPRES_NETWORK_ERR);
        
        FlashManager.getManager().notify(sre);
    }
}
