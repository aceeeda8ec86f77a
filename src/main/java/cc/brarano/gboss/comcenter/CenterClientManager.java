/*
 * Tracks connected clients and routes messages to them, either by call letter or by message type,
 * then runs as a thread that flushes their queues. AddMonitor registers a client and subscribes it
 * to call letters; the entry ALLUNIT instead puts it in the allUnit list, which is matched by info
 * type. RemoveMonitor and RemoveClient undo this. DeliverClient picks recipients and appends a
 * message to each one, while run keeps calling SendMessage on every client in clientMap.
 */
package cc.brarano.gboss.comcenter;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final public class CenterClientManager extends Thread{
	public static CenterClientManager clientManager = null;
	public CenterClientManager(){
		super("CenterClientManager");
	}
	
	private ArrayList<CenterClientInfo> allUnit = new ArrayList<CenterClientInfo>();
	private ConcurrentHashMap<String,ArrayList<CenterClientInfo>> callletterMap =  new ConcurrentHashMap<String,ArrayList<CenterClientInfo>>();
	private ConcurrentHashMap<CenterClientInfo,Boolean> clientMap = new ConcurrentHashMap<CenterClientInfo, Boolean>();
	
	/**
	 * clientcount is the number of entries in clientMap; maxclientcount is the highest value it
	 * has reached.
	 */
	public int maxclientcount = 0,clientcount = 0;
	
	public synchronized void AddClient(CenterClientInfo client){
		try{
			// put returns null only for a client not yet present, so adding the same client again
			// leaves the count unchanged.
			if(clientMap.put(client, true) == null)
				++clientcount;
			if(maxclientcount < clientcount)
				maxclientcount = clientcount;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void RemoveClient(CenterClientInfo client){
		try{
			if(clientMap.remove(client) != null)
				--clientcount;
			
			if(client.allUnitSInfoType.size() > 0)
				allUnit.remove(client);
			
			// Drops the client from the shared list for each of its own call letters and deletes
			// any list left empty, so callletterMap keeps no empty entries.
			for(String key : client.callletterMap.keySet()){				
				ArrayList<CenterClientInfo> list = callletterMap.get(key);
				if( list != null ){
					list.remove(client);
					if(list.isEmpty())
						callletterMap.remove(key);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void AddMonitor(CenterClientInfo client,List<String> callletterlist,List<Integer> infotypelist){
		try{
			AddClient(client);
			
			for(String callletter : callletterlist){
				if( callletter.equals("ALLUNIT")){
					// A null infotypelist keeps the client out of allUnit.
					if(infotypelist != null && !allUnit.contains(client))
						allUnit.add(client);
					continue;
				}
				if( !callletterMap.containsKey(callletter)) {
					ArrayList<CenterClientInfo> list = new ArrayList<CenterClientInfo>();
					list.add(client);
					callletterMap.put(callletter, list);
					continue;
				}
				if( !callletterMap.get(callletter).contains(client))
					callletterMap.get(callletter).add(client);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void RemoveMonitor(CenterClientInfo client,List<String> callletterlist){
		try{
			for(String callletter : callletterlist){
				if( callletter.equals("ALLUNIT")){
					allUnit.remove(client);
					continue;
				}
				
				ArrayList<CenterClientInfo> list = callletterMap.get(callletter);
				if( list != null ){
					list.remove(client);
					if(list.isEmpty())
						callletterMap.remove(callletter);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private ArrayList<CenterClientInfo> GetMustDeliverClient(String callletter,int msgtype){
		ArrayList<CenterClientInfo> retclientlist = new ArrayList<CenterClientInfo>();
		try{
			ArrayList<CenterClientInfo> clientlist = callletterMap.get(callletter);
			if(clientlist != null)
				retclientlist.addAll(clientlist);
			
			for(CenterClientInfo clientinfo : allUnit){
				boolean bfind = false;
				for(Integer infotype : clientinfo.allUnitSInfoType){
					// An info type of -1 matches every message type. For example, with msgtype 5
					// and allUnit holding c1 with types {3} and c2 with {-1}, only c2 is added.
					if(infotype == msgtype || infotype == -1){
						bfind = true;
						break;
					}
				}
				if(!bfind) continue;
				
				bfind = false;
				// Compares by identity to skip a client already subscribed to the call letter, so
				// no client gets the message twice.
				for(int i = 0; i < retclientlist.size() ; i++){
					if(retclientlist.get(i) == clientinfo){
						bfind = true;
						break;
					}
				}
				if(!bfind)
					retclientlist.add(clientinfo);				
			}
			
			return retclientlist;
		} catch(Exception e){
			e.printStackTrace();
		}		
		return retclientlist;
	}
	
	public void DeliverClient(String callletter,int msgtype,byte[] data){
		ArrayList<CenterClientInfo> clientinfolist = GetMustDeliverClient(callletter,msgtype);
		if(clientinfolist.size() > 0){
			ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
			basemsgbuilder.setId(msgtype);
			basemsgbuilder.setContent(ByteString.copyFrom(data));
			 
			for(CenterClientInfo clientinfo : clientinfolist){
				// Builds a separate message for each recipient from the same builder, each
				// carrying the id and the copied payload.
				clientinfo.AppendSendMessage(basemsgbuilder.build());
			}
		}
	}
	
	public void run(){
		 System.out.println("Client manager thread started");
		 while (true) {
			try {
				boolean sended = false;
				for(CenterClientInfo key : clientMap.keySet()){
					if(key.SendMessage())
						sended = true;
				}
				// Sleeps 5 ms only when no client sent anything in this pass, so busy queues are
				// drained back to back.
				if(!sended)
					sleep(5);
			} catch(Throwable e){
				e.printStackTrace();
			}							
	    }
	}
}
