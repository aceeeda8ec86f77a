/*
 * Starts a set of WebSocket clients against one host and stops them together. The constructor
 * fixes the URI and array size, run() creates and runs each client in index order, and Stop()
 * stops whichever exist.
 */
package cc.brarano.gboss.comcenter.testtools;

import java.net.URI;

public final class WebSocketClientManager {
	private final URI uri;
	private WebSocketClient[] clientlist = null;
	
	public WebSocketClientManager(String host, int clientcount) throws Exception {
		uri =new URI("ws://" + host + "/websocket");
		// A count such as 0 or 9000 becomes 128.
		if(clientcount <= 0 || clientcount > 8192)
			clientcount = 128;
		clientlist = new WebSocketClient[clientcount];
	}
	
	public void run(long startcallletter, int calllettercount) throws Exception {
		String protocol = uri.getScheme();
		if (!"ws".equals(protocol)) {
			System.out.println("Unsupported protocol: " + protocol);
			return;
		}
		
		// fire offs 
		for(int j=0; j < clientlist.length; j++){
			// Each client receives the same call-letter range plus its own index j.
			clientlist[j] = new WebSocketClient(uri, startcallletter, calllettercount, j);
			clientlist[j].run();
		}
	}

	public void Stop(){
		for(int j=0; j < clientlist.length; j++){
			// Slots stay null if Stop() runs before run() or after it threw partway.
			if(clientlist[j] != null) clientlist[j].Stop();
		}
	}
}
