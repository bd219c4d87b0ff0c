/*
 * Reads and writes whole files as bytes or UTF-8 text. Writing creates missing parent directories
 * and replaces any existing file, and text reading drops a leading byte order mark.
 */
package com.telvetro.jean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class FileHelper {
    
    private FileHelper() {  }
    
    public static void WriteAllText_Utf8(File destFile, String content) throws IOException {
        WriteAllByte(destFile, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void WriteAllByte(File destFile, byte[] content) throws IOException {
        if (destFile.isDirectory()) throw new FileNotFoundException("Cannot write to a Directory: " + destFile.getAbsolutePath());
        destFile.getAbsoluteFile().getParentFile().mkdirs();
        // The result of delete is not checked; FileOutputStream would truncate an existing file
        // anyway.
        destFile.delete();
        try (FileOutputStream out = new FileOutputStream(destFile)) { out.write(content); }   // 释放优化资源
    }

    public static byte[] ReadAllByte(File srcFile) throws IOException {
        try (FileInputStream in = new FileInputStream(srcFile)) {    // 释放优化资源
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Bytes reach the result only through StreamHelper.Write(in, out), and both
                // streams are closed by the try blocks.
                StreamHelper.Write(in, out);
                return out.toByteArray();
            }
        }
    }

    public static String ReadAllText_Utf8(File srcFile) throws IOException {
        InputStreamReader isr = new InputStreamReader(new FileInputStream(srcFile), StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(isr);

        // skip a leading UTF-8 BOM (EF BB BF decodes to U+FEFF)
        char[] b = new char[1];
        // For an empty file, read returns -1 and b[0] stays '\0', so the reader is reset and the
        // method returns an empty string.
        br.mark(1);
        br.read(b);
        if (b[0] != '\uFEFF') { br.reset(); }

        int c;
        StringBuffer content = new StringBuffer();
        while ((c = br.read()) != -1) { content.append((char) c); }

        br.close();
        return content.toString();
    }
}
