/*
 * Receives UDP datagrams that each hold one serialized ComCenterMessage, and sends every base
 * message inside it to the handler that UdpHandlerFactory.CreateSeatHandler picks. Each handler is
 * decoded, run only when decode returns 0, then asked for a response, which AlarmManager
 * multicasts when it is not null. An exception stops processing the rest of that datagram but is
 * only printed, so the channel is not closed.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

public class AlarmUDPHandler extends SimpleChannelInboundHandler<DatagramPacket>{
	@Override
	public void channelRead0(ChannelHandlerContext ctx,DatagramPacket packet) throws Exception
	{
		try
		{
			byte[] content = ByteBufUtil.getBytes(packet.content()); 
			ComCenterDataBuff.ComCenterMessage messages = ComCenterDataBuff.ComCenterMessage.parseFrom(content); //将内容反序列化
			for(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg : messages.getMessagesList())
			{
				clientBaseHandler handler = UdpHandlerFactory.CreateSeatHandler(msg);
				// A null handler is skipped with no response.
				if(handler != null)
				{
					int retcode = handler.decode();
					if(retcode == 0)
					{
						handler.run();
					}
					// The response is requested even when decode failed, so a handler can report
					// its own error.
					byte[] response = handler.response();
					if(response != null)
					{
						AlarmManager.alarmmanager.MultiCast(response);
					}
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println(this.getClass().getName());
			ex.printStackTrace();
		} 
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
	}
}
