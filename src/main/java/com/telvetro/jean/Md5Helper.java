/*
 * Computes MD5 digests as 32-character lowercase hex strings from byte arrays, UTF-8 strings,
 * files or streams. The string and file forms feed the byte-array and stream forms. They return
 * null for a null array or string, a missing algorithm or an I/O error.
 */
package com.telvetro.jean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {

    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5(byte[] byteArray)
    {
        if(byteArray==null)
        {
            return null;
        }
        else
        {
            try
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(byteArray);

                // get md5 bytes
                byte md5Bytes[] = md.digest();

                return byteArrayToHex(md5Bytes);

            }
            catch (NoSuchAlgorithmException e)
            {
                return null;
            }
        }
    }

    public static String md5(String plainText)
    {
        if (plainText == null)
        {
            return null;
        }
        else
        {
            return md5(plainText.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String md5(File file)
    {
        try (FileInputStream inputStream = new FileInputStream(file))
        {
            return md5(inputStream);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Reads to the end in 1 KB chunks and closes the stream itself on success, so the caller gives
     * the stream up. md5(File) closes it again through try-with-resources, which FileInputStream
     * allows.
     */
    public static String md5(InputStream inputStream)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                md.update(buffer, 0, read);
            }
            inputStream.close();
            byte md5Bytes[] = md.digest();

            return byteArrayToHex(md5Bytes);
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            return null;
        }

    }

    private static String byteArrayToHex(byte[] byteArray)
    {
        // two hex characters per byte
        char resultCharArray[] = new char[byteArray.length * 2];
        int index = 0;

        for (byte b : byteArray) {

            // b is widened to int with sign extension, so the shift and mask keep only the high
            // nibble. 0xA5 (-91) becomes 0xFFFFFFA5; >>>4 gives 0x0FFFFFFA, and & 0xf gives 10,
            // written as 'a'. The low nibble 5 then gives '5'.
            resultCharArray[index++] = hexDigits[ b>>>4 & 0xf];

            resultCharArray[index++] = hexDigits[ b & 0xf];
        }

        return new String(resultCharArray);
    }
}
