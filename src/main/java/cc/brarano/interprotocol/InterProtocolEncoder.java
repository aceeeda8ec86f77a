/*
 * Serializes an InterProtocolInfo into a frame that the decoder accepts. Content is compressed
 * first, then DES-encrypted with the key of the pipeline's last handler, and the flags byte
 * records which of these steps ran. Header integers are written big-endian, byte 3 gets the header
 * XOR, and a CRC32C over everything before the last four bytes ends the frame.
 */
package cc.brarano.interprotocol;

import cc.brarano.lib.util.Util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class InterProtocolEncoder extends MessageToByteEncoder<InterProtocolInfo>
{
	private final boolean compress;
	private final boolean encrypt;
	public InterProtocolEncoder(boolean bcompress,boolean bencrypt)
	{
		compress = bcompress;
		encrypt = bencrypt;
	}
	@Override
	protected void encode(ChannelHandlerContext ctx, InterProtocolInfo in, ByteBuf out)
		                    throws Exception
	{
		boolean tmpcompress = compress;
		// Content shorter than 256 bytes is never compressed. A 255-byte payload goes out raw even
		// when compress is on.
		if(in.content.length<256)
			tmpcompress = false;
		if(tmpcompress)
			in.content = Util.ZlibCompress(in.content);
		boolean tmpencrypt = encrypt;
		// Login (1), active test (3) and their replies are never encrypted, so they stay readable
		// before initDES has run.
		if( tmpencrypt && (in.msgId==1 || in.msgId==0x80000001 || in.msgId==3 || in.msgId==0x80000003) )
			tmpencrypt = false;
		if(tmpencrypt)
		{
			InterProtocolHandler handler = (InterProtocolHandler)ctx.channel().pipeline().last();			
			in.content = Util.encodeDES(handler.getDESKey(), in.content);
		}
		int totallen = in.content.length+22;
		byte[] tmpout = new byte[totallen];
		tmpout[0] = (byte)0xFE;
		tmpout[1] = (byte)0x10;
		// In byte 2, bit 7 marks compressed content and bit 0 marks encrypted content.
		if(tmpcompress) tmpout[2] |= 0x80;
		if(tmpencrypt) tmpout[2] |=1;
		tmpout[4] = (byte) ((in.msgId>>>24)&0xFF);
		tmpout[5] = (byte) ((in.msgId>>>16)&0xFF);
		tmpout[6] = (byte) ((in.msgId>>>8)&0xFF);
		tmpout[7] = (byte) (in.msgId&0xFF);
		tmpout[8] = (byte) ((in.sequenceNo>>>24)&0xFF);
		tmpout[9] = (byte) ((in.sequenceNo>>>16)&0xFF);
		tmpout[10] = (byte) ((in.sequenceNo>>>8)&0xFF);
		tmpout[11] = (byte) (in.sequenceNo&0xFF);
		tmpout[12] = (byte) ((totallen>>>24)&0xFF);
		tmpout[13] = (byte) ((totallen>>>16)&0xFF);
		tmpout[14] = (byte) ((totallen>>>8)&0xFF);
		tmpout[15] = (byte) (totallen&0xFF);
		tmpout[16] = (byte) ((in.result>>>8)&0xFF);
		tmpout[17] = (byte) (in.result&0xFF);
		// Byte 3 is still zero at this point, so storing the XOR there makes the XOR of all 18
		// header bytes zero, which is the decoder's check.
		byte xor = 0;
		for (int i = 0; i < 18; i++)
		{
			xor ^= tmpout[i];
		}
		tmpout[3] = xor;
		System.arraycopy(in.content, 0, tmpout, 18, in.content.length);
		// The CRC covers bytes 0 to totallen-5. For a 22-byte frame, that is just the 18 header
		// bytes.
		int crc32 = (int) Util.CRC32C(tmpout, 0, totallen-4);
		tmpout[totallen-4] = (byte) ((crc32>>>24)&0xFF);
		tmpout[totallen-3] = (byte) ((crc32>>>16)&0xFF);
		tmpout[totallen-2] = (byte) ((crc32>>>8)&0xFF);
		tmpout[totallen-1] = (byte) (crc32&0xFF);
		out.writeBytes(tmpout);	
	}
}
