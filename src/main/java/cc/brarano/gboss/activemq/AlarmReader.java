/*
 * Consumes the alarm topic and hands each raw message to worker 0 of a pool of AlarmThread workers
 * started in the constructor, counting messages as they arrive.
 */
package cc.brarano.gboss.activemq;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;

public class AlarmReader extends InfoReader
{
    public static int ALARMTHREADCOUNT = 5;//告警线程个数
    public static AlarmThread alarmThread[] = null;//告警线程
    public static AtomicInteger alarmcounter = null;//数量
    public static long alarmtotalcount = 0;//从系统启动

    public AlarmReader(Connection connection)
    {
        super("alarm", Type.Topic, connection);
        // The array has ALARMTHREADCOUNT + 1 slots, so with 5 the loop starts six threads, indexes
        // 0 to 5. Building another reader replaces this static array.
        alarmThread = new AlarmThread[ALARMTHREADCOUNT + 1];
        for(int i=0;i<=ALARMTHREADCOUNT;i++)
        {
        	alarmThread[i] = new AlarmThread(i,"GPSDeliver" + i);
        	alarmThread[i].start();
        	System.out.printf("deliver alarm thread %d started!%n",i);
        }
        
        alarmcounter = new AtomicInteger();
        alarmcounter.set(0);
        alarmtotalcount = 0;
    }

    @Override
    protected void ProcessByteMessage(byte[] data) 
    {
        try 
        {
        	alarmThread[0].AppendByte(data);
        	
            alarmcounter.incrementAndGet();
            alarmtotalcount++;
        } 
        catch (Exception e) 
        {
            System.out.println(this.getClass().getName());
            e.printStackTrace();
        }
    }
}
