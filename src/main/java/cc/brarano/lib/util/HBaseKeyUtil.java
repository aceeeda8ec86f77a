package cc.brarano.lib.util;

/**
 * Row key: the call letter padded with zero bytes to a fixed width, then the time as a big-endian
 * long. Rows sort by call letter, then by ascending time.
 */
public class HBaseKeyUtil
{
	private static final int CALLLETTER_LENGTH = 20;

	public static byte[] getKey(String callletter, long time)
	{
		byte[] key = new byte[CALLLETTER_LENGTH + 8];
		byte[] bytes = callletter.getBytes();
		System.arraycopy(bytes, 0, key, 0, Math.min(bytes.length, CALLLETTER_LENGTH));
		for (int i = 0; i < 8; i++)
			key[CALLLETTER_LENGTH + i] = (byte) (time >>> (56 - 8 * i));
		return key;
	}
}
