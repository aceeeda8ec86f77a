/*
 * Consumes the cmdSendResponse topic, parses each message as a SendCommandSend_ACK and hands it to
 * CommandManager's ResponseCommand overload for that type. Failures are logged and the message is
 * dropped.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class CmdSendResponseReader extends InfoReader
{
    public CmdSendResponseReader(Connection connection)
    {
        super("cmdSendResponse",Type.Topic,connection);
    }

    @Override
    protected void ProcessByteMessage(byte[] data)
    {
        try 
        {
            ComCenterDataBuff.SendCommandSend_ACK cmdsendack = ComCenterDataBuff.SendCommandSend_ACK.parseFrom(data);
            CommandManager.commandmanager.ResponseCommand(cmdsendack);
        } 
        catch (Exception e) 
        {
            System.out.println(this.getClass().getName());
            e.printStackTrace();
        } 
    }
}
