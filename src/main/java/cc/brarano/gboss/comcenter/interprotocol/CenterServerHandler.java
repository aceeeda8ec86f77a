/*
 * Serves one inter-protocol connection for the communication center. The connection's client
 * record is marked open when the channel activates, added to the shared client manager on login,
 * and marked closed and removed when the channel goes inactive. Normal traffic with message id 16
 * carries a batch of messages. Each message is turned into a handler by the factory, decoded and
 * run, and its response is written back on the same channel with the request's sequence number.
 */
package cc.brarano.gboss.comcenter.interprotocol;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;
import cc.brarano.gboss.comcenter.websocket.clientHandlerFactory;
import cc.brarano.interprotocol.InterProtocolInfo;
import cc.brarano.interprotocol.InterProtocolServerHandler;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.logging.Level;

public class CenterServerHandler extends InterProtocolServerHandler {
	
	/**
	 * One record per connection, since each handler instance owns its own; this is the object
	 * added to and removed from the manager.
	 */
	protected CenterClientInfo clientinfo = new CenterClientInfo();
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		clientinfo.interhandler = this;
		clientinfo.SetClosed(false);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		clientinfo.SetClosed(true);
		CenterClientManager.clientManager.RemoveClient(clientinfo);
	}

	@Override
	protected short OnLogin(String username, byte[] stamp, byte[] encryptpassword) {
		CenterClientManager.clientManager.AddClient(clientinfo);
		return 0;
	}
	
	@Override
	protected void ProcessNormal(InterProtocolInfo recv) {
		if (recv.msgId==16) {
			// An exception anywhere aborts the rest of the batch, while messages handled before it
			// keep the replies already sent.
			try {
		        ComCenterDataBuff.ComCenterMessage messages = ComCenterDataBuff.ComCenterMessage.parseFrom(recv.content);
		        List<ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage> msglist = messages.getMessagesList();
		        for (ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg:msglist) {
		        	// A null handler means the factory made nothing for this message, so it is
		        	// skipped with no reply.
		        	clientBaseHandler handler = clientHandlerFactory.CreateClientHandler(msg, clientinfo);
		        	if (handler!=null) {
		        		int retcode = handler.decode();
		        		if (retcode==0) {
		        			handler.run();
		        		} else {
		        			if (logger.isLoggable(Level.WARNING)) logger.warning(String.format("run failed[%s]: %s, %s", retcode, msg.getId(), msg.getContent()));
		        		}
		        		// The response is fetched even when decode failed, so a failed message can
		        		// still get a reply; a null response sends nothing.
		        		byte[] data = handler.response();
		        		if (data!=null) {
		        			InterProtocolInfo send = new InterProtocolInfo();
		    				send.msgId = 16;
		    				send.sequenceNo = recv.sequenceNo;
		    				send.result = 0;
		    				send.content = data;
		    				chctx.writeAndFlush(send);	
		        		}
		        	}
		        }
			} catch (Exception e) {
				System.out.println(this.getClass().getName());
				e.printStackTrace();
			}
		}
	}
}
