/*
 * Request body for OkHttp that sends either a file or an in-memory copy of a stream, reporting
 * each chunk it writes to a ProgressEmitter. For a file, the content length is the file's length.
 * For a stream, the length is taken from the emitter's total, so setTotalBytes must be called
 * before OkHttp asks for the length or writes the body.
 */
package app.network.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Buffer;
import okio.Okio;
import okio.Source;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

/**
 * A RequestBody read from a file or stream that tracks the progress of writing the request body out to the
 * network.
 *
 */
public class ProgressRequestBody extends RequestBody {

    public File file;
    public InputStream inputStream;
    public String mediaType;
    public ProgressEmitter listener;

    public static final int BUFFER_SIZE = 2048;

    public ProgressRequestBody() {

    }

    public ProgressRequestBody(File file, String mediaType, ProgressEmitter listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    public ProgressRequestBody(InputStream inputStream, String mediaType, ProgressEmitter listener) {
        this.inputStream = inputStream;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        if (file != null) {
            return file.length();
        }
        // A stream-backed body depends on the listener here, so it needs a non-null listener whose
        // total has already been set.
        return listener.getTotalBytes();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    public int writeCount = 0;
    // The stream is read once and its bytes kept, so every write sends the same body.
    private byte[] streamBytes;


    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Counts how many times OkHttp has asked for the body. Each call reopens its source from
        // the first byte.
        writeCount++;
        Source source = null;
        // 写入内存 Buffer 时不上报进度
        boolean writingToBuffer = sink instanceof Buffer;
        try {
            if (inputStream == null) {
                source = Okio.source(file);
            } else {
                if (streamBytes == null) {
                    streamBytes = Okio.buffer(Okio.source(inputStream)).readByteArray();
                }
                source = Okio.source(new ByteArrayInputStream(streamBytes));
            }
            long bytesRead = 0;
            // Each read moves at most 2048 bytes into the sink's buffer, and the flush pushes them
            // on at once. That way the reported progress follows bytes handed to the network, not
            // bytes left waiting in the buffer.
            while ((bytesRead = source.read(sink.buffer(), BUFFER_SIZE)) != -1) {
                sink.flush();
                if (!writingToBuffer) {
                    if (listener != null) {
                        listener.onBytesWritten(bytesRead);
                    }
                }
            }
        } finally {
            // The source opened for this write is closed even when a read or a flush throws.
            Util.closeQuietly(source);
        }
    }


}
