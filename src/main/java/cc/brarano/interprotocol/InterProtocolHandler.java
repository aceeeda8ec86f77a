/*
 * Shared base handler that dispatches decoded frames by msgId. Login and login-ack frames go to
 * subclass hooks, ids 2 and 0x80000002 close the channel, and active tests are answered here. Any
 * other id reaches ProcessNormal only after islogined is set. Each read refreshes lasttime and
 * stores the context in chctx, which the write helpers use and lock on, so a frame must be
 * received before anything is written. The encoder and decoder fetch the DES key from this handler
 * through the pipeline's last handler.
 */
package cc.brarano.interprotocol;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@ChannelHandler.Sharable
public abstract class InterProtocolHandler extends SimpleChannelInboundHandler<InterProtocolInfo>
{
	protected final static Logger logger = Logger.getLogger(InterProtocolHandler.class.getName());
	protected ChannelHandlerContext chctx;
	protected SecretKey DESKey;
	
	public SecretKey getDESKey()
	{
		return DESKey;
	}
	protected String nodeId = ""; 
	
	public void setNodeId(String strId)
	{
		nodeId = strId;
	}
	//上次心跳包或其他包的时间
	protected long lasttime = System.currentTimeMillis();
	
	//指定DES密钥
	public void initDES(byte[] keyBytes) throws Exception
	{
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
		// The key is built from the given bytes, and DESKeySpec uses their first 8 bytes.
		DESKey = keyFactory.generateSecret(desKeySpec);
	}
	
	public boolean isWritable()
	{
		return chctx.channel().isWritable();
	}

	protected long sequenceNo = 0;

	public void WriteByteArray(byte[] content)
	{
		InterProtocolInfo send = new InterProtocolInfo();
		send.content = content;
		send.msgId = 0x10;
		send.result = 0;
		// The counter is a long but is sent cast to int, so after 2^31 frames the sequence number
		// turns negative.
		send.sequenceNo = (int) (sequenceNo++);
		send.version = (byte) 0x10;

		// All writes lock on chctx, so sends from different threads run one at a time.
		synchronized (chctx)
		{
			chctx.writeAndFlush(send);
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			super.channelInactive(ctx);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void channelRead0(final ChannelHandlerContext ctx,
			InterProtocolInfo recv) throws Exception {

		lasttime = System.currentTimeMillis();
		
		chctx = ctx;

		// An id with the high bit set answers the request with the same low bits; for example,
		// 0x80000001 replies to login 1.
		switch (recv.msgId) {
		case 1:
			ProcessLogin(recv);
			break;
		case 0x80000001:
			ProcessLoginAck(recv);
			break;
		case 0x80000002:
		case 2:
		{
			ctx.close();
			break;
		}
		case 3:
			ProcessActiveTest(recv);
			break;
		case 0x80000003:
			break; // 回复 ,不处理
		default:
			// Frames with unknown ids that arrive before login are dropped without a reply.
			if (islogined)
			{
				ProcessNormal(recv);
			}
			break;
		}
	}

	// 处理心跳
	private void ProcessActiveTest(InterProtocolInfo recv) {
		InterProtocolInfo send = new InterProtocolInfo();
		send.msgId = 0x80000003;
		send.result = 0;
		send.sequenceNo = recv.sequenceNo;
		send.version = recv.version;
		send.content = new byte[recv.content.length];

		// The reply swaps the two halves of the content, so AB CD becomes CD AB. When the length
		// is odd, the last reply byte stays zero.
		int len = recv.content.length / 2;
		System.arraycopy(recv.content, 0, send.content, len, len);
		System.arraycopy(recv.content, len, send.content, 0, len);
		synchronized (chctx)
		{
			chctx.writeAndFlush(send);
		}
	}

	protected boolean islogined = false;

	public boolean isLogined()
	{
		return islogined;
	}
	// 处理未登录
	protected void ProcessNoLogined(InterProtocolInfo recv)
	{
		InterProtocolInfo send = new InterProtocolInfo();
		send.msgId = recv.msgId;
		// The reply reuses the request's msgId, with result 21 and empty content.
		send.result = 21;
		send.sequenceNo = recv.sequenceNo;

		synchronized (chctx)
		{
			chctx.writeAndFlush(send);
		}
	}

	// 运行接口
	protected abstract void ProcessLogin(InterProtocolInfo recv) throws Exception;

	protected abstract void ProcessLoginAck(InterProtocolInfo recv) throws Exception;

	protected abstract void ProcessNormal(InterProtocolInfo recv) throws Exception;

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception
	{
		// Flushes once after each batch of reads.
		ctx.flush();
	}
}
