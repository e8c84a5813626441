/*
 * Opens an HTTP stream of MJPEG frames and yields it as a sequence of JPEG byte arrays. The
 * constructor picks the shared client, or a client with digest and basic authentication when
 * credentials are given. connect() must run before iterator(): it executes the request, rejects
 * types other than multipart/x-mixed-replace and image/jpeg, and keeps the multipart boundary.
 * iterator() lazily builds one ImagesIterator over the response body, which splits parts by
 * boundary or returns a single image, and disconnect() closes both the iterator and the response.
 */
package org.pjsip.pjsua;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class handles mjpeg network stream. User must call iterator()
 * method to retrieve the sequence of images.
 */
public class MjpegSource implements Iterable<byte[]> {

    private final static String MULTIPART_MIXED_REPLACE = "multipart/x-mixed-replace";
    private final static String BOUNDARY_PART = "boundary=";
    private final static String CONTENT_LENGTH_HEADER = "content-length";
    private final static String IMAGEJPEG = "image/jpeg";

    /**
     * Built once in the static block with 10 s connect and read timeouts; authenticated instances
     * derive from it through newBuilder so they keep those timeouts.
     */
    private static OkHttpClient sharedClient;
    private ImagesIterator iterator;
    public Response response;
    public  ResponseBody responseBody;
    private String boundaryPart;
    private OkHttpClient client;
    public Request request;
    /**
     * Per-instance cache filled by the caching authenticator after a challenge and read by the
     * interceptor, so later requests can carry credentials up front.
     */
    final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;

