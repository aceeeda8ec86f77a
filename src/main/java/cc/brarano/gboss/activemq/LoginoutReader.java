/*
 * Decodes payloads for the reader registered on the "loginout" topic. Each one is parsed as
 * DeliverUnitLoginOut, its gateway id and in/out flag go to CommandManager when both are present,
 * and the raw bytes are then forwarded to clients of that call letter under code 2004.
 */
package cc.brarano.gboss.activemq;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.command.CommandManager;

import javax.jms.Connection;

public class LoginoutReader extends InfoReader
{
	public LoginoutReader(Connection connection)
	{
		super("loginout", Type.Topic, connection);
	}

	@Override
	protected void ProcessByteMessage(byte[] data)
	{
		
		try
		{
			ComCenterDataBuff.DeliverUnitLoginOut loginout = ComCenterDataBuff.DeliverUnitLoginOut.parseFrom(data);

			// 处理数据,设置到 unitinfo里
			String callletter = loginout.getCallLetter();
			// Both fields are needed because inorout becomes the boolean argument, where any
			// non-zero value means true.
			if (loginout.hasGatewayid() && loginout.hasInorout())
			{
				int gatewayid = loginout.getGatewayid();
				int inorout = loginout.getInorout();
				CommandManager.commandmanager.SetUnitInfo(callletter, gatewayid, inorout != 0,true);
			}
			CenterClientManager.clientManager.DeliverClient(callletter, 2004, data);
		}
		catch (Exception e)
		{
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
	}

}
