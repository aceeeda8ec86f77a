/*
 * Holds one last-info request; GetLastInfo implementations compare callletter with each row's
 * stored call letter.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.CenterClientInfo;

public class ReqLastInfo {
	CenterClientInfo clientinfo;
	String callletter;
	String sn;
	int infotype;

	public ReqLastInfo(CenterClientInfo clientinfo, String callletter,
			int infotype, String sn) {
		this.clientinfo = clientinfo;
		this.callletter = callletter;
		this.infotype = infotype;
		this.sn = sn;
	}
}