    static {
        sharedClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    public MjpegSource(String url) {
        this(url, null, null);
    }

    public MjpegSource(String url, String username, String pass){
        // A null or empty username, or a null password, means no authentication; an empty password
        // with a username still builds the authenticating client.
        if(username == null || username.length() == 0 || pass == null) {
            client = sharedClient;
            request = new Request.Builder().url(url).build();
            return;
        }
        Credentials credentials = new Credentials(username, pass);
        BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
        DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

        // Chooses the digest or basic authenticator according to the scheme the server names in
        // its challenge.
        DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();

        client = sharedClient.newBuilder()
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();

        request = new Request.Builder().url(url).build();
    }

    /**
     * Can be called before connect() or twice; each resource is closed only when it was created.
     */
    public void disconnect() {
        if(iterator!=null)
            iterator.close();
        if(response!=null)
            response.close();
    }

    /**
     * Blocking network call, so it must run off the main thread; on a non-2xx status the response
     * stays stored and an IOException is thrown.
     */
    public void connect() throws IOException {
        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response);
        } else {
            responseBody = response.body();
            MediaType mediaType = responseBody.contentType();
            // Example: "multipart/x-mixed-replace; boundary=myframe" yields boundaryPart
            // "myframe"; everything after "boundary=" to the end of the string is taken.
            if (mediaType.type().equals("multipart") && mediaType.subtype().equals("x-mixed-replace")) {
                String mediaTypeString = mediaType.toString();
                this.boundaryPart = mediaTypeString.substring(
                        mediaTypeString.indexOf(BOUNDARY_PART) + BOUNDARY_PART.length());
            } else if(mediaType.type().equals("image") && mediaType.subtype().equals("jpeg")){
            }else{
                // For image/jpeg the boundary stays null, which makes the iterator read a single
                // image instead of parts.
                throw new IOException("Unsupported Content-Type: " + mediaType);
            }
        }
    }

    /**
     * Returns the same iterator on every call; it needs responseBody from connect(), and an
     * IOException while building it yields null.
     */
    public Iterator<byte[]> iterator() {
        try {
            if(iterator==null) {
                iterator = new MjpegSource.ImagesIterator(boundaryPart, responseBody);
            }
            return  iterator;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads frames from the response body; next, hasNext and close synchronize on this iterator,
     * so a close from another thread waits for a read in progress.
     */
    private class ImagesIterator implements Iterator<byte[]> {
        private String boundary;
        private InputStream stream;
        private ResponseBody responseBody;
        private boolean hasNext;

        ImagesIterator(String boundary, ResponseBody responseBody) throws IOException {
            super();
            if (boundary != null) {
                // Normalizes to the delimiter form used on the wire: "myframe" becomes
                // "--myframe", while "--myframe" is kept.
                this.boundary = boundary.startsWith("--")? boundary : "--" + boundary;
            }
            this.responseBody = responseBody;
            // The buffered stream supports the mark/reset used by readLine and
            // readUntilNextBoundary to look ahead without losing bytes.
            stream = new BufferedInputStream(responseBody.byteStream(), 8192);
            hasNext = true;
        }

        /**
         * Reads till next line feed, consuming that byte as well.
         *
         * @return The trimmed line read before the line feed.
         */
        private String readLine() throws IOException {
            // Reads a 512-byte chunk after a mark; on finding '\n' it resets and re-reads exactly
            // up to and including it, so binary data after the line stays unread. Example: chunk
            // "abc\r\nXYZ" has '\n' at 4, so 5 bytes are consumed and "abc\r" trims to "abc".
            // Without a newline the whole chunk is appended and the loop continues; end of stream
            // throws.
            final int targetLen = 512;
            StringBuilder stringBuilder = new StringBuilder(targetLen);
            byte[] byteBuffer = new byte[targetLen];
            while (true) {
                // The mark limit equals the read size, so reset stays valid for every byte just
                // read.
                stream.mark(targetLen);
                int bytesRead = stream.read(byteBuffer, 0, targetLen);
                if(bytesRead < 0){
                    throw new IOException("Stream terminated during line read");
                }
                for(int i = 0; i < bytesRead; i++){
                    if(byteBuffer[i]=='\n'){
                        stream.reset();
                        stream.read(byteBuffer, 0, i+1);
                        stringBuilder.append(new String(byteBuffer, 0, i));
                        return stringBuilder.toString().trim();
                    }
                }
                stringBuilder.append(new String(byteBuffer, 0, bytesRead));
            }
        }

        /**
         * Skips lines until the boundary, or until the closing form boundary+"--", which clears
         * hasNext so iteration stops after this part.
         */
        private void readUntilBoundary() throws IOException {
            String read = "";
            do {
                read = readLine();
            } while (!boundary.equals(read) && hasNext && (read==null || !read.equals(boundary+"--")));
            if(read != null && read.equals(boundary+"--")){
                hasNext = false;
            }
        }
        /**
         * Reads "Name: value" lines until a blank line and stores names lower-cased, so
         * "Content-Length: 1234" is found under "content-length".
         */
        private Map<String, String> readHeaders() throws IOException, InterruptedException {
            Map<String, String> headers = new HashMap<>();
            String line;
            String[] nameAndValue;
            while ((line = readLine()) != null && line.trim().length() != 0) {
                nameAndValue = line.split(":\\s*", 2);
                headers.put(nameAndValue[0].toLowerCase(), nameAndValue[1]);
            }
            return headers;
        }

        @Override
        public boolean hasNext() {
            synchronized (this) {
                return hasNext;
            }
        }

        @Override
        public byte[] next() {
            synchronized (this) {
                try {
                    // A known body length means the whole body is one image: it is read and the
                    // iterator closed, so hasNext turns false after that one frame. Multipart
                    // streams usually report -1 and take the per-part branch.
                    if (responseBody.contentLength() > Integer.MAX_VALUE) {
                        throw new IOException("Length " + responseBody.contentLength() + "too long");
                    } else if(responseBody.contentLength() >= 0) {
                        int bufferSize = (int) responseBody.contentLength();
                        byte[] byteBuffer = readFully(bufferSize);
                        close();
                        return byteBuffer;
                    } else{
                        MediaType mediaType = responseBody.contentType();
                        // With an unknown length, each multipart call reads one part, sized by
                        // that part's own Content-Length header, or else up to the next boundary.
                        if (mediaType.type().equals("multipart") && mediaType.subtype().equals("x-mixed-replace")) {
                            readUntilBoundary();
                            Map<String, String> headers = readHeaders();
                            String contentLength = headers.get(CONTENT_LENGTH_HEADER);
                            return contentLength != null ? readFully(Integer.parseInt(contentLength)) : readUntilNextBoundary();
                        }else{
                            // With neither a length nor a boundary, the image is read until end of
                            // stream, capped at 102400 bytes, then the iterator closes and the
                            // array is trimmed to the bytes read.
                            int imageBufferSize = 100*1024;
                            byte[] imageBuffer = new byte[imageBufferSize];
                            int totalRead = 0;
                            while (totalRead < imageBufferSize) {
                                int read = stream.read(imageBuffer, totalRead, imageBufferSize - totalRead);
                                if(read < 0) break;
                                totalRead += read;
                            }
                            close();
                            byte[] dst = new byte[totalRead];
                            System.arraycopy(imageBuffer, 0, dst, 0, totalRead);
                            return dst;
                        }
                    }
                } catch (IOException ex) {
                    // Read errors surface as NoSuchElementException, the unchecked exception
                    // Iterator allows; only the message is kept, not the cause.
                    throw new NoSuchElementException(ex.getMessage());
                } catch (InterruptedException ex) {
                    throw new NoSuchElementException(ex.getMessage());
                }
            }
        }

        /**
         * Reads exactly length bytes in 8 KiB chunks, for example 20000 as 8192 + 8192 + 3616; end
         * of stream before that throws NoSuchElementException.
         */
        private byte[] readFully(int length) throws IOException {
            if (length < 0) {
                throw new IOException("Invalid content length " + length);
            }
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
            int remaining = length;
            while (remaining > 0) {
                int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read < 0) {
                    throw new NoSuchElementException("Unexpected end of stream");
                }
                out.write(chunk, 0, read);
                remaining -= read;
            }
            return out.toByteArray();
        }

        /**
         * Reads a part that has no Content-Length: the bytes before the line break that precedes
         * the next boundary. The boundary line stays unread, for readUntilBoundary.
         */
        private byte[] readUntilNextBoundary() throws IOException {
            // Encoded with the platform default charset, matching how readLine decodes bytes.
            byte[] delimiter = boundary.getBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            while ((c = stream.read()) >= 0) {
                // After each '\n' it peeks ahead for the delimiter and resets either way. On a
                // match the '\n' is not stored and a trailing '\r' is dropped, so "...FF
                // D9\r\n--myframe" returns data ending in FF D9. Otherwise the '\n' is stored as
                // data.
                if (c == '\n') {
                    stream.mark(delimiter.length);
                    int matched = 0;
                    while (matched < delimiter.length && stream.read() == delimiter[matched]) {
                        matched++;
                    }
                    stream.reset();
                    if (matched == delimiter.length) {
                        byte[] part = out.toByteArray();
                        int end = part.length > 0 && part[part.length - 1] == '\r' ? part.length - 1 : part.length;
                        return Arrays.copyOf(part, end);
                    }
                }
                out.write(c);
            }
            // This IOException becomes a NoSuchElementException in next().
            throw new IOException("Stream terminated during part read");
        }

        /**
         * Clearing hasNext first makes the consumer's loop stop even when closing fails.
         */
        synchronized void close() {
            hasNext = false;
            try {
                stream.close();
                responseBody.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Removal is not supported and does nothing.
         */
        @Override
        public void remove() {
        }
    }
}
