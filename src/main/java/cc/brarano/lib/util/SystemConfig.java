/*
 * Loads five property sets once, when the class initialises, and serves each set through its own
 * getter; all the getters share one lookup.
 */
package cc.brarano.lib.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the settings files from the classpath root. A JVM system property with the same key
 * overrides the file's value; a missing key gives null.
 */
public class SystemConfig
{
	/**
	 * If a file is absent, its set stays empty, so every getter of that area returns null unless a
	 * system property supplies the key.
	 */
	private static final Properties activemq = load("activemq.properties");
	private static final Properties alarm = load("alarm.properties");
	private static final Properties hbase = load("hbase.properties");
	private static final Properties memcache = load("memcache.properties");
	private static final Properties system = load("system.properties");

	private static Properties load(String filename)
	{
		Properties props = new Properties();
		try (InputStream in = SystemConfig.class.getResourceAsStream("/" + filename))
		{
			// A missing resource is only reported. A present one is read through a UTF-8 reader
			// rather than as ISO-8859-1, which is how Properties.load(InputStream) reads.
			if (in != null)
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			else
				System.out.println(filename + " not found");
		}
		catch (Exception e)
		{
			// A read error is only printed; any pairs parsed before it stay in the set.
			e.printStackTrace();
		}
		return props;
	}

	private static String get(Properties props, String key)
	{
		String value = System.getProperty(key);
		if (value == null)
			value = props.getProperty(key);
		return value;
	}

	public static String getActiveMQProperty(String key)
	{
		return get(activemq, key);
	}

	public static String getAlarmProperties(String key)
	{
		return get(alarm, key);
	}

	public static String getHbaseProperties(String key)
	{
		return get(hbase, key);
	}

	public static String getMemcacheProperties(String key)
	{
		return get(memcache, key);
	}

	public static String getSystemProperties(String key)
	{
		return get(system, key);
	}
}
