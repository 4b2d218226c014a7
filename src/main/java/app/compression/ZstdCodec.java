/*
 * Compresses byte arrays with Zstandard and restores them. decompress reads the frame's recorded
 * size through getDecompressedSize, then either drains a ZstdInputStream when no size is recorded
 * or passes the exact length to decompressSized.
 */
package app.compression;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class ZstdCodec {
    /****************************************
     * COMPRESS
     * ***************************************
     */
    public static byte[] compress(byte[] src) {
        // Uses the library's default compression level.
        return Zstd.compress(src);
    }

    /****************************************
     * DECOMPRESS
     * ***************************************
     */
    public static byte[] decompress(byte[] src) {
        // The output length comes from the size recorded in the frame header. A frame whose header
        // holds no size (-1), as a streaming compressor writes, is read as a stream instead.
        long size = getDecompressedSize(src);
        if (size < 0) {
            try (ZstdInputStream in = new ZstdInputStream(new ByteArrayInputStream(src))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KiB chunks and stops at the first read that returns no bytes; end of
                // stream is reported as -1.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } catch (IOException e) {
                // Wrapped unchecked so callers of this static helper need not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        // Math.toIntExact throws ArithmeticException for a recorded size above Integer.MAX_VALUE
        // instead of truncating it to a wrong length.
        return decompressSized(src, Math.toIntExact(size));
    }

    /****************************************
     * DECOMPRESS SIZED
     * ***************************************
     */
    public static byte[] decompressSized(byte[] src, int originalSize) {
        // The caller supplies the decoded length, and the library call uses it as the output size.
        return Zstd.decompress(src, originalSize);
    }

    /****************************************
     * GETTERS
     * ***************************************
     */
    private static long getDecompressedSize(byte[] src) {
        return Zstd.decompressedSize(src);
    }
}
