/*
 * Copies an input stream into an output stream through a 4 MB buffer until the read signals the
 * end, without flushing or closing either stream. Also defines KB, MB and GB byte counts.
 */
package com.telvetro.jean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

    /**
     * MB is a compile-time constant, so it can be used here although it is declared below. The
     * 4,194,304-byte buffer is allocated anew on each Write call.
     */
    private static final int BUFF_SIZE= StreamHelper.MB*4;
	public static final int KB=1024;
	public static final int MB=KB*KB;
	public static final int GB=MB*KB;

	public static void Write(InputStream inputStream,OutputStream outputStream) throws IOException
	{
		byte[] data=new byte[BUFF_SIZE];
		boolean bReadBinaryCompleted = false;
		while (!bReadBinaryCompleted) {
			int iReadLength = inputStream.read(data, 0, data.length);
			if (iReadLength <= 0) {
				bReadBinaryCompleted = true;
				break;
			}

			outputStream.write(data, 0, iReadLength);
		}
	}
}
