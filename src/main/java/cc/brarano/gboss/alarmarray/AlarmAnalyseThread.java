package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;

import java.util.ArrayList;

/**
 * One alarm analysis thread: GpsThread queues the GPS of the call letters this center analyses,
 * and each is run through AlarmAnalyse.Handle in order.
 */
public class AlarmAnalyseThread extends Thread
{
	private ArrayList<GpsInfo> gpsinfolist;

	public AlarmAnalyseThread(int idx)
	{
		super(String.format("AlarmAnalyseThread%02d", idx));
		gpsinfolist = new ArrayList<GpsInfo>();
	}

	public void AppendDeliverGPS(GpsInfo gpsinfo)
	{
		synchronized(gpsinfolist)
		{
			gpsinfolist.add(gpsinfo);
		}
	}

	public void run()
	{
		ArrayList<GpsInfo> tmpgpslist = new ArrayList<GpsInfo>();
		boolean hasgps = false;
		while(true)
		try
		{
			//拷贝队列并清空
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
			for(GpsInfo gpsinfo:tmpgpslist)
			{
				try
				{
					//报警分析
					AlarmManager.alarmmanager.alarmanalyse.Handle(gpsinfo);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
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
