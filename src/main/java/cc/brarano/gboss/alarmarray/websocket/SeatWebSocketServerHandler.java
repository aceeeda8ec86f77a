/*
 * Is the per-connection WebSocket handler for seats. It gives each connection its own
 * SeatClientInfo, builds message handlers, and removes the seat from AlarmManager when the channel
 * closes.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.WebSocketServerHandler;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

import io.netty.channel.ChannelHandlerContext;

public class SeatWebSocketServerHandler extends WebSocketServerHandler
{
	public SeatWebSocketServerHandler() {
		// Each connection gets a fresh SeatClientInfo, which the seat handlers later cast and read
		// as their clientinfo.
		clientinfo = new SeatClientInfo();
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// The base class is notified first, and only then is this connection's seat taken out of
		// AlarmManager.
		AlarmManager.alarmmanager.RemoveSeat((SeatClientInfo)clientinfo);
	}
	
	@Override
	protected clientBaseHandler CreateMessageHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg){
		// The base factory gets the first try. The seat factory is used only when the base returns
		// null, so an id that both recognize is handled by the base.
		clientBaseHandler handler = super.CreateMessageHandler(msg);
		if(handler == null){
			handler = seatHandlerFactory.CreateSeatHandler(msg,(SeatClientInfo)clientinfo);
		}
		return handler;
	}
}
