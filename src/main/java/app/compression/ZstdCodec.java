package app.compression;

import com.github.luben.zstd.Zstd;

public final class ZstdCodec {
    /****************************************
     * COMPRESS
     * ***************************************
     */
    public static byte[] compress(byte[] src) {
        return Zstd.compress(src);
    }

    /****************************************
     * DECOMPRESS
     * ***************************************
     */
    public static byte[] decompress(byte[] src) {
        // The output length comes from the size recorded in the frame header. It is narrowed from
        // long to int before use.
        return decompressSized(src, (int) getDecompressedSize(src));
    }

    /****************************************
     * DECOMPRESS SIZED
     * ***************************************
     */
    public static byte[] decompressSized(byte[] src, int originalSize) {
        // originalSize sets the length of the output buffer, so it must be the exact decompressed
        // size of src.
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
