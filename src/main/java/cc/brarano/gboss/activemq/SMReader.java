/*
 * Decodes payloads from the "sm" topic as DeliverSMS, reads the call letter from its nested msg,
 * and passes the gateway id and a gatewaytype == 0 flag to CommandManager when a gateway id is
 * set. It then forwards the raw bytes to clients of that call letter under code 2003.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class SMReader extends InfoReader
{
	public SMReader(Connection connection)
	{
		super("sm", Type.Topic, connection);
	}

	@Override
	protected void ProcessByteMessage(byte[] data)
	{
		try
		{
			ComCenterDataBuff.DeliverSMS sms = ComCenterDataBuff.DeliverSMS.parseFrom(data);

			// 处理数据,设置到 unitinfo里
			String callletter = sms.getMsg().getCallLetter();
			// The presence check covers gatewayid only; gatewaytype is read as is.
			if (sms.hasGatewayid())
			{
				int gatewayid = sms.getGatewayid();
				int gatewaytype = sms.getGatewaytype();
				CommandManager.commandmanager.SetUnitInfo(callletter, gatewayid, gatewaytype == 0);
			}

			// Runs even without a gateway id; parse errors skip it and are only logged.
			CenterClientManager.clientManager.DeliverClient(callletter, 2003, data);
		}
		catch (Exception e1)
		{
			System.out.println(this.getClass().getName());
			e1.printStackTrace();
		}
	}

}
