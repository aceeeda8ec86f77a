/*
 * Connects to the center's /websocket and sends each outgoing body wrapped in a one-entry
 * ComCenterMessage encoded by CipherTool. On the receive side it joins WebSocket fragments,
 * decodes them with CipherTool and queues every base message they contain. The queue is shared
 * between the HttpClient listener thread, which adds and notifies, and the test thread, which
 * removes through await or drain under the same lock.
 */
package cc.brarano.gboss.comcenter;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.websocket.CipherTool;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * A WebSocket client of the center's /websocket (client or seat port) for the tests: sends
 * CipherTool-framed ComCenterMessages and keeps every message it receives.
 */
public class TestClient implements WebSocket.Listener, AutoCloseable {
	private final WebSocket socket;
	/**
	 * Gathers the fragments of one binary message until the fragment marked last.
	 */
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	/**
	 * Guarded by its own monitor; arrival order is kept, so await returns the oldest match.
	 */
	private final List<ComCenterBaseMessage> received = new ArrayList<ComCenterBaseMessage>();

	/**
	 * Blocks up to ten seconds for the handshake, registering this object as the listener.
	 */
	public TestClient(int port) throws Exception {
		socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket"), this)
				.get(10, TimeUnit.SECONDS);
	}

	public void send(int id, MessageLite content) {
		send(id, content.toByteString());
	}

	public void send(int id, ByteString content) {
		ComCenterMessage msg = ComCenterMessage.newBuilder()
				.addMessages(ComCenterBaseMessage.newBuilder().setId(id).setContent(content)).build();
		CipherTool tool = new CipherTool(msg.toByteArray());
		tool.Encode(true, true);
		// The frame goes as one complete binary message, and join waits until it is sent.
		socket.sendBinary(ByteBuffer.wrap(tool.destion), true).join();
	}

	/** The first message with this id not taken yet, or null after the timeout. */
	public ComCenterBaseMessage await(int id, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		synchronized (received) {
			while (true) {
				for (int i = 0; i < received.size(); i++) {
					// Removing the match means two awaits on the same id take two successive
					// messages.
					if (received.get(i).getId() == id) return received.remove(i);
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) return null;
				// Wakes on any new message or on timeout, then rescans and recomputes the time
				// left.
				received.wait(left);
			}
		}
	}

	/** Every message received and not taken yet, then forgets them. */
	public List<ComCenterBaseMessage> drain() {
		synchronized (received) {
			List<ComCenterBaseMessage> all = new ArrayList<ComCenterBaseMessage>(received);
			received.clear();
			return all;
		}
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		partial.write(bytes, 0, bytes.length);
		if (last) {
			CipherTool tool = new CipherTool(partial.toByteArray());
			// Reset before decoding, so the next message starts empty even if decoding throws.
			partial.reset();
			try {
				// A frame whose Decode result is not 0 is dropped without any notice.
				if (tool.Decode() == 0) {
					ComCenterMessage msg = ComCenterMessage.parseFrom(tool.destion);
					synchronized (received) {
						received.addAll(msg.getMessagesList());
						received.notifyAll();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The java.net.http WebSocket delivers nothing further until more is requested, and
		// returning null lets it reuse the buffer at once.
		webSocket.request(1);
		return null;
	}

	@Override
	public void close() {
		// Sends a normal close frame and waits only for it to go out, not for the server's close.
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
