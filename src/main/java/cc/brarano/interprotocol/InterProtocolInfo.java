/*
 * Holds the fields of one frame; a new instance has version 0x10 and empty, non-null content.
 */
package cc.brarano.interprotocol;

public class InterProtocolInfo
{
	public int msgId;//消息类型（32）
	public int sequenceNo;//流水号（32）
	public short result;//应答结果（16）
	public byte version;//协议版本号（8）
	public byte[] content;//内容
	
	public InterProtocolInfo()
	{
		msgId = 0;
		sequenceNo = 0;
		result = 0;
		version = 0x10;
		content = new byte[0];
	}
}
