/*
 * Consumes the cmdResponse topic, parses each message as a SendCommand_ACK and passes it to
 * CommandManager.ResponseCommand. If parsing or handling fails, the error is logged and the
 * message is dropped.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class CmdResponseReader extends InfoReader
{
    public CmdResponseReader(Connection connection)
    {
        super("cmdResponse",Type.Topic,connection);
    }

    @Override
    protected void ProcessByteMessage(byte[] data)
    {
        try 
        {
            ComCenterDataBuff.SendCommand_ACK cmdack = ComCenterDataBuff.SendCommand_ACK.parseFrom(data);
            CommandManager.commandmanager.ResponseCommand(cmdack);
        } 
        catch (Exception e) 
        {
            System.out.println(this.getClass().getName());
            e.printStackTrace();
        } 
    }
}
