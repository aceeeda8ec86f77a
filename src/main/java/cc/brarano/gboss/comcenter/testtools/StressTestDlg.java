/*
 * Runs a dialog that starts and stops two load tests and shows their progress. The GPS button runs
 * a WriteActiveMQGPS thread over a range of call letters. The Seat button starts a
 * WebSocketClientManager with a number of seat clients. A separate thread, started in main, runs
 * run(): each second it reads the public static counters, which other threads update, computes the
 * GPS write rate, and writes one status line. The button handlers use the two boolean flags to
 * switch each test between its start and stop branches.
 */
package cc.brarano.gboss.comcenter.testtools;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle.ComponentPlacement;

public class StressTestDlg extends JDialog implements Runnable {
	private static final long serialVersionUID = 1L;

	/**
	 * writestarttime is set when the GPS test starts. writestoptime is advanced each second only
	 * while the test runs, so after a stop the displayed rate stays the average over the finished
	 * run.
	 */
	public static long writestarttime = 0, writestoptime = 0;

	/**
	 * These are AtomicLong because other threads add to them while the status thread reads them.
	 * WriteActiveMQGPS adds to writegpscount after each successful commit. This class never writes
	 * any of them.
	 */
	public static AtomicLong writegpscount = new AtomicLong(0),
							delivercount = new AtomicLong(0),
							lastoktimes = new AtomicLong(0),
							lasterrortimes = new AtomicLong(0),
							historyoktimes = new AtomicLong(0),
							historyerrortimes = new AtomicLong(0);
	
