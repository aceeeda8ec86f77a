/*
 * Publishes batches of byte payloads to a JMS destination named by this writer's name, sending one
 * BytesMessage per payload inside a transacted session on a shared Connection. One overload sends
 * raw byte arrays to a topic. The other serializes ComCenterBaseMessage objects and sends them to
 * a queue. Each call starts the connection, opens its own session, sends non-persistently,
 * commits, and closes the session in finally, returning true only after the final commit succeeds.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ConnectionFailedException;
import org.apache.activemq.command.ActiveMQTopic;

public class InfoWriter
{
	/**
	 * Supplied and shared by the caller; this class starts it on each write but never closes it.
	 */
	private Connection connection;
	private String name;

	public InfoWriter(String name, Connection connection)
	{
		this.name = name;
		this.connection = connection;
	}

	// 发布工作
	public boolean WriteMessage(ArrayList<byte[]> msglist)
	{
		Session session = null;
		try
		{
			// In JMS, starting a connection that is already started has no effect, so calling this
			// on every write is harmless.
			connection.start();
			// Transacted, as the commits below need; the list reaches the topic at commit.
			session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

			// 创建 topic
			Destination destination = new ActiveMQTopic(this.name);
			MessageProducer producer;
			producer = session.createProducer(destination);
			// With NON_PERSISTENT delivery the broker need not keep these messages across a
			// restart.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
			
			int count = 0;
			// 发送消息
			for (byte[] b : msglist)
			{
				try
				{					
					BytesMessage sendmsg = session.createBytesMessage();
					sendmsg.writeBytes(b);
					producer.send(sendmsg);
					count++;
					// Once more than BATCH_SIZE_WRITE sends have happened, every later send
					// commits; with 100, messages 1 to 101 commit together at the 101st, then each
					// one after commits alone.
					if(count > ActiveMQManager.activemq.BATCH_SIZE_WRITE)
					{
						session.commit();
					}
				}
				catch (JMSException e1)
				{
					System.out.println(this.getClass().getName());
					e1.printStackTrace();
					// A failed send returns false, but batches already committed stay published,
					// so the caller cannot tell how many got through.
					return false;
				}				
			}
			// This commits the tail left after the loop; an empty list commits nothing and still
			// returns true.
			session.commit();
			return true;
		}
		catch (ConnectionFailedException e0)
		{
			// ConnectionFailedException is a JMSException subtype, so it must be caught before the
			// general handler; it only logs and falls through to return false.
			System.out.println("ActiveMQ 连接断开");
		}
		catch (JMSException e)
		{
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
		finally
		{
			// Closing the session closes its producer and rolls back what was not committed.
			try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
		}
		return false;
	}

	// 发布工作
	public  boolean WriteMessage(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage[] msges)
	{
		Session session = null;
		try
		{
			connection.start();
			session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

			// 创建 queue
			Destination destination = session.createQueue(this.name);
			MessageProducer producer;
			producer = session.createProducer(destination);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
			int count = 0;
			// 发送消息
			for (ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg : msges)
			{
				try
				{
					BytesMessage sendmsg = session.createBytesMessage();
					// toByteArray serializes the protobuf message to its wire bytes, which are
					// what the reader side parses.
					sendmsg.writeBytes(basemsg.toByteArray());
					producer.send(sendmsg);
					count++;
					if(count > ActiveMQManager.activemq.BATCH_SIZE_WRITE)
					{
						session.commit();
					}
				}
				catch (JMSException e)
				{
					System.out.println(this.getClass().getName());
					e.printStackTrace();
					return false;
				}
			}
			session.commit();
			return true;
		}
		catch (JMSException e)
		{
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
		finally
		{
			// Closing the session closes its producer and rolls back what was not committed.
			try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
		}
		return false;
	}
}
