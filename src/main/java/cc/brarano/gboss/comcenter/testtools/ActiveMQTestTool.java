/*
 * Sends single JMS messages to ActiveMQ over one shared static connection. start() reads the
 * broker URL from configuration, builds the factory, and opens and starts writeconnection. Write
 * and WriteCommand both dereference writeconnection, so start() must run first. Each send opens
 * its own transacted session, sends one non-persistent bytes message, commits, and closes the
 * session in finally. Write publishes to a topic and reports failure in a warning dialog;
 * WriteCommand sends to a per-gateway queue and reports failure on standard output.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.lib.util.SystemConfig;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.swing.JOptionPane;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class ActiveMQTestTool {
	private static ConnectionFactory factory = null;
	private static Connection writeconnection = null;		// 写连接
	
	public static void start() {
		String url = SystemConfig.getActiveMQProperty("url");
		System.out.println(url);
		factory = new ActiveMQConnectionFactory(url);
		try {
			writeconnection = factory.createConnection();
			writeconnection.start();
			System.out.println("activeMQ started.");
		} catch (JMSException e) {
			System.out.println("activeMQ unstart:");
			e.printStackTrace();
		}		
	}
	
	public static boolean Write(String topicname, byte[] content){
			Session session = null;
			try {
				// Under JMS, starting a connection that is already started has no effect.
				writeconnection.start();
				// The session is transacted, so the acknowledge mode is ignored and the message
				// reaches the broker only when commit runs below.
				session = writeconnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
				ActiveMQTopic mqtopic = new ActiveMQTopic(topicname);
				MessageProducer producer = session.createProducer(mqtopic);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				BytesMessage sendmsg = session.createBytesMessage();
				sendmsg.writeBytes(content);
				producer.send(sendmsg);
				session.commit();
				return true;
			} catch (JMSException e1) {
				JOptionPane.showMessageDialog(null, e1.getMessage(), "提示", JOptionPane.WARNING_MESSAGE);
				return false;
			} finally {
				// Closing the session closes its producer.
				try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
			}
	}

	public static boolean WriteCommand(Integer gatewayid, ComCenterDataBuff.SendCommand cmd){
		Session session = null;
		try {
			String cmdname = "cmd";			// 主题名称 
			// The queue name is "cmd" followed by the gateway id, so gateway 7 gets queue "cmd7".
			cmdname += gatewayid.toString();
			writeconnection.start();
			session = writeconnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			
			Queue queue = session.createQueue(cmdname);
			MessageProducer producer = session.createProducer(queue);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// The inner catch covers building, sending and committing the message. The outer catch
			// covers session, queue and producer creation. Both return false, and finally closes
			// the session either way.
			try {
				BytesMessage sendmsg = session.createBytesMessage();
				sendmsg.writeBytes(cmd.toByteArray());
				producer.send(sendmsg);
				session.commit();
				return true;
			}catch (JMSException e) {
				System.out.println("activeMQ WriteCommand:");
				e.printStackTrace();
				return false;
			}
		} catch (JMSException e1) {
			System.out.println("activeMQ WriteCommand:");
			e1.printStackTrace();
			return false;
		} finally {
			try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
		}
	}
}