	@Override
	public void run(){
		// The loop never ends, so the process ends through the System.exit call that main installs
		// on window closing.
		while(true){
			try {
				Thread.sleep(1000);
				if(bstarttest)
					writestoptime = System.currentTimeMillis();
				long writetime = (writestoptime - writestarttime);
				// Before the first test both times are 0, so writetime is 0. Clamping it to 1
				// prevents a division by zero in the rate.
				if(writetime <= 0) writetime = 1;
				// The rate is messages per second, count*1000/ms. For example, 5000 messages in
				// 2500 ms shows 2000. Each pair in parentheses is a rate, or an error count next
				// to an ok count.
				String strStatus = String.format("GPS:%d(%d), Deliver:%d, Last:%d(%d), History:%d(%d)", 
									writegpscount.get(),
									writegpscount.get()*1000 / writetime,
									delivercount.get(), 
									lastoktimes.get(), 
									lasterrortimes.get(), 
									historyoktimes.get(), 
									historyerrortimes.get());
				textStatus.setText(strStatus);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each flag records whether its test is running, and so picks the start or stop branch of its
	 * button handler.
	 */
	private boolean bstarttest,bstartseat;		// 是否开始压力测试
	private WriteActiveMQGPS wgps;
	private WebSocketClientManager clientmanager;
	
	public StressTestDlg(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		bstarttest = false;
		bstartseat = false;
		wgps = null;
	}

	/**
	 * Builds the AWT widgets with their default inputs: first call letter, call letter count, GPS
	 * interval in seconds, seat count, and the host:port the seat clients connect to. It then
	 * places the widgets with GroupLayout and packs the dialog.
	 */
	private void initComponents() {
		label1 = new java.awt.Label();
		textCaller = new java.awt.TextField();
		label2 = new java.awt.Label();
		textCount = new java.awt.TextField();
		label3 = new java.awt.Label();
		textInterval = new java.awt.TextField();
		label4 = new java.awt.Label();
		textSeat = new java.awt.TextField();
		btnTest = new java.awt.Button();
		textStatus = new java.awt.TextField();
		btnSeat = new java.awt.Button();
		label5 = new java.awt.Label();
		textComCenter = new java.awt.TextField();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("通信中心压力测试");
		setAlwaysOnTop(true);
		setBackground(java.awt.Color.lightGray);
		setFont(new java.awt.Font("宋体", 0, 10));
		// This makes the dialog modal whatever the modal argument passed to the constructor.
		setModal(true);
		setName("stresstestdialog");

		label1.setFont(new java.awt.Font("宋体", 0, 12));
		label1.setText("CallLetter：");

		textCaller.setName("");
		textCaller.setText("28922819616");

		label2.setFont(new java.awt.Font("宋体", 0, 12));
		label2.setText("Count：");

		textCount.setName("");
		textCount.setText("102400");

		label3.setFont(new java.awt.Font("宋体", 0, 12));
		label3.setText("GPS Interval：");

		textInterval.setName("");
		// The interval is entered in seconds; btnTestActionPerformed multiplies it by 1000.
		textInterval.setText("10");

		label4.setFont(new java.awt.Font("宋体", 0, 12));
		label4.setText("Seat Count：");

		textSeat.setName("");
		textSeat.setText("20");

		btnTest.setFont(new java.awt.Font("宋体", 0, 12));
		btnTest.setLabel("Start GPS");
		btnTest.setName("");
		btnTest.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnTestActionPerformed(evt);
			}
		});

		textStatus.setEditable(false);
		textStatus.setName("");

		btnSeat.setFont(new java.awt.Font("宋体", 0, 12));
		btnSeat.setLabel("Start Seat");
		btnSeat.setName("");
		btnSeat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSeatActionPerformed(evt);
			}
		});

		label5.setFont(new java.awt.Font("宋体", 0, 12));
		label5.setText("ComCenter：");

		textComCenter.setName("");
		textComCenter.setText("203.0.113.10:8070");

		// The horizontal and vertical groups must each contain every component, or GroupLayout
		// fails at layout time.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(textStatus, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(label3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(label5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(textCaller, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
							.addComponent(textInterval, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED, 138, Short.MAX_VALUE)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(label4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(textSeat, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
							.addComponent(textCount, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)))
					.addComponent(textComCenter, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE))
				.addGap(19, 19, 19))
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGap(243, 243, 243)
				.addComponent(btnTest, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED, 46, Short.MAX_VALUE)
				.addComponent(btnSeat, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
				.addGap(72, 72, 72))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(textCaller, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addComponent(label3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(textInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(textCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
							.addComponent(label4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(textSeat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
				.addGap(19, 19, 19)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(label5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(textComCenter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(22, 22, 22)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(btnTest, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnSeat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED, 24, Short.MAX_VALUE)
				.addComponent(textStatus, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
		);
		pack();
	}

	private void btnTestActionPerformed(ActionEvent evt) {
		// The flag turns on only once the fields have parsed and the writer runs.
		if (!bstarttest){
			// A non-numeric field throws NumberFormatException out of the listener, leaving the
			// flag and the button label unchanged.
			long callletter = Long.valueOf(textCaller.getText());
			int calllettercount = Integer.valueOf(textCount.getText());
			// The default "10" becomes 10000 ms.
			int gpsinterval = Integer.valueOf(textInterval.getText()) * 1000;
			wgps = new WriteActiveMQGPS(callletter, calllettercount, gpsinterval);
			// The start time is recorded before the writer thread runs, so every counted message
			// falls inside the rate window.
			writestarttime = System.currentTimeMillis();
			wgps.start();
			bstarttest = true;
			btnTest.setLabel("Stop GPS");
		}else{
			// Clearing the flag stops the status thread from advancing writestoptime, which
			// freezes the displayed rate.
			bstarttest = false;
			// Stop only ends the writer's loop at its next check, so messages from the current
			// round may still be sent and counted.
			wgps.Stop();
			btnTest.setLabel("Start GPS");
			// Dropping the reference makes the next Start build a fresh writer with the current
			// field values.
			wgps = null;
		}
	}

	private void btnSeatActionPerformed(ActionEvent evt) {
		// The flag turns on only once the clients have started.
		if(!bstartseat){
			long callletter = Long.valueOf(textCaller.getText());
			int calllettercount = Integer.valueOf(textCount.getText());
			int seatcount = Integer.valueOf(textSeat.getText());
			try {
				clientmanager = new WebSocketClientManager(textComCenter.getText(), seatcount);
				// The seat clients get the same call letter range as the GPS writer.
				clientmanager.run(callletter, calllettercount);
			} catch (Exception e) {
				e.printStackTrace();
				// A manager whose constructor succeeded but whose run failed is stopped and
				// dropped, so a later Start begins from nothing.
				if(clientmanager != null){
					clientmanager.Stop();
					clientmanager = null;
				}
				return;
			}
			bstartseat = true;
			btnSeat.setLabel("Stop Seat");
		}else{
			bstartseat = false;
			btnSeat.setLabel("Start Seat");
			clientmanager.Stop();
			clientmanager = null;
		}
	}

	/**
	 * Builds the dialog with a hidden JFrame owner and makes closing the window exit the JVM. It
	 * starts the status thread before setVisible, because setVisible on a modal dialog blocks
	 * until the dialog closes.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				StressTestDlg dialog = new StressTestDlg(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				Thread thread = new Thread(dialog, "StressTestStatus");
				thread.start();
				dialog.setVisible(true);
			}
			
		});
	}
	private java.awt.Button btnSeat;

	private java.awt.Button btnTest;

	private java.awt.Label label1;

	private java.awt.Label label2;

	private java.awt.Label label3;

	private java.awt.Label label4;

	private java.awt.Label label5;

	/**
	 * textCaller holds the first call letter. textCount holds how many consecutive call letters
	 * follow it; both tests use these.
	 */
	private java.awt.TextField textCaller;

	private java.awt.TextField textComCenter;

	private java.awt.TextField textCount;

	private java.awt.TextField textInterval;

	private java.awt.TextField textSeat;

	/**
	 * textStatus is read-only and is rewritten each second by the status thread.
	 */
	private java.awt.TextField textStatus;

}
