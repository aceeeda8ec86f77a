/*
 * Base class for topic and queue readers. startRead subscribes to the named destination on a
 * transacted session and passes each byte message body to the subclass's ProcessByteMessage on the
 * JMS delivery thread. Received messages are committed in batches of BATCH_SIZE_READ, with
 * non-byte messages counted too, so subclasses only decide what to do with the bytes.
 */
package cc.brarano.gboss.activemq;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public abstract class InfoReader 
{
    public enum Type
    {
        Queue,
        Topic;
    }
    
    private Connection connection = null;
    private String name = "";
    private Type type = Type.Queue;

    private Session session = null;
    private Destination destination = null;
    private MessageConsumer consumer = null;
    
    /**
     * Messages received since the last commit; it is read and written only inside the listener.
     */
    private int count = 0;
    
    public InfoReader(String name,Type type,Connection connection)
    {
        this.name = name;
        this.type = type;
        this.connection = connection;
    }
    
    protected abstract void ProcessByteMessage(byte[] data);
    
    public void startRead()
    {
    	try {
    		connection.start();
            // Each reader gets its own session, since a JMS session and its consumers are meant
            // for one thread.
            session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            if(type == Type.Queue)
            {
                destination = session.createQueue(name);
            }
            else
            {
                destination = session.createTopic(name);
            }

            consumer = session.createConsumer(destination);
            consumer.setMessageListener(new MessageListener() 
            {
                public void onMessage(Message msg) 
                {
                    if (msg instanceof BytesMessage) 
                    {
                        BytesMessage byteMsg = (BytesMessage) msg;
                        
                        int len = 0;
                        try 
                        {
                            // getBodyLength returns a long; it is narrowed to int to size the
                            // buffer that readBytes fills.
                            len = (int)byteMsg.getBodyLength();
                            byte[] data = new byte[len];
                            byteMsg.readBytes(data);

                            count++;
                            // With a batch size of 500, the 500th message triggers a commit and
                            // count returns to 0. The commit covers the current message too and
                            // runs before that message is processed.
                            if(count >= ActiveMQManager.activemq.BATCH_SIZE_READ)
                            {
                                session.commit();
                                count = 0;
                            }
                            
                            ProcessByteMessage(data);
                        } 
                        catch (JMSException e) 
                        {
                            System.out.println(this.getClass().getName());
                            e.printStackTrace();
                        }
                    } 
                    else 
                    {
                        // Non-byte messages are ignored but still counted, so they are committed
                        // with the batch.
                        count++;
                        if(count >= ActiveMQManager.activemq.BATCH_SIZE_READ)
                        {
                            try 
                            {
                                session.commit();
                            } 
                            catch (JMSException e) 
                            {
                                System.out.println(this.getClass().getName());
                                e.printStackTrace();
                            }
                            count = 0;
                        }
                    }
                }
            });
		} catch (Throwable e) {
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
    }
}
