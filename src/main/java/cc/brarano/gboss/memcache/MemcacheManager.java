/*
 * Builds the process-wide memcached socket pool from values read through SystemConfig, keeps it in
 * a static field, and initializes it when start is called. Any lookup, parse or initialization
 * error is caught and printed, and start returns false instead of throwing.
 */
package cc.brarano.gboss.memcache;

import cc.brarano.lib.util.SystemConfig;

import com.whalin.MemCached.SockIOPool;

public class MemcacheManager
{
	private static SockIOPool pool = null;
	
	public static boolean start()
	{
		try
		{
			String servernames = SystemConfig.getMemcacheProperties("servers");
			System.out.println(servernames);
		    // The servers property is a comma-separated list, so "a,b" gives two servers. A null
		    // value makes split throw, which ends in the catch and a false return.
		    String[] servers = servernames.split(",");
		    pool = SockIOPool.getInstance();
		    pool.setServers(servers);
		    pool.setFailover(Boolean.valueOf(SystemConfig.getMemcacheProperties("failover")) );
		    pool.setInitConn(Integer.valueOf(SystemConfig.getMemcacheProperties("initConn")));
		    pool.setMinConn(Integer.valueOf(SystemConfig.getMemcacheProperties("minConn")));
		    pool.setMaxConn(Integer.valueOf(SystemConfig.getMemcacheProperties("maxConn")));
		    pool.setNagle(Boolean.valueOf(SystemConfig.getMemcacheProperties("nagle")));
		    pool.setAliveCheck(Boolean.valueOf(SystemConfig.getMemcacheProperties("aliveCheck")));
		    pool.initialize();      
			System.out.println("memcached start");
			return true;
		}
		catch(Exception ex)
		{
			System.out.println("memcached not start: ");
			ex.printStackTrace();
			return false;
		}
	}
}
