/*
 * Consumes the fault topic and records the unit's gateway with CommandManager when the message
 * carries one. It then forwards the bytes to clients through CenterClientManager with code 2006.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class FaultReader extends InfoReader
{

    public FaultReader(Connection connection)
    {
        super("fault", Type.Topic, connection);
    }

    @Override
    protected void ProcessByteMessage(byte[] data)
    {
        try 
        {
            ComCenterDataBuff.DeliverFault fault = ComCenterDataBuff.DeliverFault.parseFrom(data);
            String callletter = fault.getFaultinfo().getCallLetter();
            if(fault.hasGatewayid())
            {
            	int gatewayId = fault.getGatewayid();
            	int gatewaytype = fault.getGatewaytype();
            	// A gatewaytype of 0 is passed as true; any other value is passed as false.
            	CommandManager.commandmanager.SetUnitInfo(callletter,gatewayId,gatewaytype==0);
            }
			
            // The received bytes are forwarded unchanged rather than the parsed object. This also
            // happens when the message has no gateway id.
            CenterClientManager.clientManager.DeliverClient(callletter,2006, data);
        } 
        catch (Exception e)
        {
            System.out.println(this.getClass().getName());
            e.printStackTrace();
        }
    }
}
