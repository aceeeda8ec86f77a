package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.lib.util.SystemConfig;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * Writer thread with its own connection to the broker of activemq.properties, a transacted
 * session and a producer on the named topic. Subclasses send in run() and commit the session.
 */
public class WriteActiveMQ extends Thread {
	protected Connection connection = null;		// 写连接
	protected Session session = null;
	protected MessageProducer producer = null;

	public WriteActiveMQ(String topicname){
		try {
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(SystemConfig.getActiveMQProperty("url"));
			connection = factory.createConnection();
			connection.start();
			session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			producer = session.createProducer(new ActiveMQTopic(topicname));
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		} catch (JMSException e) {
			System.out.println("activeMQ unstart:");
			e.printStackTrace();
		}
	}
}
