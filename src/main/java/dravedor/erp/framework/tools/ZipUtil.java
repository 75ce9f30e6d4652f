/*
 * Compresses a string's UTF-8 bytes with gzip, in memory.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
	// 以gzip压缩字符串的UTF-8字节
	public static byte[] compress(String value) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the buffer is read only after the try
		// block; reading it earlier would give truncated data.
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
			gzipOutputStream.write(value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException("压缩字符串错误", e);
		}
		return outputStream.toByteArray();
	}
}
