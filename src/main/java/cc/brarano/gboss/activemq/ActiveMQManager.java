/*
 * Connects to an ActiveMQ broker, starts the readers that consume incoming topics, and sends
 * protobuf-encoded commands to per-gateway queues. start() reads the broker url and batch sizes
 * from SystemConfig. It then opens a read connection for seven readers and a command connection
 * for the two command-reply readers. Each WriteCommand call opens a short-lived transacted session
 * on the command connection, sends non-persistent byte messages, commits and closes the session.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;
import cc.brarano.lib.util.SystemConfig;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQManager
{
    /**
     * InfoReader listeners and the array WriteCommand read the batch sizes through this instance,
     * so it must refer to the started manager before messages flow.
     */
    public static ActiveMQManager activemq = null;

    private ConnectionFactory factory;
    private Connection readconnection;                      //读取用Connection
    private Connection cmdconnection;                       //发送命令用Connection
    
    /**
     * These defaults are replaced in start() from configuration. The read size is the number of
     * messages per consumer commit; the write size is the threshold checked while sending a
     * command array.
     */
    public int BATCH_SIZE_READ = 500;                                       //批量读取大小
    public int BATCH_SIZE_WRITE = 500;                                      //批量写入大小
    
    private GPSReader        gpsreader = null;              //GPS信息线程
    private AlarmReader      alarmreader = null;            //告警信息线程
    private OperateDataReader operatedatareader = null;     //运营统计信息线程
    private SMReader         smsreader = null;              //短信信息线程
    private CmdResponseReader cmdresponsereader = null;     //命令应答线程
    private CmdSendResponseReader cmdsendresponsereader = null;     //命令发送结果
    private LoginoutReader loginoutreader = null;           //登入离线
    private TravelReader travelreader = null;               //旅程信息
    private FaultReader faultreader = null;                  //故障信息
    
    public boolean start()
    {
        String url = SystemConfig.getActiveMQProperty("url");
        System.out.println(url);
        
        // Integer.valueOf runs outside the try, so a missing or non-numeric property throws
        // NumberFormatException out of start() instead of returning false.
        BATCH_SIZE_READ = Integer.valueOf(SystemConfig.getActiveMQProperty("batch_size_read"));
        BATCH_SIZE_WRITE = Integer.valueOf(SystemConfig.getActiveMQProperty("batch_size_write"));
        
        factory = new ActiveMQConnectionFactory(url);

        try 
        {
            readconnection = factory.createConnection();
            cmdconnection = factory.createConnection();
            readconnection.start();
            cmdconnection.start();

            // startRead catches its own failures, so a reader that cannot subscribe is only logged
            // and the rest still start. The catch below sees connection failures and errors from
            // the reader constructors, which also start worker threads.
            gpsreader = new GPSReader(readconnection);
            gpsreader.startRead();
            alarmreader = new AlarmReader(readconnection);
            alarmreader.startRead();
            operatedatareader = new OperateDataReader(readconnection);
            operatedatareader.startRead();
            smsreader = new SMReader(readconnection);
            smsreader.startRead();
            loginoutreader = new LoginoutReader(readconnection);
            loginoutreader.startRead();
            travelreader = new TravelReader(readconnection);
            travelreader.startRead();
            faultreader = new FaultReader(readconnection);
            faultreader.startRead();
            
            cmdresponsereader = new CmdResponseReader(cmdconnection);
            cmdresponsereader.startRead();
            cmdsendresponsereader = new CmdSendResponseReader(cmdconnection);
            cmdsendresponsereader.startRead();
            System.out.println("activeMQ started.");
        } 
        catch (Exception e) 
        {
        	System.out.println("activeMQ unstart:");
            e.printStackTrace();
            return false;
        }
            
        return true;
    }

    
    
    /**
     * Sends the commands in array order to the queue named cmd plus the gateway id (gateway 12
     * gives queue cmd12), all in one transacted session. A failed send is logged and skipped, so
     * true can be returned even if some commands were not sent. It returns false only when setting
     * up the session, queue or producer fails, or when the final commit fails.
     */
    public boolean WriteCommand(Integer gatewayid,ComCenterDataBuff.SendCommand[] cmdlist)
    {
        Session session = null;
        try 
        {
            String cmdname = "cmd" + gatewayid;

            cmdconnection.start();
            // The session is transacted, so nothing sent reaches the queue until commit; JMS
            // ignores the acknowledge mode for transacted sessions.
            session = cmdconnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue queue = session.createQueue(cmdname);
            MessageProducer producer = session.createProducer(queue);
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            
            int count = 0;
            for(ComCenterDataBuff.SendCommand cmd:cmdlist)
            {
                try 
                {
                    BytesMessage sendmsg = session.createBytesMessage();
                    sendmsg.writeBytes(cmd.toByteArray());
                    producer.send(sendmsg);
                    
                    count ++;
                    // count is never reset. With a write batch of 500, the first intermediate
                    // commit follows the 501st send, and every send after that is committed on its
                    // own.
                    if(count > ActiveMQManager.activemq.BATCH_SIZE_WRITE)
                    {
                        session.commit();
                    }
                } 
                catch (JMSException e) 
                {
                	System.out.println("activeMQ WriteCommand:");
                    e.printStackTrace();
                }
            }
            // Commits whatever was sent since the last commit; an empty array commits an empty
            // transaction and still returns true.
            session.commit();
            
            return true;
        } 
        catch (JMSException e) 
        {
        	System.out.println("activeMQ WriteCommand:");
            e.printStackTrace();
        } 
        finally
        {
            // Closing the session closes its producer and rolls back what was not committed.
            try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
        }

        return false;
    }   
    /**
     * Sends one command on its own transacted session and commits it at once. Gateways found in
     * CommandManager's smsgatewaymap go to the shared queue cmd_sm; any other id gives cmd plus
     * the id. A JMS failure in setup or in the send is logged, and the method returns false after
     * the finally block closes the session.
     */
    public boolean WriteCommand(Integer gatewayid,ComCenterDataBuff.SendCommand cmd)
    {
        Session session = null;
        try 
        {
            String cmdname = "cmd" + gatewayid;
            //短信网关的命令发往短信队列
            if(CommandManager.commandmanager.smsgatewaymap.containsKey(gatewayid))
            {
                cmdname = "cmd_sm";
            }

            cmdconnection.start();
            session = cmdconnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue queue = session.createQueue(cmdname);
            MessageProducer producer = session.createProducer(queue);
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            try 
            {
                BytesMessage sendmsg = session.createBytesMessage();
                sendmsg.writeBytes(cmd.toByteArray());
                producer.send(sendmsg);
                session.commit();
                return true;
            } 
            catch (JMSException e) 
            {
                System.out.println("activeMQ WriteCommand:");
                e.printStackTrace();
            }
        } 
        catch (JMSException e) 
        {
            System.out.println("activeMQ WriteCommand:");
            e.printStackTrace();
        } 
        finally
        {
            try { if (session != null) session.close(); } catch (JMSException e) { e.printStackTrace(); }
        }

        return false;
    }  
}
