/*
 * Compresses and decompresses byte arrays and whole files with LZ4, choosing the factory by a
 * boolean flag. Each public method calls its Raw counterpart with the flag true, and only on
 * NoSuchMethodError logs a warning and repeats the work with false; any other exception
 * propagates. For decompression the flag also picks the fast or safe decompressor, so the object
 * from getDecompressor must be cast with that same flag. Files use the LZ4 block stream layout
 * with 4 MiB blocks.
 */
package net.jpountz.lz4;

import android.util.Log;

import com.telvetro.jean.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * LZ4 helpers for byte arrays and files. Each public operation first tries the
 * fastest LZ4 implementation and falls back to the safe (pure Java) one when the
 * fast one is not available (NoSuchMethodError).
 */
public class Lz4Helper {

    private static final String TAG = Lz4Helper.class.getSimpleName();
    /**
     * 4194304 is 4 × 1024 × 1024 bytes: the block size passed to the block output stream when
     * compressing files.
     */
    private static final int BLOCK_SIZE = 4194304;

    private static LZ4Factory getLz4Factory(final boolean is_fast) {
        LZ4Factory output;
        if (true == is_fast) output = LZ4Factory.fastestInstance();
        else output = LZ4Factory.safeInstance();
        return output;
    }

    /**
     * The flag only selects the factory; fastCompressor is requested in both cases, so the
     * fallback uses the same compression level.
     */
    private static LZ4Compressor getCompressor(final boolean _is_fast) {
        final LZ4Factory factory = getLz4Factory(_is_fast);
        return factory.fastCompressor();
    }

    public static byte[] CompressByteArray(final byte[] in_data) {
        byte[] output;
        try {
            // first try
            output = CompressByteArrayRaw(in_data, true);
        } catch (NoSuchMethodError ex) {
            Log.w(TAG, "CompressByteArray() Retry.");
            output = CompressByteArrayRaw(in_data, false);
        }
        return output;
    }

    private static byte[] CompressByteArrayRaw(final byte[] in_data,
            final boolean _is_fast_algorithm) {
        final LZ4Compressor compressor = getCompressor(_is_fast_algorithm);
        return compressor.compress(in_data);
    }

    /**
     * The raw compressed array carries no length, so the caller must keep the original size. The
     * fast decompressor needs it exactly, while the safe one treats it as an upper bound. For
     * example, 1000 bytes compressed to 300 need _original_len = 1000.
     */
    public static byte[] DecompressByteArray(final byte[] _comp_data, final int _original_len) {
        byte[] output;
        // first try
        try {
            output = DecompressByteArrayRaw(_comp_data, _original_len, true);
        } catch (NoSuchMethodError ex) {
            Log.w(TAG, "DecompressByteArray() Retry.");
            output = DecompressByteArrayRaw(_comp_data, _original_len, false);
        }
        return output;
    }

    /**
     * The result is returned as Object, so each caller must cast it to LZ4FastDecompressor or
     * LZ4SafeDecompressor using the same flag it passed here.
     */
    private static Object getDecompressor(final boolean is_fast) {
        final LZ4Factory factory = getLz4Factory(is_fast);
        Object decompressor;
        if (true == is_fast) decompressor = factory.fastDecompressor();
        else decompressor = factory.safeDecompressor();
        return decompressor;
    }

    private static byte[] DecompressByteArrayRaw(final byte[] _comp_data, final int _original_len,
            final boolean is_fast) {
        byte[] output;
        final Object decompressor = getDecompressor(is_fast);
        if (true == is_fast) output = ((LZ4FastDecompressor)decompressor).decompress(_comp_data,
                _original_len);
        else output = ((LZ4SafeDecompressor)decompressor).decompress(_comp_data, _original_len);
        return output;
    }

    public static void CompressFile(final File input_file, final File output_file)
            throws IOException {
        try {
            // On retry, FileOutputStream reopens output_file and truncates it, so any partial
            // output from the failed first attempt is discarded.
            CompressFileRaw(input_file, output_file, true);
        } catch (NoSuchMethodError ex) {
            // retry
            Log.w(TAG, "CompressFile() Retry.");
            CompressFileRaw(input_file, output_file, false);
        }
    }

    private static void CompressFileRaw(final File input_file, final File output_file,
            final boolean _is_fast_algorithm) throws IOException {
        final LZ4Compressor compressor = getCompressor(_is_fast_algorithm);
        // Try-with-resources closes in reverse order. The LZ4 stream closes first and writes its
        // last block before fos is closed.
        try (final FileOutputStream fos = new FileOutputStream(output_file);
                final LZ4BlockOutputStream lz4_output_stream = new LZ4BlockOutputStream(fos,
                        BLOCK_SIZE, compressor)) {
            try (final FileInputStream fis = new FileInputStream(input_file)) {
                StreamHelper.Write(fis, lz4_output_stream);
            }
        }
    }

    public static void DecompressFile(final File input_file, final File output_file)
            throws IOException {
        try {
            // As with compression, the retry truncates output_file before writing again.
            DecompressFileRaw(input_file, output_file, true);
        } catch (NoSuchMethodError ex) {
            Log.w(TAG, "DecompressFile() Retry.");
            DecompressFileRaw(input_file, output_file, false);
        }
    }

    private static void DecompressFileRaw(final File input_file, final File output_file,
            final boolean is_fast_algorithm) throws IOException {
        final Object decompressor = getDecompressor(is_fast_algorithm);
        // Both branches read the same block layout. They differ only in how the input stream is
        // built: the fast path passes the decompressor to the constructor, and the safe path goes
        // through the builder.
        if (true == is_fast_algorithm) {
            try (final FileOutputStream fos = new FileOutputStream(output_file);
                    final FileInputStream fis = new FileInputStream(input_file);
                    final LZ4BlockInputStream lz4_input_stream = new LZ4BlockInputStream(fis,
                            (LZ4FastDecompressor)decompressor)) {
                StreamHelper.Write(lz4_input_stream, fos);
            }
        } else {
            try (final FileOutputStream fos = new FileOutputStream(output_file);
                    final FileInputStream fis = new FileInputStream(input_file);
                    final LZ4BlockInputStream lz4_input_stream = LZ4BlockInputStream.newBuilder()
                            .withDecompressor((LZ4SafeDecompressor)decompressor).build(fis)) {
                StreamHelper.Write(lz4_input_stream, fos);
            }
        }
    }
}
