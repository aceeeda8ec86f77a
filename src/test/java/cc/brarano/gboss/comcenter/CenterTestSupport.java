package cc.brarano.gboss.comcenter;

import cc.brarano.lib.util.SystemConfig;

import java.net.Socket;

/**
 * Starts the center once per test JVM through its own main, against the services of
 * scripts/services.sh, and waits until its client port answers.
 */
public class CenterTestSupport {
	private static boolean started = false;

	public static int port(String key) {
		return Integer.valueOf(SystemConfig.getSystemProperties(key));
	}

	public static synchronized void startCenter() throws Exception {
		if (started) return;
		Thread center = new Thread(() -> {
			try {
				ComCenter.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "ComCenter");
		center.setDaemon(true);
		center.start();
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port("inter_port"))) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) throw new IllegalStateException("center did not start");
				Thread.sleep(200);
			}
		}
		started = true;
	}
}
