/*
 * Wraps an output stream to write integers least significant byte first, and rethrows write
 * failures as unchecked exceptions. The mode is fixed at construction and selects between two
 * behaviors. In mode 0, byte arrays go to the wrapped stream in one call and closing only flushes.
 * In any other mode, arrays pass through FilterOutputStream one byte at a time and closing also
 * closes the wrapped stream. The single-value writers ignore the mode.
 */
package app.document;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LittleEndianOutputStream extends FilterOutputStream {

    // In mode 0 closing only flushes and leaves the wrapped stream open
    public LittleEndianOutputStream(OutputStream out, int mode) {
        super(out);
        this.mode = mode;
    }

    /**
     * Writes the low 32 bits of value, lowest byte first, so 0x12345678 becomes 78 56 34 12;
     * higher bits are dropped. A failure becomes IllegalStateException.
     */
    public void writeLittleEndianInt(long value) {
        try {
            out.write((byte)(value & 0xff));
            out.write((byte)((value >>> 8) & 0xff));
            out.write((byte)((value >>> 16) & 0xff));
            out.write((byte)((value >>> 24) & 0xff));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void writeByte(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the low 16 bits are written, low byte first: 0x1234 gives 34 12.
     */
    public void writeShort(int value) {
        int b1 = (value >>> 8) & 0xFF;
        int b0 = (value >>> 0) & 0xFF;
        try {
            out.write(b0);
            out.write(b1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void writeInt(int value) {
        int b3 = (value >>> 24) & 0xFF;
        int b2 = (value >>> 16) & 0xFF;
        int b1 = (value >>> 8) & 0xFF;
        int b0 = (value >>> 0) & 0xFF;
        try {
            out.write(b0);
            out.write(b1);
            out.write(b2);
            out.write(b3);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        switch (mode) {
            case 0:
                flush();
                break;
            default:
                // FilterOutputStream.close flushes and then closes the wrapped stream.
                super.close();
                break;
        }
    }

    @Override
    public void write(byte[] b) {
        try {
            // FilterOutputStream.write(byte[]) forwards to write(b, 0, b.length), so every branch
            // ends in the override below; the outer catch lets a checked IOException escape
            // undeclared.
            switch (mode) {
                case 1:
                    try {
                        super.write(b);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                default:
                    super.write(b);
                    break;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        try {
            switch (mode) {
                case 0:
                    out.write(b, off, len);
                    break;
                default:
                    try {
                        // FilterOutputStream sends each byte through the single-byte write of the
                        // wrapped stream.
                        super.write(b, off, len);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    public final int mode;
}
