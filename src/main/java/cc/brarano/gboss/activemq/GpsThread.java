/*
 * Runs one of two loops, chosen by the thread index. Index 0 drains the raw byte list filled by
 * GPSReader and parses each DeliverGPS. It routes each one, by a hash of the call letter, to a
 * delivery thread, and also to an alarm analysis thread when ZooKeeperAlarm claims that call
 * letter. Other indexes drain their GPSInfo list, update CommandManager's unit info and forward
 * the bytes to clients. Both loops copy their list under its lock and process the copy outside it,
 * so appenders are held only for the swap.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;
import cc.brarano.lib.util.BigHash;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

public class GpsThread extends Thread
{
	/**
	 * Holds the routing fields already parsed by the dispatcher alongside the raw message bytes,
	 * for use by a delivery thread.
	 */
	public static class GPSInfo
	{
		public String callletter;
		public int gatewayId;
		public int gatewaytype;
		public byte data[];
		public GPSInfo(String callletter,int gatewayId,int gatewaytype,byte[] data)
		{
			super();
			this.callletter = callletter;
			this.gatewayId = gatewayId;
			this.gatewaytype = gatewaytype;
			this.data = data;
		}
	}
	private int threadidx;
	private ArrayList<byte[]> bytelist;
	private ArrayList<GPSInfo> gpsinfolist;
	
	
	public GpsThread(int idx)
	{
		super(String.format("GPSThread%02d", idx));
		this.threadidx = idx;
		bytelist = new ArrayList<byte[]>();
		gpsinfolist = new ArrayList<GPSInfo>();
	}
	
	/**
	 * Called from the JMS listener thread while thread 0 drains the list, hence the lock on
	 * bytelist.
	 */
	public void AppendByte(byte[] data)
	{
		synchronized(bytelist)
		{
			bytelist.add(data);
		}
	}
	public void AppendDeliverGPS(String callletter,int gatewayId,int gatewaytype,byte[] data)
	{
		synchronized(gpsinfolist)
		{
			GPSInfo gpsinfo = new GPSInfo(callletter, gatewayId, gatewaytype,data);
			gpsinfolist.add(gpsinfo);
		}
	}
	
	
    public void run() 
    {
    	//运行调度
    	if(threadidx == 0)
    	{
    		ArrayList<byte[]> tmpbytelist = new ArrayList<byte[]>();
    		boolean hasgps = false;
    		BigHash bigHash = new  BigHash();
    		// The try is the loop body, so any Throwable, including an interrupted sleep, is
    		// logged and the loop carries on.
    		while(true)
    		try
    		{
	    		//拷贝队列并清空
	    		hasgps = false;
	    		tmpbytelist.clear();
	    		synchronized(bytelist)
	    		{
	    			if(bytelist.size() > 0)
	    			{
	    				hasgps = true;
	    				tmpbytelist.addAll(bytelist);
	    				bytelist.clear();
	    			}
	    		}
	    		for(byte[] data:tmpbytelist)
				{
	    			try
	    			{
						//数据解析
						ComCenterDataBuff.DeliverGPS gps = ComCenterDataBuff.DeliverGPS.parseFrom(data);
						String callletter = gps.getGpsinfo().getCallLetter();//呼号
						// Zero means no gateway; the delivery loop skips SetUnitInfo unless
						// gatewayId is above 0.
						int gatewayId = 0;         
						int gatewaytype = 0;
						if (gps.hasGatewayid())
						{
							gatewayId = gps.getGatewayid();
							gatewaytype = gps.getGatewaytype();
						}
						
						//放入队列
						long bighash = bigHash.hash(callletter.getBytes());
						// Hashing the call letter keeps every message of one unit on the same
						// delivery thread, in arrival order. For example, a hash of 23 gives 23 %
						// 10 = 3, so the message goes to gpsThread[4], while alarm analysis uses
						// index 3.
						int hash = (int) (bighash  %GPSReader.GPSTHREADCOUNT);
						GPSReader.gpsThread[hash+1].AppendDeliverGPS(callletter,gatewayId, gatewaytype, data);
						
						//判断是否是需要分析的报警
						if(ZooKeeperAlarm.zookeeperalarm.CallLetterBelong(callletter))
						{
							//放入报警线程队列
							int hashalarm = (int) (bighash % GPSReader.ALARMANALYSETHREADCOUNT);
							GPSReader.alarmanalyseThread[hashalarm].AppendDeliverGPS(gps.getGpsinfo());
						}
	    			}
	    			catch (InvalidProtocolBufferException e) 
		            {
	    				// Not handed on, so no delivery thread counts it down.
	    				e.printStackTrace();
	    				GPSReader.gpscounter.decrementAndGet();
		            }
	    			catch (Throwable e) 
		            {
	    				e.printStackTrace();
		            }
				}
	    		
	    		// Sleeps 5 ms only when the list was empty, so a busy feed is drained without
	    		// pause.
	    		if(hasgps == false)
	    		{
	    			sleep(5);
	    		}
    		}
    		catch (Throwable e) 
            {
    			e.printStackTrace();
            }
    	}
    	//下发模块
    	else
    	{
    		ArrayList<GPSInfo> tmpgpslist = new ArrayList<GpsThread.GPSInfo>();
    		boolean hasgps = false;
    		
    		while(true)
    		try
    		{
	    		hasgps = false;
	    		tmpgpslist.clear();
	    		synchronized(gpsinfolist)
	    		{
	    			if(gpsinfolist.size() > 0)
	    			{
	    				hasgps = true;
	    				tmpgpslist.addAll(gpsinfolist);
	    				gpsinfolist.clear();
	    			}
	    		}
	    		for(GPSInfo gpsinfo:tmpgpslist)
				{
	    			try
	    			{
		    			if(gpsinfo.gatewayId > 0)
		    			{
		    				CommandManager.commandmanager.SetUnitInfo(gpsinfo.callletter,gpsinfo.gatewayId, gpsinfo.gatewaytype == 0);
		    			}
						CenterClientManager.clientManager.DeliverClient(gpsinfo.callletter,2001, gpsinfo.data);
	    			}
	    			catch (Throwable e) 
		            {
	    				e.printStackTrace();
		            }
	    			// Counted down after every attempt, whether it succeeded or failed, matching
	    			// the increment in GPSReader.
	    			GPSReader.gpscounter.decrementAndGet();
				}
	    		
	    		if(hasgps == false)
	    		{
	    			sleep(5);
	    		}
    		} 
    		catch (Throwable e) 
            {
    			e.printStackTrace();
            }
    	}
    }
	
}
