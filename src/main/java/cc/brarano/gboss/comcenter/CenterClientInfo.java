/*
 * Represents one connected client for CenterClientManager. Any thread may queue outgoing messages
 * with AppendSendMessage. SendMessage drains the queue into a single ComCenterMessage and writes
 * it either through the InterProtocol handler or, encoded by CipherTool, as a WebSocket binary
 * frame. Once SetClosed(true) is called, new messages are refused and nothing is sent. The monitor
 * methods keep callletterMap and the ALLUNIT info types in step with CenterClientManager.
 */
package cc.brarano.gboss.comcenter;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.CipherTool;
import cc.brarano.interprotocol.InterProtocolHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connected client: a WebSocket connection (ctx) or an InterProtocol one (interhandler).
 * Messages for it are queued from any thread and sent by CenterClientManager's thread.
 */
public class CenterClientInfo {
	// 一次发送的最大长度, CipherTool的长度字段只有两个字节
	private static final int MAXSENDLENGTH = 16384;
	
	/**
	 * At most one of these is used: when interhandler is set it wins and ctx is ignored.
	 */
	public ChannelHandlerContext ctx = null;
	public InterProtocolHandler interhandler = null;
	protected boolean closed = false;
	
	/**
	 * The queue is lock-free, so many producer threads and the single sending thread never block
	 * each other.
	 */
	private ConcurrentLinkedQueue<ClientComCenterBaseMessage> sendqueue = new ConcurrentLinkedQueue<ClientComCenterBaseMessage>();
	
	/**
	 * 监控的车载终端呼号
	 */
	public ConcurrentHashMap<String,Boolean> callletterMap = new ConcurrentHashMap<String,Boolean>();
	/**
	 * ALLUNIT 监控的信息类型, -1 为所有类型
	 */
	public CopyOnWriteArrayList<Integer> allUnitSInfoType = new CopyOnWriteArrayList<Integer>();
	
	public void SetClosed(boolean bclosed){
		closed = bclosed;
	}
	
	/**
	 * The serialized size is stored with the message so that SendMessage can total batch length
	 * without serializing again.
	 */
	public void AppendSendMessage(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg){
		if(closed) return;
		sendqueue.add(new ClientComCenterBaseMessage(msg, msg.getSerializedSize()));
	}
	
	/**
	 * Sends the queued messages as one ComCenterMessage; answers whether anything was sent.
	 */
	public boolean SendMessage(){
		try{
			// When nothing can be written, the messages stay queued for the next call and false is
			// returned.
			if(closed || sendqueue.isEmpty()) return false;
			if(interhandler != null){
				if(!interhandler.isWritable()) return false;
			} else if(ctx == null || !ctx.channel().isWritable()){
				return false;
			}
			
			ComCenterDataBuff.ComCenterMessage.Builder msgbuilder = ComCenterDataBuff.ComCenterMessage.newBuilder();
			int length = 0;
			ClientComCenterBaseMessage msg;
			// The batch stops once the running total reaches 16384, and the last message can take
			// it past that limit. For example, messages of 10000 and 9000 bytes are both sent in
			// one batch of 19000, and the next message waits.
			while(length < MAXSENDLENGTH && (msg = sendqueue.poll()) != null){
				msgbuilder.addMessages(msg.basemsg);
				length += msg.length;
			}
			byte[] data = msgbuilder.build().toByteArray();
			
			if(interhandler != null){
				interhandler.WriteByteArray(data);
			} else {
				CipherTool tool = new CipherTool(data);
				// Only a zero result from Encode writes the frame. Either way the polled messages
				// have already left the queue, and true is returned.
				if(tool.Encode(ComCenter.compress, ComCenter.encrypt) == 0)
					ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(tool.destion)));
			}
			return true;
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public void AddMonitor(List<String> callletterlist,List<Integer> infotypelist,boolean clearold){
		// With clearold set, every monitored call letter, plus ALLUNIT if any info type is set, is
		// removed through RemoveMonitor before the new list is applied.
		if(clearold){
			List<String> oldlist = GetMonitorList();
			if(HasAllUnit())
				oldlist.add("ALLUNIT");
			RemoveMonitor(oldlist);
		}
		for(String callletter : callletterlist){
			// ALLUNIT adds info types rather than a call-letter entry. With a null infotypelist it
			// adds nothing here.
			if(callletter.equals("ALLUNIT")){
				if(infotypelist != null){
					for(Integer infotype : infotypelist){
						allUnitSInfoType.addIfAbsent(infotype);
					}
				}
				continue;
			}
			callletterMap.put(callletter, true);
		}
		// The manager gets the full list, ALLUNIT included, along with the info types.
		CenterClientManager.clientManager.AddMonitor(this, callletterlist, infotypelist);
	}
	
	public void RemoveMonitor(List<String> callletterlist){
		for(String callletter : callletterlist){
			if(callletter.equals("ALLUNIT")){
				// Removing ALLUNIT drops all of its info types at once.
				allUnitSInfoType.clear();
				continue;
			}
			callletterMap.remove(callletter);
		}
		CenterClientManager.clientManager.RemoveMonitor(this, callletterlist);
	}
	
	public List<String> GetMonitorList(){
		// A copy is returned, so the caller can add to it (AddMonitor adds ALLUNIT) without
		// changing the map.
		return new ArrayList<String>(callletterMap.keySet());
	}
	
	public boolean HasAllUnit(){
		return allUnitSInfoType.size() > 0;
	}
}
