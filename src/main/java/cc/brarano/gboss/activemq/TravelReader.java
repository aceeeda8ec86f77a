/*
 * Decodes payloads from the "travel" topic as DeliverTravel, takes the call letter from its
 * travelinfo, and updates CommandManager with the gateway id and a gatewaytype == 0 flag when a
 * gateway id is set. It then forwards the unchanged bytes to clients of that call letter under
 * code 2005.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class TravelReader extends InfoReader 
{
	public TravelReader(Connection connection)
	{
		super("travel", Type.Topic, connection);
	}

	@Override
	protected void ProcessByteMessage(byte[] data)
	{
		try
		{
			ComCenterDataBuff.DeliverTravel sms = ComCenterDataBuff.DeliverTravel.parseFrom(data);

			// 处理数据,设置到 unitinfo里
			String callletter = sms.getTravelinfo().getCallLetter();
			// Only gatewayid is checked for presence before the update.
			if (sms.hasGatewayid())
			{
				int gatewayid = sms.getGatewayid();
				int gatewaytype = sms.getGatewaytype();
				CommandManager.commandmanager.SetUnitInfo(callletter, gatewayid, gatewaytype == 0);
			}

			// Sent regardless of the gateway branch; any exception drops the message after
			// logging.
			CenterClientManager.clientManager.DeliverClient(callletter, 2005, data);
		}
		catch (Exception e1)
		{
			System.out.println(this.getClass().getName());
			e1.printStackTrace();
		}
	}

}
