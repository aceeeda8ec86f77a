/*
 * Handles server-side login. ProcessLogin requires at least 230 content bytes, parses the node id,
 * username and BCD timestamp, and rejects a bad or skewed stamp with code 27. The credentials then
 * go to the subclass OnLogin. LoginAck sends the result, and on success it builds an RSA public
 * key from the request, makes a DES session key, and sends that key RSA-encrypted. It then marks
 * the handler logged in.
 */
package cc.brarano.interprotocol;

import cc.brarano.lib.util.Util;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class InterProtocolServerHandler extends InterProtocolHandler
{
	protected String remoteNodeId = ""; 
	
	@Override
	protected void ProcessLoginAck(InterProtocolInfo recv)
	{
		
	}
	
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
	{
		// Read timeouts close the channel. Any other exception is only printed and the channel
		// stays open.
		if(cause instanceof ReadTimeoutException )       
		{
			ctx.close();
		}
		else
			cause.printStackTrace();
	}

	
	protected void ProcessLogin(InterProtocolInfo recv) throws Exception
	{
		islogined = false;
		if (recv.content == null || recv.content.length < 230)
		{
			chctx.close();
			return;
		}
		// 取报文
		remoteNodeId = Util.getByteZeroEndString(recv.content, 0, 16);
		String username = Util.getByteZeroEndString(recv.content, 32, 15);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Seven BCD bytes give 14 digits, which matches the yyyyMMddHHmmss pattern.
		String stamp = Util.bcd2str(recv.content, 47, 7);
		Date date;
		try
		{
			date = sdf.parse(stamp);
		} catch (ParseException e)
		{
			e.printStackTrace();
			LoginAck((short) 27, recv);
			return;
		}
		// The allowed skew is plus or minus 7,200,000 ms. A stamp three hours ahead gives
		// 10,800,000 and is refused.
		long ltime = date.getTime() - System.currentTimeMillis();
		if (ltime < -2*3600*1000 || ltime > 2*3600*1000)
		{
			LoginAck((short) 27, recv);
			return;
		}
		byte[] stamppwd = new byte[7];
		byte[] password = new byte[16];
		System.arraycopy(recv.content, 47, stamppwd, 0, 7);
		System.arraycopy(recv.content, 54, password, 0, 16);
		short retcode = OnLogin(username, stamppwd, password);
		LoginAck(retcode, recv);
	}
	
	protected abstract short OnLogin(String username,byte[] stamppwd,byte[] password);

	private void LoginAck(short retcode, InterProtocolInfo recv) throws Exception
	{
		InterProtocolInfo send = new InterProtocolInfo();
		send.msgId = 0x80000001;
		send.result = retcode;
		send.sequenceNo = recv.sequenceNo;
		send.version = recv.version;
		// A successful reply has 160 bytes: 32 for the echoed ids, then room for the encrypted DES
		// key from offset 32.
		if (retcode == 0)
			send.content = new byte[160];
		else
			send.content = new byte[32];
		// The two 16-byte fields at the start of the request swap places in the reply.
		System.arraycopy(recv.content, 0, send.content, 16, 16);
		System.arraycopy(recv.content, 16, send.content, 0, 16);

		if (retcode == 0)// 如果登录成功
		{
			// 取RSA模数
			int i = 0;
			// Leading zero bytes are skipped. The modulus field spans bytes 70 to 197 and the
			// exponent bytes 198 to 229, and both are read as unsigned numbers.
			for (i = 70; i < 198; i++)
			{
				if (recv.content[i] != 0)
					break;
			}
			byte[] rsaModuleBytes = new byte[198 - i];
			System.arraycopy(recv.content, i, rsaModuleBytes, 0, 198 - i);

			// 取RSA公钥指数
			for (i = 198; i < 230; i++)
			{
				if (recv.content[i] != 0)
					break;
			}
			byte[] rsaPublicBytes = new byte[230 - i];
			System.arraycopy(recv.content, i, rsaPublicBytes, 0, 230 - i);
			BigInteger rsaModule = new BigInteger(1, rsaModuleBytes);
			BigInteger publicExponent = new BigInteger(1, rsaPublicBytes);
			// 生成公钥
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
					rsaModule, publicExponent);
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			SecureRandom random = new SecureRandom();
			// Eight random bytes are XORed with request bytes 54 to 61, the first half of the
			// password field, to form the session key.
			byte[] desKeyBytes = random.generateSeed(8);

			for (i = 0; i < 8; i++)
				desKeyBytes[i] ^= recv.content[i + 54];
			this.initDES(desKeyBytes);
			byte[] rsaDesKeyBytes =  Util.encodeRSA(publicKey, desKeyBytes);
			// The encrypted key is copied from offset 32 and must fit into the remaining 128
			// bytes, or arraycopy throws.
			System.arraycopy(rsaDesKeyBytes, 0, send.content, 32, rsaDesKeyBytes.length);
			// ProcessLogin cleared this flag first, so a failed re-login also stops frames from
			// reaching ProcessNormal.
			islogined = true;
		}
		synchronized (chctx)
		{
			chctx.writeAndFlush(send);
		}
	}
}
