/*
 * Starts the center and logs one client in on client_port, so at least one client has been
 * counted. It then fetches the Controller MBean page from the JMX HTML adaptor on jmx_port and
 * checks with regexes that ClientMaxCount is at least 1 and GPSTotalCount shows a number.
 */
package cc.brarano.gboss.comcenter.jmxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The HTML adaptor page of the statistics MBean. */
public class JmxPageTest {
	@Test
	public void htmlPageShowsCounters() throws Exception {
		CenterTestSupport.startCenter();
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			client.send(1001, Login.newBuilder().setUsername("jmx").setPassword("pass").build());
			client.await(8001, 5000);
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + CenterTestSupport.port("jmx_port")
				+ "/ViewObjectRes//GBossComcenterMBean%3Aname%3DController").openConnection();
		assertEquals(200, http.getResponseCode());
		String page;
		try (InputStream in = http.getInputStream()) {
			// ISO-8859-1 maps every byte to one char, so decoding cannot fail on any byte.
			page = new String(in.readAllBytes(), "ISO-8859-1");
		}
		// DOTALL lets .*? span the markup between the label and the nearest following PRE value.
		Matcher clients = Pattern.compile("ClientMaxCount</B>.*?<PRE>(\\d+)</PRE>", Pattern.DOTALL).matcher(page);
		assertTrue(page, clients.find());
		assertTrue(Integer.valueOf(clients.group(1)) >= 1);
		assertTrue(Pattern.compile("GPSTotalCount</B>.*?<PRE>\\d+</PRE>", Pattern.DOTALL).matcher(page).find());
	}
}
