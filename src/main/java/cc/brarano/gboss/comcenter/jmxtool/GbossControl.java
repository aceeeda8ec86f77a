/*
 * Collects runtime statistics for JMX and lets an operator queue a device command. A background
 * thread wakes each second and reads the shared client, GPS, alarm and command counters. It keeps
 * the peak of each reading within the current ten-minute slot of a 144-slot array, the all-time
 * per-second peaks, and the largest ten-minute growth of each total. The getters hand these fields
 * to the MBean server.
 */
package cc.brarano.gboss.comcenter.jmxtool;

import cc.brarano.gboss.activemq.AlarmReader;
import cc.brarano.gboss.activemq.GPSReader;
import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.command.CommandManager;
import cc.brarano.lib.util.Util;

public class GbossControl extends Thread implements GbossControlMBean {

	/**
	 * Indexed by Util.GetCurrentMinutes()/10, so the index stays in range only while that value is
	 * below 1440; for example, 615 lands in slot 61. A slot is cleared when the index first moves
	 * onto it, so other slots keep their last values until reused.
	 */
	private int[] clientcountlist = new int[144]; //客户端在线数
	private int[] gpscountlist = new int[144]; //每秒GPS包数
	private int[] alarmcountlist = new int[144]; //每秒alarm包数
	private int[] commandcountlist = new int[144]; //每秒command指令数
	
	private int gpsmaxcount = 0; //每秒GPS包数（最大值）
	private int alarmmaxcount = 0; //每秒alarm包数（最大值）
	private int commandmaxcount = 0; //每秒command指令数（最大值）
	
	/**
	 * Largest growth of the matching total between two slot changes; it only rises and is never
	 * reset.
	 */
	private int gps10mcount = 0;//每10分钟GPS包数（最大值）
	private int alarm10mcount = 0;//每10分钟alarm包数（最大值）
	private int command10mcount = 0;//每10分钟command指令数（最大值）
	
	public GbossControl(String name) {
		super(name);
		for (int i=0;i<144;i++) {
			clientcountlist[i] = 0;
			gpscountlist[i] = 0;
			alarmcountlist[i] = 0;
			commandcountlist[i] = 0;
		}
	}
	@Override
	public int getClientMaxCount() {
		return CenterClientManager.clientManager.maxclientcount;
	}
	@Override
	public int[] getClientCountList() {
		// Returns the live array, not a copy, so a reader may see a slot while the thread is
		// writing it.
		return clientcountlist;
	}
	@Override
	public long getGPSTotalCount() {
		return GPSReader.gpstotalcount;//历史总GPS数
	}
	@Override
	public int getGPS10mCount() {
		return gps10mcount;
	}
	@Override
	public int getGPSMaxCount() {
		return gpsmaxcount;
	}
	@Override
	public int[] getGPSCountList() {
		return gpscountlist;
	}
	@Override
	public long getAlarmTotalCount() {
		return AlarmReader.alarmtotalcount;//历史总alarm数
	}
	@Override
	public int getAlarm10mCount() {
		return alarm10mcount;
	}
	@Override
	public int getAlarmMaxCount() {
		return alarmmaxcount;
	}
	@Override
	public int[] getAlarmCountList() {
		return alarmcountlist;
	}
	@Override
	public int getCommand10mCount() {
		return command10mcount;
	}
	@Override
	public int getCommandMaxCount() {
		return commandmaxcount;
	}
	@Override
	public int[] getCommandCountList() {
		return commandcountlist;
	}

	
	/**
	 * Rejects empty call letters or content. Content starting with 0x or 0X is taken as hex: the
	 * prefix is stripped and the rest must be non-empty and of even length, so "0x1A2B" queues
	 * "1A2B" and "0x123" returns false. Other content goes through Util.bcd2str first. Any
	 * throwable, including one from a null argument, yields false.
	 */
	@Override
	public boolean SendCommand(String callletters, String content,	int gatewayId) {
		try {
			if (callletters.length()>0 && content.length()>0) {
				String start = content.substring(0, Math.min(2, content.length()));
				start = start.toUpperCase();
				if (start.equals("0X")) {
					content = content.substring(2);				
					if (content.length()<=0 || content.length()%2!=0) return false;
				} else {
					content = Util.bcd2str(content.getBytes());
				}
				CommandManager.commandmanager.AppendCommand(callletters, content, gatewayId);
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	@Override
	public void run() {
		// -1 matches no slot, so the first pass always clears the current slot and takes the
		// ten-minute baseline.
		int oldminutes = -1;
		// Baselines start at zero, so the first slot change counts the whole total so far; a GPS
		// total of 5000 at startup makes gps10mcount at least 5000.
		long oldgpstotalcount=0;
		long oldalarmtotalcount=0;
		long oldcommandtotalcount=0;
		while (true) {
			try {
				sleep(1000);
				int minutes = Util.GetCurrentMinutes()/10;
				if (oldminutes!=minutes) {
					oldminutes = minutes;
					clientcountlist[minutes] = 0;
					gpscountlist[minutes] = 0;
					alarmcountlist[minutes] = 0;
					commandcountlist[minutes] = 0;
					
					//每10分钟
					int tmp10count;
					// The long difference is narrowed to int, so a gap above Integer.MAX_VALUE
					// wraps.
					tmp10count = (int)(GPSReader.gpstotalcount-oldgpstotalcount); //每10分钟
					if (gps10mcount<tmp10count) gps10mcount = tmp10count;
					oldgpstotalcount = GPSReader.gpstotalcount;
					
					tmp10count = (int)(AlarmReader.alarmtotalcount-oldalarmtotalcount); //每10分钟
					if (alarm10mcount<tmp10count) alarm10mcount = tmp10count;
					oldalarmtotalcount = AlarmReader.alarmtotalcount;
					
					tmp10count = (int)(CommandManager.commandtotalcount-oldcommandtotalcount); //每10分钟
					if (command10mcount<tmp10count) command10mcount = tmp10count;
					oldcommandtotalcount = CommandManager.commandtotalcount;
				}
				//每秒
				int tmpcount=0;
				
				// Each reading only raises the slot's peak, so readings 3 then 2 leave 3.
				tmpcount = CenterClientManager.clientManager.clientcount;
				if (clientcountlist[minutes]<tmpcount) clientcountlist[minutes] = tmpcount;
				
				tmpcount = GPSReader.gpscounter.get();
				if (gpsmaxcount<tmpcount) gpsmaxcount = tmpcount;
				if (gpscountlist[minutes]<tmpcount) gpscountlist[minutes] = tmpcount;

				tmpcount = AlarmReader.alarmcounter.get();
				if (alarmmaxcount<tmpcount) alarmmaxcount = tmpcount;
				if (alarmcountlist[minutes]<tmpcount) alarmcountlist[minutes] = tmpcount;

				tmpcount = CommandManager.commandcount;
				if (commandmaxcount<tmpcount) commandmaxcount = tmpcount;
				if (commandcountlist[minutes]<tmpcount) commandcountlist[minutes] = tmpcount;		
				
			} catch (Throwable e) {
				// Failures are printed and the loop goes on, so the thread runs until the process
				// stops.
				e.printStackTrace();
			}
		}
	}
}
