/*
 * CommandManager runs as a background thread that takes queued commands for terminals, works out
 * which gateway each terminal's command should go to, publishes it through ActiveMQManager and
 * relays gateway replies to the client that asked. Producers call AppendCommand to fill
 * waitsendlist. run drains that queue into WriteCommand and then fails any entry in sendedlist
 * older than the timeout. The ResponseCommand overloads match gateway acks against sendedlist by
 * sn, cmdId and callletter. Per-terminal routing lives in unitinfoMap, filled by SetUnitInfo or
 * read lazily from memcached, and the static counters are updated under the sendedlist or
 * waitsendlist locks.
 */
package cc.brarano.gboss.command;

import cc.brarano.gboss.activemq.ActiveMQManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommandSend_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand_ACK;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.SendCommandHandler;
import cc.brarano.lib.util.SystemConfig;

import com.whalin.MemCached.MemCachedClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CommandManager extends Thread {
	public static CommandManager commandmanager = null;
	public static int commandcount = 0;					// 发送到网关的指令个数
	public static long commandtotalcount = 0;			// 发送指令的总个数（并发处理）
	private static int smsproxygatewayid = 10001; 		//短信代理网关的ID
	private static int mobilesmscmdid = 0x4035;			// 发送手机短信的Id
	
	/**
	 * Routing record for one callletter; unitmode is a bitmask, and WriteCommand uses the net
	 * gateway only when bit 0x01 is set and netgatewayid is above zero, otherwise the SMS route
	 * when bit 0x02 is set.
	 */
	private class UnitInfo {
		short unitmode = 0; 	//0x01 网络上线  0x02 短信上线
		short netgatewayid = 0; //网络网关的ID
		short smsgatewayid = 0; //短信网关的ID
	}
	
	/**
	 * One batch of callletters sent to a single channel; sendtime stays 0 until WriteCommand files
	 * it in sendedlist.
	 */
	private class CommandInfo {
		SendCommandHandler clientcommand;
		List<String> callletterlist; //车台ID列表
		int channelId;
		long sendtime;
		public CommandInfo(SendCommandHandler clientcommand) {
			this.clientcommand = clientcommand;
			// The list is the handler's own object, not a copy, so removals in ResponseCommand
			// also shrink clientcommand.callletterlist.
			this.callletterlist = clientcommand.callletterlist;
			this.channelId = clientcommand.channelId;
			this.sendtime = 0;
		}
		
		/**
		 * Takes the list and channel from src.clientcommand, not from src, so the copy starts with
		 * the client's full list; WriteCommand replaces callletterlist and channelId right after.
		 */
		public CommandInfo(CommandInfo src) {
			this.clientcommand = src.clientcommand;
			this.callletterlist = src.clientcommand.callletterlist;
			this.channelId = src.clientcommand.channelId;
			this.sendtime = 0;
		}
	}
	
	/**
	 * Keyed by callletter; lookups and puts hold this map's lock, but UnitInfo fields are changed
	 * outside it.
	 */
	private HashMap<String, UnitInfo> unitinfoMap = null;
	
	/**
	 * Batches awaiting replies, in the order they were written; because each gets the current time
	 * on insert, the head is the oldest, which run's expiry loop relies on.
	 */
	private ArrayList<CommandInfo> sendedlist = null;
	private ArrayList<CommandInfo> waitsendlist = null; //等待发送的指令队列
	/**
	 * Gateway ids treated as SMS gateways; filled at the start of run from the proxy id and the
	 * smsgatewayids setting.
	 */
	public HashMap<Integer, Boolean> smsgatewaymap = null;
    
	private Logger logger = null;
	
	public CommandManager(String name) {
		super(name);
		this.unitinfoMap = new HashMap<String, UnitInfo>();
		this.sendedlist = new ArrayList<CommandInfo>();
		this.waitsendlist = new ArrayList<CommandInfo>();
		this.smsgatewaymap = new HashMap<Integer, Boolean>();
        this.logger = Logger.getLogger(getClass().getName());
	}
	
	/**
	 * Errors are printed and swallowed, so a failing command is dropped with no ack.
	 * commandtotalcount grows per callletter: a command for three terminals adds 3.
	 */
	public void AppendCommand(SendCommandHandler clientcommand) {
		try {
			CommandInfo cmd = new CommandInfo(clientcommand);
			// An SMS command with no channel is pinned to the proxy gateway, e.g. cmdId 0x4035
			// with channelId 0 becomes channelId 10001 (or the configured id), so WriteCommand
			// sends it directly without per-terminal routing.
			if(clientcommand.channelId<=0 && clientcommand.cmdId==mobilesmscmdid) cmd.channelId = smsproxygatewayid;
			synchronized(this.waitsendlist) {
				this.waitsendlist.add(cmd);
				commandtotalcount += cmd.callletterlist.size();
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
	
	/**
	 * Callletters are ";"-separated, e.g. "A;B" gives two targets; params are the content followed
	 * by "1" when gatewayid is a known SMS gateway, else "0". A gatewayid of 0 or less makes
	 * WriteCommand route each terminal itself.
	 */
	public void AppendCommand(String callletters, String content, int gatewayid) {
		try {
			SendCommandHandler sendcommand = new SendCommandHandler(null, null);
			sendcommand.sn = UUID.randomUUID().toString();
			String[] tmparray = callletters.split(";");
			for(String callletter : tmparray) {
				sendcommand.callletterlist.add(callletter);
			}
			sendcommand.channelId = gatewayid;
			sendcommand.cmdId = 65535;
			sendcommand.params.add(content);
			if(this.smsgatewaymap.containsKey(gatewayid)) sendcommand.params.add("1");
			else sendcommand.params.add("0");
			this.AppendCommand(sendcommand);
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
	
	/**
	 * Intermediate notice that a gateway has sent the command: it is forwarded to the client as
	 * message 8052, and the batch stays in sendedlist so the final 8051 reply can still match it.
	 * Only the first matching batch and callletter are handled.
	 */
	public void ResponseCommand(SendCommandSend_ACK cmdsendack) {
		try {
			System.out.print(cmdsendack.getCallLetter());
			System.out.print("Gateway Send Command (" + cmdsendack.getSn() + ", ");
			System.out.print(cmdsendack.getCmdId());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        System.out.println(")[" + sdf.format(new Date()) + "]");
	        
			String sn = cmdsendack.getSn();
			String callletter = cmdsendack.getCallLetter();
			int cmdId = cmdsendack.getCmdId();
			synchronized(this.sendedlist) {
				for(int i=0; i<this.sendedlist.size(); i++) {
					CommandInfo cmdinfo = this.sendedlist.get(i);
					if(sn.equals(cmdinfo.clientcommand.sn) && cmdId==cmdinfo.clientcommand.cmdId) {
						for(int j=0; j<cmdinfo.callletterlist.size(); j++) {
							if(cmdinfo.callletterlist.get(j).equals(callletter)) {
								if(cmdinfo.clientcommand.clientinfo !=  null) {
									ComCenterBaseMessage.Builder basemsgbuilder = ComCenterBaseMessage.newBuilder();
									basemsgbuilder.setId(8052);
									basemsgbuilder.setContent(cmdsendack.toByteString());
									cmdinfo.clientcommand.clientinfo.AppendSendMessage(basemsgbuilder.build());
								}
								return;
							}
						}
					}
				}
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
	
	/**
	 * Final reply from a terminal: forwards it as message 8051, then removes that callletter from
	 * the batch and decrements commandcount by one. Only the first match is handled.
	 */
	public void ResponseCommand(SendCommand_ACK cmdack) {
		try {
			System.out.print(cmdack.getCallLetter());
			System.out.print("Response Command (" + cmdack.getSn() + ", ");
			System.out.print(cmdack.getCmdId());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        System.out.println(")[" + sdf.format(new Date()) + "]");
	        
			String sn = cmdack.getSn();
			String callletter = cmdack.getCallLetter();
			int cmdId = cmdack.getCmdId();
			synchronized(this.sendedlist) {
				for(int i=0; i<this.sendedlist.size(); i++) {
					CommandInfo cmdinfo = this.sendedlist.get(i);
					if(sn.equals(cmdinfo.clientcommand.sn) && cmdId==cmdinfo.clientcommand.cmdId) {
						for(int j=0; j<cmdinfo.callletterlist.size(); j++) {
							if(cmdinfo.callletterlist.get(j).equals(callletter)) {
								if(cmdinfo.clientcommand.clientinfo !=  null) {
									ComCenterBaseMessage.Builder basemsgbuilder = ComCenterBaseMessage.newBuilder();
									basemsgbuilder.setId(8051);
									basemsgbuilder.setContent(cmdack.toByteString());
									cmdinfo.clientcommand.clientinfo.AppendSendMessage(basemsgbuilder.build());
								}
								
								// Safe to remove by index here because the method returns straight
								// after, so i and j are never reused.
								cmdinfo.callletterlist.remove(j);
								commandcount--;
								
								// An emptied batch leaves sendedlist so run's timeout pass never
								// fails it.
								if(cmdinfo.callletterlist.size() == 0) {
									sendedlist.remove(i);
									cmdinfo = null;
								}
								return;
							}
						}
					}
				}
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
	
	/**
	 * Reads the "base:" and "sms:" keys only. Mode 48 maps to 1, 51 to 3, and 49 or anything else
	 * to 2. A parse error is printed and leaves unitinfo partly filled.
	 */
	private void GetUnitModeFromMemcache(String callletter, UnitInfo unitinfo) {
		try {
			MemCachedClient memcached = new MemCachedClient();
			String strmode = (String)memcached.get("base:" + callletter);
			String strsmsgatewayid = (String)memcached.get("sms:" + callletter);
			logger.debug("Memcached:" + callletter + ":" + strmode + ",sms:" + strsmsgatewayid);
			if( strmode != null ) {
				int mode = Integer.valueOf(strmode);
				if(mode == 48) unitinfo.unitmode = 1;
				else if(mode == 51) unitinfo.unitmode = 3;
				else if(mode == 49) unitinfo.unitmode = 2;
				else unitinfo.unitmode = 2;
			}

			if(strsmsgatewayid != null) {
				// Any sms key forces the SMS bit, e.g. mode 1 with "sms:" present becomes 3.
				unitinfo.smsgatewayid = Short.valueOf(strsmsgatewayid);
				unitinfo.unitmode |= 2;
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
	
	/**
	 * Creates the entry when absent, seeding it from memcached while holding the map lock, then
	 * records the gateway and sets the matching bit. gatewayId is cast to short, so values above
	 * 32767 wrap negative.
	 */
	public void SetUnitInfo(String callletter, int gatewayId, boolean bnet) {
		UnitInfo unitinfo = null;
		synchronized(this.unitinfoMap) {
			unitinfo = this.unitinfoMap.get(callletter);
			if(unitinfo == null) {
				unitinfo = new UnitInfo();
				this.GetUnitModeFromMemcache(callletter, unitinfo);
				this.unitinfoMap.put(callletter, unitinfo);
			}
		}
		
		if(unitinfo!=null) {
			if(bnet) {
				unitinfo.netgatewayid = (short)gatewayId;
				unitinfo.unitmode |= 1;
			}
			else {
				unitinfo.smsgatewayid = (short)gatewayId;
				unitinfo.unitmode |= 2;
			}
		}
	}
	
	/**
	 * Login updates an existing entry. A net logout clears netgatewayid only, leaving bit 0x01
	 * set, so WriteCommand then falls through to the SMS route. For an unknown callletter only a
	 * net login creates an entry; the memcached read here happens outside the lock.
	 */
	public void SetUnitInfo(String callletter, int gatewayId, boolean blogin, boolean bnet) {
		UnitInfo unitinfo = null;
		synchronized(this.unitinfoMap) {
			unitinfo = this.unitinfoMap.get(callletter);
		}
		
		if(unitinfo != null) {
			if(blogin) {
				if(bnet) {
					unitinfo.netgatewayid = (short)gatewayId;
					unitinfo.unitmode |= 1;
				}
				else {
					unitinfo.smsgatewayid = (short)gatewayId;
					unitinfo.unitmode |= 2;
				}
			}
			else {
				// A logout from a gateway the terminal has already left is ignored, e.g. after
				// moving from gateway 5 to 6, a late logout from 5 leaves netgatewayid at 6.
				if(bnet && unitinfo.netgatewayid==(short)gatewayId) unitinfo.netgatewayid = 0;
			}
		}
		else {
			if(blogin && bnet) {
				unitinfo = new UnitInfo();
				this.GetUnitModeFromMemcache(callletter, unitinfo);
				unitinfo.unitmode |= 1;
				unitinfo.netgatewayid = (short)gatewayId;
				synchronized(this.unitinfoMap) {
					this.unitinfoMap.put(callletter, unitinfo);
				}
			}
		}
	}
	
	@Override
	public void run() {
		ArrayList<CommandInfo> tmplist = new ArrayList<CommandInfo>();
		int cmdtimeout = 30000;
		
		String strconfig = SystemConfig.getHbaseProperties("smsproxy_id");
		if(strconfig != null) smsproxygatewayid = Integer.valueOf(strconfig);
		this.smsgatewaymap.put(smsproxygatewayid, true);
		
		strconfig = SystemConfig.getSystemProperties("command_timeout");
		if(strconfig != null) cmdtimeout = Integer.valueOf(strconfig);
		if(cmdtimeout <= 0) cmdtimeout = 30000;
		
		strconfig = SystemConfig.getSystemProperties("smsgatewayids");
		if(strconfig != null) {
			String[] smsgatewayidlist = strconfig.split(";");
			for(int j=0; j<smsgatewayidlist.length; j++) {
				this.smsgatewaymap.put(Integer.valueOf(smsgatewayidlist[j]), true);
			}
		}
		
		System.out.println("command thread started!");
		while(true) {
			synchronized(this.waitsendlist) {
				// Copy and clear under one lock so no command is lost or sent twice, while the
				// sends themselves run without blocking producers.
				tmplist.addAll(this.waitsendlist);
				this.waitsendlist.clear();
			}
			
			if(tmplist.size() > 0) {
				for(CommandInfo cmdinfo : tmplist) {
					try {
						this.WriteCommand(cmdinfo);
					}
					catch (Throwable t) { t.printStackTrace(); }
				}
				tmplist.clear();
			}
			else {
				// Sleeps only when nothing was queued, so a busy queue is drained without delay.
				try { Thread.sleep(5); }
				catch (Throwable t2) { t2.printStackTrace(); }
			}
			
			synchronized(this.sendedlist) {
				try {
					// Checks only the head, e.g. with a 30000 ms timeout, a batch sent at t is
					// failed with Timeout_Error at t+30001, once per remaining callletter, and
					// commandcount drops by that remaining count.
					while(this.sendedlist.size() > 0) {
						CommandInfo cmdinfo = this.sendedlist.get(0);
						if(System.currentTimeMillis() - cmdinfo.sendtime > cmdtimeout) {
							this.AckSendCommandFail(cmdinfo, ResultCode.Timeout_Error, "指令超时没回应");
							this.sendedlist.remove(0);
							commandcount -= cmdinfo.callletterlist.size();
						}
						else break;
					}
				}
				catch (Throwable t) { t.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Command fields come from the client's request, but channel and callletters come from
	 * cmdinfo, so a split batch carries only its own subset.
	 */
	private SendCommand GetSendCommand(CommandInfo cmdinfo) {
		SendCommand.Builder sendcmd = SendCommand.newBuilder();
		sendcmd.setCmdId(cmdinfo.clientcommand.cmdId);
		sendcmd.setChannelId(cmdinfo.channelId);
		sendcmd.setSn(cmdinfo.clientcommand.sn);
		sendcmd.setAckProxy(cmdinfo.clientcommand.ackProxy);
		sendcmd.clearCallLetters();
		sendcmd.addAllCallLetters(cmdinfo.callletterlist);
		sendcmd.clearParams();
		sendcmd.addAllParams(cmdinfo.clientcommand.params);
		
		return sendcmd.build();
	}
	
	/**
	 * With a preset channel the batch goes out whole. Otherwise each callletter is routed, grouped
	 * by gateway, and one copy is sent per gateway. A failed write is taken back out of sendedlist
	 * and acked with Send_Error.
	 */
	private void WriteCommand(CommandInfo cmdinfo) {
		if(cmdinfo.channelId > 0) {
			// Filed as sent before the write, so a gateway reply that comes back at once finds it.
			cmdinfo.sendtime = System.currentTimeMillis();
			synchronized(this.sendedlist) {
				this.sendedlist.add(cmdinfo);
				commandcount += cmdinfo.callletterlist.size();
	        }
			if(!ActiveMQManager.activemq.WriteCommand(cmdinfo.channelId, this.GetSendCommand(cmdinfo))) {
				synchronized(this.sendedlist) {
					// remove returns false when replies already emptied and removed the batch, so
					// the counter is not lowered twice.
					if(this.sendedlist.remove(cmdinfo)) commandcount -= cmdinfo.callletterlist.size();
				}
				this.AckSendCommandFail(cmdinfo);
				cmdinfo = null;
			}
			return;
		}

		// Maps gateway id to ";"-joined callletters; id 0 collects terminals with no usable route.
		HashMap<Integer, String> tmpgatewaymap = new HashMap<Integer, String>();
		MemCachedClient memcached = null;
		UnitInfo unitinfo = null;
		for(String callletter : cmdinfo.callletterlist) {
			synchronized(this.unitinfoMap) {
				unitinfo = this.unitinfoMap.get(callletter);
			}
			
			// An entry with no mode bits counts as unknown and is replaced by a fresh memcached
			// read.
			if(unitinfo==null || unitinfo.unitmode<=0) {
				if(memcached == null) memcached = new MemCachedClient();
				unitinfo = this.GetUnitInfoFromMemcache(memcached, callletter);
				synchronized(this.unitinfoMap) {
					this.unitinfoMap.put(callletter, unitinfo);
				}
			}
			
			// Example: mode 3 with netgatewayid 12 gives 12; mode 2 with smsgatewayid 0 gives the
			// proxy id; mode 1 with netgatewayid 0 gives 0, which means not logged in.
			int gatewayid = 0;
			if((unitinfo.unitmode&0x01)>0 && unitinfo.netgatewayid>0) {
				gatewayid = unitinfo.netgatewayid;
			}
			else if((unitinfo.unitmode&0x02)>0) {
				gatewayid = smsproxygatewayid;
				if(unitinfo.smsgatewayid > 0) {
					gatewayid = unitinfo.smsgatewayid;
				}
			}
			
			String callletterlist = tmpgatewaymap.get(gatewayid);
			if(callletterlist == null) {
				tmpgatewaymap.put(gatewayid, callletter);
			}
			else {
				callletterlist += (";" + callletter);
				tmpgatewaymap.put(gatewayid, callletterlist);
			}
		}
		
		Iterator<Entry<Integer, String>> iter = tmpgatewaymap.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<Integer, String> keyvalue = iter.next();
			int gatewayid = keyvalue.getKey();
			String callletters = keyvalue.getValue();
			
			if(gatewayid > 0) {
				String[] callletterarray = callletters.split(";");
				if(callletterarray.length > 0) {
					// Each split gets its own new list, so removals on reply do not touch the
					// client's list.
					CommandInfo newcmdinfo = new CommandInfo(cmdinfo);
					newcmdinfo.channelId = gatewayid;
					newcmdinfo.callletterlist = new ArrayList<String>();
					for(int i =0; i<callletterarray.length;i++) {
						newcmdinfo.callletterlist.add(callletterarray[i]);
					}
					
					newcmdinfo.sendtime = System.currentTimeMillis();
					synchronized(this.sendedlist) {
						this.sendedlist.add(newcmdinfo);
						commandcount += newcmdinfo.callletterlist.size();
			        }
					if(!ActiveMQManager.activemq.WriteCommand(gatewayid, this.GetSendCommand(newcmdinfo))) {
						synchronized(this.sendedlist) {
							if(this.sendedlist.remove(newcmdinfo)) commandcount -= newcmdinfo.callletterlist.size();
						}
						this.AckSendCommandFail(newcmdinfo);
						newcmdinfo = null;
					}
				}
			}
			else {
				this.AckSendCommandNoLogin(cmdinfo, callletters);
			}
		}
	}
	
	/**
	 * Unlike GetUnitModeFromMemcache, it also reads the "routing:" key, and an sms key does not
	 * set the SMS bit. Parse errors are not caught here; they pass up through WriteCommand to
	 * run's per-command catch.
	 */
	private UnitInfo GetUnitInfoFromMemcache(MemCachedClient memcached, String callletter) {
		UnitInfo unitinfo = new UnitInfo();
		
		String strmode = (String)memcached.get("base:" + callletter);
		String strnetgatewayid = (String)memcached.get("routing:" + callletter);
		String strsmsgatewayid = (String)memcached.get("sms:" + callletter);
		logger.debug("Memcached:" + callletter + ":" + strmode + "," + strnetgatewayid + "," + strsmsgatewayid);
		if( strmode != null ) {
			int mode = Integer.valueOf(strmode);
			if(mode == 48) unitinfo.unitmode = 1;
			else if(mode == 51) unitinfo.unitmode = 3;
			else if(mode == 49) unitinfo.unitmode = 2;
			else unitinfo.unitmode = 2;
		}

		if(strnetgatewayid != null) unitinfo.netgatewayid = Short.valueOf(strnetgatewayid);
		if(strsmsgatewayid != null) unitinfo.smsgatewayid = Short.valueOf(strsmsgatewayid);
		
		return unitinfo;
	}
	
	private void AckSendCommandFail(CommandInfo cmdinfo) {
		this.AckSendCommandFail(cmdinfo, ResultCode.Send_Error, "通信中心发送到网关失败");
	}
	
	/**
	 * Sends one 8051 ack per remaining callletter, echoing sn, cmdId and params. It does nothing
	 * when the command has no client.
	 */
	private void AckSendCommandFail(CommandInfo cmdinfo, int retcode, String retmsg) {
		if(cmdinfo.clientcommand.clientinfo == null) return;
		for(String callletter : cmdinfo.callletterlist) {
			SendCommand_ACK.Builder cmdack = SendCommand_ACK.newBuilder();
			cmdack.setRetcode(retcode);
			cmdack.setRetmsg(retmsg);
			cmdack.setCallLetter(callletter);	
			cmdack.setSn(cmdinfo.clientcommand.sn);
			cmdack.setCmdId(cmdinfo.clientcommand.cmdId);			
			cmdack.addAllParams(cmdinfo.clientcommand.params);
			ComCenterBaseMessage.Builder basemsgbuilder = ComCenterBaseMessage.newBuilder();
			basemsgbuilder.setId(8051);
			basemsgbuilder.setContent(cmdack.build().toByteString());
			cmdinfo.clientcommand.clientinfo.AppendSendMessage(basemsgbuilder.build());
		}
	}
	
	/**
	 * Splits the ";"-joined group built in WriteCommand and acks each terminal as not logged in.
	 */
	private void AckSendCommandNoLogin(CommandInfo cmdinfo, String callletters) {
		if(cmdinfo.clientcommand.clientinfo == null) return;
		String[] callletterlist = callletters.split(";");
		for(String callletter : callletterlist) {
			SendCommand_ACK.Builder cmdack = SendCommand_ACK.newBuilder();
			cmdack.setRetcode(ResultCode.NoLogin_Error);
			cmdack.setRetmsg("终端没有登录网关");
			cmdack.setCallLetter(callletter);	
			cmdack.setSn(cmdinfo.clientcommand.sn);
			cmdack.setCmdId(cmdinfo.clientcommand.cmdId);			
			cmdack.addAllParams(cmdinfo.clientcommand.params);
			ComCenterBaseMessage.Builder basemsgbuilder = ComCenterBaseMessage.newBuilder();
			basemsgbuilder.setId(8051);
			basemsgbuilder.setContent(cmdack.build().toByteString());
			cmdinfo.clientcommand.clientinfo.AppendSendMessage(basemsgbuilder.build());
		}
	}
}
