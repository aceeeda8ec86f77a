package cc.brarano.lib.util;

/**
 * 64-bit FNV-1a, its bits then mixed (MurmurHash3's finalizer) and the sign bit cleared: stable
 * and never negative.
 */
public class BigHash
{
	public long hash(byte[] data)
	{
		long h = 0xcbf29ce484222325L;
		for (byte b : data)
		{
			h ^= b & 0xFF;
			h *= 0x100000001b3L;
		}
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		return h & Long.MAX_VALUE;
	}
}
