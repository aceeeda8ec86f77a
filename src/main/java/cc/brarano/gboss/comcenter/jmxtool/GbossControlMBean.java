/*
 * Standard MBean interface for GbossControl. By JMX naming rules each getter becomes a read-only
 * attribute and SendCommand becomes an operation.
 */
package cc.brarano.gboss.comcenter.jmxtool;

public interface GbossControlMBean {
	public int getClientMaxCount();
	public int[] getClientCountList();
	public long getGPSTotalCount();
	public int getGPS10mCount();
	public int getGPSMaxCount();
	public int[] getGPSCountList();
	public long getAlarmTotalCount();
	public int getAlarm10mCount();
	public int getAlarmMaxCount();
	public int[] getAlarmCountList();
	public int getCommand10mCount();
	public int getCommandMaxCount();
	public int[] getCommandCountList();
	
	public boolean SendCommand(String callletters, String content, int gatewayId);
}
