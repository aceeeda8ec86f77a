/*
 * Decodes payloads for the reader on the "operateData" topic as DeliverOperateData. It takes the
 * call letter from the nested data, updates CommandManager when a gateway id is present, and
 * forwards the unchanged bytes to clients of that call letter under code 2002.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class OperateDataReader extends InfoReader
{
	public OperateDataReader(Connection connection)
	{
		super("operateData", Type.Topic, connection);
	}
	
	@Override
	protected void ProcessByteMessage(byte[] data)
	{
		try
		{
			ComCenterDataBuff.DeliverOperateData operatedata = ComCenterDataBuff.DeliverOperateData.parseFrom(data);

			// 处理数据,设置到 unitinfo里
			String callletter = operatedata.getData().getCallLetter();
			// Only gatewayid gates the update; gatewaytype is read without a presence check and
			// compared with 0 to form the flag.
			if (operatedata.hasGatewayid())
			{
				int gatewayid = operatedata.getGatewayid();
				int gatewaytype = operatedata.getGatewaytype();
				CommandManager.commandmanager.SetUnitInfo(callletter, gatewayid, gatewaytype == 0);
			}

			// Forwarding happens whether or not the gateway update ran; any exception skips it and
			// is only logged.
			CenterClientManager.clientManager.DeliverClient(callletter, 2002, data);
		}
		catch (Exception e1)
		{
			System.out.println(this.getClass().getName());
			e1.printStackTrace();
		}
	}

}
