/*
 * Holds a ComCenterBaseMessage together with an integer length, both given to the constructor.
 */
package cc.brarano.gboss.comcenter;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

public class ClientComCenterBaseMessage{
	public int length = 0;
	ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg; 
	public ClientComCenterBaseMessage(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg,int len){
		basemsg = msg;
		length = len;
	}
}
