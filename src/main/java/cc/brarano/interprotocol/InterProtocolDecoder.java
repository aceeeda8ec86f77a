/*
 * Splits the byte stream into InterProtocolInfo frames, each made of an 18-byte header, the
 * content and a trailing 4-byte CRC32C. A header XOR failure, an illegal length or a checksum
 * mismatch drops the buffered bytes and closes the channel. When a frame has not fully arrived,
 * the reader index is rewound and decoding waits for more bytes. Flagged content is decrypted with
 * the key held by the pipeline's last handler and then decompressed, which undoes the encoder's
 * steps in reverse order.
 */
package cc.brarano.interprotocol;

import cc.brarano.lib.util.Util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class InterProtocolDecoder extends ByteToMessageDecoder
{	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception
	{
		int len = in.readableBytes();
		if(len<22)//至少为22字节，如无packet content则为22字节
			return;
		byte[] header = new byte[18];
        in.markReaderIndex();		
		in.readBytes(header);
		byte stx = 0;
		// The encoder stores the XOR of the other header bytes in byte 3, so the XOR over all 18
		// bytes must come to zero.
		for(int i=0;i<18;i++)
			stx ^= header[i];
		if(stx!=0)//stx验证未通过
		{
			in.clear();
			ctx.close();
			return;
		}
		// Bytes 12 to 15 hold the length of the whole frame, header and CRC included. A frame with
		// empty content is 22 bytes long.
		int totallen = Util.getInt(header, 12);
		if(totallen<22)//长度字段非法
		{
			in.clear();
			ctx.close();
			return;
		}
		if(totallen>len)//报文内容不够，返回等待下一次
		{
	        in.resetReaderIndex();	
			return;
		}
		
		InterProtocolInfo info = new InterProtocolInfo();
		info.version = header[1];
		info.msgId = Util.getInt(header, 4);
		info.sequenceNo = Util.getInt(header,8);
		info.result = Util.getShort(header, 16);
		// For example, a totallen of 30 gives 8 content bytes, and the 4 CRC bytes follow them.
		info.content = new byte[totallen-22];
		in.readBytes(info.content);
		
		
		in.markReaderIndex();
		int crc32s = in.readInt();
		
		// The checksum covers the header and then the content, the same bytes the encoder feeds to
		// CRC32C.
		int crc32c = (int)Util.CRC32C(header);
		crc32c = (int)Util.CRC32C(info.content,crc32c);
		if(crc32c!=crc32s)
		{
			in.clear();
			ctx.close();
			return;
		}
		boolean encrypt = (header[2]&(byte)1)!=0;
		if(encrypt)
		{
			InterProtocolHandler channelhandler = (InterProtocolHandler)ctx.channel().pipeline().last();			
			info.content = Util.decodeDESC(channelhandler.DESKey, info.content);
		}
		// Bit 7 set makes the flags byte negative, so a negative value means the content is
		// compressed.
		boolean compress = (header[2]<0);
		if(compress)
		{
			info.content = Util.ZlibDecompress(info.content);
		}
		out.add(info);
	}
}
