package cc.brarano.gboss.comcenter.testtools;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;

/**
 * Writer thread on one table of HbaseClientTestTool's connection. run() writes the row of
 * CreatePut for each call letter at each time from starttime to stoptime, both ends included.
 */
public class WriteHbase extends Thread {
	protected HTableInterface table = null;
	protected String[] callletterlist;
	protected long starttime, stoptime;
	protected int interval;

	public WriteHbase(String tablename, String callletters, long starttime, long stoptime,
			int interval) throws IOException {
		table = HbaseClientTestTool.connection.getTable(tablename);
		callletterlist = callletters.split(";");
		this.starttime = starttime;
		this.stoptime = stoptime;
		this.interval = interval;
	}

	/**
	 * The row of one call letter at one time; subclasses that keep this run() give it.
	 */
	protected Put CreatePut(String callletter, long time){
		return null;
	}

	@Override
	public void run(){
		ArrayList<Put> putlist = new ArrayList<Put>();
		String tablename = table.getName().getNameAsString();
		try{
			for (long l = starttime; l <= stoptime; l += interval) {
				for(int i = 0; i < callletterlist.length; i++){
					putlist.add(CreatePut(callletterlist[i], l));
					// 每1000条提交一次
					if(putlist.size() >= 1000){
						table.put(putlist);
						table.flushCommits();
						putlist.clear();
					}
				}
			}
			if(putlist.size() > 0){
				table.put(putlist);
				table.flushCommits();
				putlist.clear();
			}
			JOptionPane.showMessageDialog(null, "插入" + tablename + "到Hbase结束");
		}catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入" + tablename + "到Hbase失败");
		}
	}
}
