/*
 * Adapts a RandomAccessFile to InputStream by forwarding both read methods. Reading starts at the
 * file's current pointer and moves it forward.
 */
package app.pdfview;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/*
 * RandomAccessFile을 읽기 전용 InputStream으로 제공한다.
 */
public final class RandomAccessFileStream extends InputStream {
    public final RandomAccessFile file;

    public RandomAccessFileStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns -1 at end of file, as the InputStream contract requires.
        return file.read(buffer, offset, length);
    }
}
