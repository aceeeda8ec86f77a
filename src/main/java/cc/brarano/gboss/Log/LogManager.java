/*
 * Sets up log4j so that only the console receives log output, at INFO level and above, in a
 * timestamp, level, thread and logger pattern.
 */
package cc.brarano.gboss.Log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogManager
{
	//log4j输出到控制台
	public static void init()
	{
		Logger root = Logger.getRootLogger();
		// Clearing the appenders first means a second call to init still leaves one console
		// appender, so lines are not printed twice.
		root.removeAllAppenders();
		root.addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%t] %c - %m%n")));
		root.setLevel(Level.INFO);
	}
}
