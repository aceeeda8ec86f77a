/*
 * Publishes the statistics MBean and an HTML adaptor on the platform MBean server. The sampling
 * thread is registered and launched first, and the MBeans are then served over HTTP on the
 * configured port.
 */
package cc.brarano.gboss.comcenter.jmxtool;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JmxManager {

	private MBeanServer mbs = null;
	private int jmxport = 0;
	
	public JmxManager(int jmxport) {
		this.jmxport = jmxport;
	}
	
	
	/**
	 * Any failure is printed and stops the remaining steps. A second call fails because the names
	 * are already registered.
	 */
	public void start() {
		try {
			mbs = ManagementFactory.getPlatformMBeanServer();
			GbossControl control = new GbossControl("JMX Thread");
			ObjectName controllerName = new ObjectName("GBossComcenterMBean:name=Controller");
			mbs.registerMBean(control, controllerName);
			control.start();

			HtmlAdaptorServer adapter = new HtmlAdaptorServer();
			adapter.setPort(jmxport);
			ObjectName adapterName = new ObjectName("GBossComcenterMBean:name=htmlController(" + jmxport+ ")");
			mbs.registerMBean(adapter, adapterName);
			adapter.start();
			System.out.println("JMX started at port " + jmxport + '.');
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
