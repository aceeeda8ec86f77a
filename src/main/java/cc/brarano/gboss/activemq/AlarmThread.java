/*
 * Moves 'alarm' messages through two stages of queues. Producers call AppendByte on thread 0,
 * which parses each message and passes it, with its call letter and gateway, to one of the
 * delivery threads through AppendDeliverAlarm. Each queue is a list guarded by its own lock. A
 * loop swaps the list's contents into a private list and then works outside the lock.
 * AlarmReader.alarmcounter counts messages in flight, and it drops by one exactly once per
 * message, at whichever stage the message ends.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;
import cc.brarano.lib.util.BigHash;

import java.util.ArrayList;

/**
 * Index 0 parses the 'alarm' messages and hands each to a delivery thread chosen by its call
 * letter's hash; the other indices deliver them to the subscribed clients as 2007.
 */
public class AlarmThread extends Thread
{
	/**
	 * Index 0 runs the parsing stage, and every other index runs a delivery stage.
	 */
	private int threadidx;
	/**
	 * Only thread 0 reads this list of raw messages.
	 */
	private ArrayList<byte[]> bytelist;
	/**
	 * Only the delivery threads read this list of parsed alarms.
	 */
	private ArrayList<GpsThread.GPSInfo> alarminfolist;

	public AlarmThread(int idx, String name)
	{
		super(name);
		this.threadidx = idx;
		bytelist = new ArrayList<byte[]>();
		alarminfolist = new ArrayList<GpsThread.GPSInfo>();
	}

	public void AppendByte(byte[] data)
	{
		synchronized(bytelist)
		{
			bytelist.add(data);
		}
	}

	public void AppendDeliverAlarm(String callletter,int gatewayId,int gatewaytype,byte[] data)
	{
		synchronized(alarminfolist)
		{
			alarminfolist.add(new GpsThread.GPSInfo(callletter, gatewayId, gatewaytype, data));
		}
	}

	public void run()
	{
		if(threadidx == 0)
		{
			ArrayList<byte[]> tmpbytelist = new ArrayList<byte[]>();
			BigHash bigHash = new BigHash();
			// The try block is the body of the while loop, so an exception in one pass is printed
			// and the loop goes on.
			while(true)
			try
			{
				tmpbytelist.clear();
				synchronized(bytelist)
				{
					// The queue is copied and cleared under the lock, so producers are blocked
					// only for the copy and not while messages are parsed.
					tmpbytelist.addAll(bytelist);
					bytelist.clear();
				}
				for(byte[] data:tmpbytelist)
				{
					try
					{
						ComCenterDataBuff.DeliverAlarm alarm = ComCenterDataBuff.DeliverAlarm.parseFrom(data);
						String callletter = alarm.getGpsinfo().getCallLetter();
						int gatewayId = 0;
						int gatewaytype = 0;
						if (alarm.hasGatewayid())
						{
							gatewayId = alarm.getGatewayid();
							gatewaytype = alarm.getGatewaytype();
						}
						// The same call letter always hashes to the same delivery thread, so its
						// alarms stay in order. For example, a hash of 7 with 4 delivery threads
						// gives 7 % 4 = 3, which goes to alarmThread[4].
						int hash = (int) (bigHash.hash(callletter.getBytes()) % AlarmReader.ALARMTHREADCOUNT);
						AlarmReader.alarmThread[hash+1].AppendDeliverAlarm(callletter, gatewayId, gatewaytype, data);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						// A message that fails to parse never reaches a delivery thread, so the
						// in-flight count has to be lowered here.
						AlarmReader.alarmcounter.decrementAndGet();
					}
				}
				// The thread sleeps 5 ms only after an empty pass, so a busy queue is drained
				// without pause.
				if(tmpbytelist.isEmpty())
				{
					sleep(5);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ArrayList<GpsThread.GPSInfo> tmplist = new ArrayList<GpsThread.GPSInfo>();
			while(true)
			try
			{
				tmplist.clear();
				synchronized(alarminfolist)
				{
					tmplist.addAll(alarminfolist);
					alarminfolist.clear();
				}
				for(GpsThread.GPSInfo alarminfo:tmplist)
				{
					try
					{
						if(alarminfo.gatewayId > 0)
						{
							// The gateway is recorded only when the message carried one;
							// gatewaytype 0 is passed as true.
							CommandManager.commandmanager.SetUnitInfo(alarminfo.callletter, alarminfo.gatewayId, alarminfo.gatewaytype == 0);
						}
						CenterClientManager.clientManager.DeliverClient(alarminfo.callletter, 2007, alarminfo.data);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					// The count drops after every delivery attempt, whether or not DeliverClient
					// threw.
					AlarmReader.alarmcounter.decrementAndGet();
				}
				if(tmplist.isEmpty())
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
