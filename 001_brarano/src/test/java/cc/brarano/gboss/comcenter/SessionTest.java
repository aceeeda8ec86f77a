package cc.brarano.gboss.comcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
	}

	@Test
	public void loginOverWebSocket() throws Exception {
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			client.send(1001, Login.newBuilder().setUsername("user").setPassword("pass").build());
			ComCenterBaseMessage ack = client.await(8001, 5000);
			assertNotNull(ack);
			assertEquals(0, Login_ACK.parseFrom(ack.getContent()).getRetcode());
		}
	}
}
