package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.ComCenter;

/**
 * A seat logged in on this center's seat WebSocket, or a seat of another center learned from
 * ZooKeeper (comcentername then names that center).
 */
public class SeatClientInfo extends CenterClientInfo
{
	public String username = null;
	public String seatid = "";
	public String comcentername = ComCenter.systemname;
	// 忙时正在处理的报警呼号
	public String busycallLetter = null;
	// 开始空闲的时间, 空闲最久的座席先分配
	public long idlestarttime = System.currentTimeMillis();

	private volatile boolean busy = false;
	private volatile short status = 0;

	public boolean getbusy()
	{
		return busy;
	}

	// 由忙转闲时重新开始计算空闲时间
	public void setbusy(boolean busy)
	{
		if (this.busy && !busy) idlestarttime = System.currentTimeMillis();
		this.busy = busy;
	}

	public short getstatus()
	{
		return status;
	}

	public void setstatus(short status)
	{
		this.status = status;
	}
}
