/*
 * Consumes the gps topic and hands every message to dispatcher thread 0 of the GpsThread pool.
 * That thread routes each message to delivery threads and to the alarm analysis threads, which the
 * constructor also starts. gpscounter rises here per message and falls in GpsThread once a message
 * is delivered or fails to parse, so it tracks messages still in flight; gpstotalcount only grows.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.alarmarray.AlarmAnalyseThread;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;

public class GPSReader extends InfoReader
{
    public static final int GPSTHREADCOUNT = 10;//GPS线程个数
    public static final int ALARMANALYSETHREADCOUNT = 10;//报警分析线程个数
    public static GpsThread gpsThread[];//GPS线程
    public static AlarmAnalyseThread[] alarmanalyseThread;
    public static AtomicInteger gpscounter = null;//数量
    public static long gpstotalcount = 0;//gps从系统启动

    public GPSReader(Connection connection)
    {
        super("gps", Type.Topic, connection);
        
        gpscounter = new AtomicInteger();
        gpscounter.set(0);
        gpstotalcount = 0;
        
        // GPSTHREADCOUNT + 1 slots: index 0 dispatches and indexes 1 to 10 deliver, matching the
        // hash + 1 used in GpsThread.
        gpsThread = new GpsThread[GPSTHREADCOUNT + 1];
        for(int i=0;i<=GPSTHREADCOUNT;i++)
        {
        	gpsThread[i] = new GpsThread(i);
        	gpsThread[i].start();
        	System.out.printf("deliver gps thread %d started!%n",i);
        }
        
        //开启AlarmArray分析线程
        alarmanalyseThread = new AlarmAnalyseThread[ALARMANALYSETHREADCOUNT];
        for(int i=0;i<ALARMANALYSETHREADCOUNT;i++)
        {
        	alarmanalyseThread[i] = new AlarmAnalyseThread(i);
        	alarmanalyseThread[i].start();
        	System.out.printf("Alarm Analyse thread %d started!%n",i);
        }
    }

    @Override
    protected void ProcessByteMessage(byte[] data) 
    {
        try 
        {
            gpsThread[0].AppendByte(data);
            
            gpscounter.incrementAndGet();
            gpstotalcount++;
        } 
        catch (Exception e) 
        {
            System.out.println(this.getClass().getName());
            e.printStackTrace();
        }
    }
}
