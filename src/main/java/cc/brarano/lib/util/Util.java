/*
 * Stateless static helpers for checksums, byte and hex conversion, zlib, ciphers and date text.
 * Each call creates its own CRC32C, Deflater, Inflater, Cipher or SimpleDateFormat, so no such
 * object is shared between calls or threads.
 */
package cc.brarano.lib.util;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32C;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class Util
{
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	public static long CRC32C(byte[] data)
	{
		return CRC32C(data, 0, data.length);
	}

	public static long CRC32C(byte[] data, int offset, int length)
	{
		CRC32C crc = new CRC32C();
		crc.update(data, offset, length);
		return crc.getValue();
	}

	//从上一次的CRC32C值继续计算
	public static long CRC32C(byte[] data, long previous)
	{
		// A CRC32C result is inverted on output, so inverting previous restores the running
		// register. A previous of 0 starts from all ones, which gives the same value as
		// CRC32C(data).
		int crc = ~(int) previous;
		for (byte b : data)
		{
			crc ^= b & 0xFF;
			// In the step below, -(crc & 1) is all ones when the low bit is 1 and zero otherwise,
			// so the constant is xored in only when a 1 bit is shifted out.
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ (0x82F63B78 & -(crc & 1));
		}
		// Masked to 32 unsigned bits in a long, the same range CRC32C.getValue returns.
		return ~crc & 0xFFFFFFFFL;
	}

	//大端
	public static int getInt(byte[] data, int offset)
	{
		// Masking each byte stops sign extension; the bytes 00 00 01 02 give 258.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	//大端
	public static short getShort(byte[] data, int offset)
	{
		// The bytes FF FE give 0xFFFE, which the cast turns into -2.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static byte[] ZlibCompress(byte[] data)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		while (!deflater.finished())
		{
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		// Frees the deflater's native memory at once instead of waiting for garbage collection.
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] ZlibDecompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buf = new byte[1024];
		try
		{
			while (!inflater.finished())
			{
				int n = inflater.inflate(buf);
				// No output while the inflater wants more input or a dictionary means the data is
				// cut short or needs a preset dictionary; without this check the loop would never
				// end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("incomplete zlib data");
				out.write(buf, 0, n);
			}
		}
		finally
		{
			inflater.end();
		}
		return out.toByteArray();
	}

	public static byte[] encodeDES(SecretKey key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] decodeDESC(SecretKey key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] encodeRSA(PublicKey key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	//字节转十六进制文本
	public static String bcd2str(byte[] data)
	{
		return bcd2str(data, 0, data.length);
	}

	public static String bcd2str(byte[] data, int offset, int length)
	{
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
		{
			// High nibble first, in upper case: the byte 0x3A gives "3A".
			sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	//十六进制文本转字节
	public static byte[] str2bcd(String str)
	{
		// An odd-length string has its last character ignored, so "ABC" gives the single byte
		// 0xAB.
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return data;
	}

	//取以0结尾的字符串，最长maxlength字节
	public static String getByteZeroEndString(byte[] data, int offset, int maxlength)
	{
		int len = 0;
		// Stops at the first zero byte, at maxlength bytes or at the end of the array, whichever
		// comes first; the bytes 41 42 00 43 give "AB".
		while (len < maxlength && offset + len < data.length && data[offset + len] != 0)
			len++;
		return new String(data, offset, len);
	}

	public static String DatetoString(Date date)
	{
		return new SimpleDateFormat(DATEFORMAT).format(date);
	}

	public static Date StringToDate(String str)
	{
		try
		{
			return new SimpleDateFormat(DATEFORMAT).parse(str);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			// A string not in yyyy-MM-dd HH:mm:ss form gives null instead of throwing.
			return null;
		}
	}

	//当天零点起的分钟数
	public static int GetCurrentMinutes()
	{
		Calendar cal = Calendar.getInstance();
		// At 13:45 this gives 13 * 60 + 45 = 825.
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}
}
