/*
 * Builds a test window whose buttons drive three back ends. Memcache reads and writes go through a
 * new MemCachedClient on each click. Protobuf messages go to ActiveMQTestTool.Write, each under a
 * name chosen by its message type. Time-ranged sample writes go through HbaseClientTestTool. main
 * runs LogManager.init, MemcacheManager.start, ActiveMQTestTool.start and HbaseClientTestTool.init
 * before it queues construction of the frame on the event dispatch thread. Every message handler
 * splits the call-letter field on semicolons and builds, serializes and writes one message per
 * entry, while the Hbase write handlers pass that field on whole with a parsed time range and
 * step.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.Log.LogManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverFault;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverOperateData;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverSMS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverTravel;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand_ACK;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.FaultInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsBaseInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsPointInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsReferPosition;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsRoadInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.OBDInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.OperateData;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.OperateDataBaseInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.ShortMessage;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.TravelInfo;
import cc.brarano.gboss.memcache.MemcacheManager;
import cc.brarano.lib.util.Util;

import com.whalin.MemCached.MemCachedClient;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

/**
 * Test window with three panels. The top panel reads and writes memcache keys. The middle panel
 * sends sample protobuf messages to ActiveMQ, one per call letter. The bottom panel asks
 * HbaseClientTestTool to write sample rows across a time range.
 */
public class TestToolFrame extends JFrame {

	/**
	 * JFrame is Serializable, so it carries a fixed version number. Keep it constant unless the
	 * serialized form is meant to change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form TestToolFrame
	 */
	public TestToolFrame() {
		// This must run first: the time fields are still null until initComponents creates them,
		// so the setText calls below would throw NullPointerException.
		initComponents();

		// A single clock read feeds both time fields, so the default window is exactly 86400000 ms
		// (24 hours) ending now.
		long time = System.currentTimeMillis();
		
		// The single reading taken above is the only clock value the constructor uses.
		Date stoptime = new Date(time);
		// The stop text is formatted before the same Date object is moved back a day, so the stop
		// field keeps the current time.
		textStopTime.setText(Util.DatetoString(stoptime));
		
		// The Date is reused and shifted back 86400000 ms to give the start of the window.
		stoptime.setTime(time-86400000);
		// For a clock read of 100000000 ms, the stop field shows 100000000 and the start field
		// shows 13600000, each in whatever text form Util.DatetoString gives. The Hbase handlers
		// read these fields back with Util.StringToDate.
		textStartTime.setText(Util.DatetoString(stoptime));
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Every widget is created before any of them is set up or laid out, because the
		// GroupLayout groups below refer to components from across the panel.
		panelmemcache = new Panel();
		label1 = new Label();
		textKey = new TextField();
		label2 = new Label();
		textValue = new TextField();
		btnmemcacheset = new Button();
		btnmemcacheread = new Button();
		btnmemcacheDelete = new Button();
		// These are the message-panel widgets. The handlers read their text fields again on each
		// click, so edits take effect on the next click.
		panelactivemq = new Panel();
		label3 = new Label();
		textCallletter = new TextField();
		btngps = new Button();
		btnoperatedata = new Button();
		btnsms = new Button();
		btnlogin = new Button();
		checkboxLogin = new Checkbox();
		btntravel = new Button();
		btnfault = new Button();
		btnalarm = new Button();
		label4 = new Label();
		textCmdId = new TextField();
		textCmdParam = new TextField();
		textCmdSn = new TextField();
		label5 = new Label();
		btnResponse = new Button();
		label6 = new Label();
		textGatewayId = new TextField();
		checkboxNetGateway = new Checkbox();
		textRetCode = new TextField();
		textRetMsg = new TextField();
		// These are the Hbase-panel widgets. The constructor fills textStartTime and textStopTime
		// after this method returns, so they are empty while the layout is built.
		panelHbase = new Panel();
		label8 = new Label();
		textStartTime = new TextField();
		label9 = new Label();
		textStopTime = new TextField();
		btnHbaseGps = new Button();
		btnHbaseOperatedata = new Button();
		btnHbaseSms = new Button();
		btnHbaseTravel = new Button();
		btnHbaseFault = new Button();
		btnHbaseAlarm = new Button();
		textInterval = new TextField();
		btnConnectHbase = new Button();
		btnHbaseOBD = new Button();
		// Closing the window ends the whole JVM, not just this frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		// The caption is a fixed escaped string. It affects only the window title bar, and no
		// handler reads it.
		setTitle("\u5927\u5e73\u53f0\u901a\u4fe1\u4e2d\u5fc3\u6d4b\u8bd5\u5de5\u5177");
		// Nothing in this class reads these component names back. Changing them affects neither
		// layout nor handlers.
		setName("frametools"); // NOI18N

		panelmemcache.setName("panelmemcache"); // NOI18N

		label1.setText("Key:");

		label2.setText("Value:");

		// Each button forwards its ActionEvent to one private handler. AWT delivers these events
		// on the event dispatch thread, so the window does not repaint or respond while a
		// handler's memcache, message or Hbase call is running.
		btnmemcacheset.setLabel("Set");
		btnmemcacheset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnmemcachesetActionPerformed(evt);
			}
		});

		// Read replaces the Value field with whatever the key holds.
		btnmemcacheread.setLabel("Read");
		btnmemcacheread.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnmemcachereadActionPerformed(evt);
			}
		});

		// Delete acts on the Key field only and leaves the Value field untouched.
		btnmemcacheDelete.setLabel("Delete");
		btnmemcacheDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnmemcacheDeleteActionPerformed(evt);
			}
		});

		// GroupLayout needs every component in both the horizontal and the vertical group. A
		// component placed on one axis only makes layout fail with IllegalStateException, so any
		// widget added to this panel must go into both groups below.
		GroupLayout panelmemcacheLayout = new GroupLayout(panelmemcache);
		panelmemcache.setLayout(panelmemcacheLayout);
		// Horizontally, a label column comes first. Next is a column holding the key field at 134
		// px, the three 103 px buttons in one row, and the value field, which starts at 525 px and
		// can grow to Short.MAX_VALUE as the frame widens.
		panelmemcacheLayout
				.setHorizontalGroup(panelmemcacheLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(panelmemcacheLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(panelmemcacheLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label1,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(label2,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelmemcacheLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(textKey,
												GroupLayout.PREFERRED_SIZE,
												134,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(
												panelmemcacheLayout
														.createSequentialGroup()
														.addComponent(
																btnmemcacheset,
																GroupLayout.PREFERRED_SIZE,
																103,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																btnmemcacheread,
																GroupLayout.PREFERRED_SIZE,
																103,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																btnmemcacheDelete,
																GroupLayout.PREFERRED_SIZE,
																103,
																GroupLayout.PREFERRED_SIZE))
										.addComponent(textValue,
												GroupLayout.DEFAULT_SIZE, 525,
												Short.MAX_VALUE))
								.addContainerGap()));
		// Vertically the panel holds the key row, the value row and the button row, each at
		// preferred height. The closing gap is at least 20 px and can stretch.
		panelmemcacheLayout
				.setVerticalGroup(panelmemcacheLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(panelmemcacheLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(panelmemcacheLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(textKey,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(label1,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelmemcacheLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label2,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(textValue,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelmemcacheLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(btnmemcacheset,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnmemcacheread,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnmemcacheDelete,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addContainerGap(20, Short.MAX_VALUE)));

		// The message panel holds the call-letter list, the gateway controls, the seven message
		// buttons and the command-response fields.
		panelactivemq.setName("panelactivemq"); // NOI18N

		label3.setText("Callletter:");

		// Five call letters separated by semicolons. Every ActiveMQ button sends one message per
		// entry.
		textCallletter
				.setText("13800000000;13812345678;36912345678;12345678901;23456789012");

		// This GPS button sends a message. It is a different button from the Hbase GPS button
		// further down, even though the labels match.
		btngps.setLabel("GPS");
		btngps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btngpsActionPerformed(evt);
			}
		});

		btnoperatedata.setLabel("OperateData");
		btnoperatedata.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnoperatedataActionPerformed(evt);
			}
		});

		btnsms.setLabel("SMS");
		btnsms.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnsmsActionPerformed(evt);
			}
		});

		btnlogin.setLabel("Login");
		btnlogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnloginActionPerformed(evt);
			}
		});

		// The Login checkbox is read only by the Login handler, which turns its state into the
		// inorout value.
		checkboxLogin.setLabel("Login");
		// The box starts checked, so Login sends 1 until the box is cleared.
		checkboxLogin.setState(true);

		btntravel.setLabel("Travel");
		btntravel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btntravelActionPerformed(evt);
			}
		});

		// Fault always sends gateway type 0, whatever the NetGateway box shows.
		btnfault.setLabel("Fault");
		btnfault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnfaultActionPerformed(evt);
			}
		});

		// Alarm builds the same message type as GPS but writes it under a different name.
		btnalarm.setLabel("Alarm");
		btnalarm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnalarmActionPerformed(evt);
			}
		});

		label4.setText("CmdId:");

		// Parsed with Integer.valueOf by the CmdResponse handler, so it must stay a whole number.
		textCmdId.setText("1");

		// The same sn text goes into every ACK sent in one click, whatever the call letter.
		textCmdSn.setText("sn12345678");

		label5.setText("CmdSn:");

		// CmdResponse reads the CmdId, CmdSn, param, return code and return message fields, but
		// not the gateway id.
		btnResponse.setLabel("CmdResponse");
		btnResponse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnResponseActionPerformed(evt);
			}
		});

		// The GateId label sits beside textGatewayId in the gateway row.
		label6.setText("GateId:");

		// Parsed as an int by every ActiveMQ handler except CmdResponse. A non-numeric value stops
		// the click before anything is sent.
		textGatewayId.setText("202");

		checkboxNetGateway.setLabel("NetGateway");
		// The box starts checked, so the GPS, alarm, SMS and operate-data messages carry gateway
		// type 0 by default.
		checkboxNetGateway.setState(true);

		// Parsed as an int for the ACK return code.
		textRetCode.setText("0");

		// This default return message is an escaped string. It is copied unchanged into the retmsg
		// of each ACK.
		textRetMsg.setText("\u6210\u529f");

		// Horizontally, the label column (CmdId, CmdSn, Callletter, GateId) is followed by nested
		// groups. Groups made with false as the second argument are not resizable, so they keep
		// their preferred width while the parameter and call-letter fields absorb extra width.
		GroupLayout panelactivemqLayout = new GroupLayout(panelactivemq);
		panelactivemq.setLayout(panelactivemqLayout);
		panelactivemqLayout
				.setHorizontalGroup(panelactivemqLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(panelactivemqLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label4,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(
												panelactivemqLayout
														.createSequentialGroup()
														.addGroup(
																panelactivemqLayout
																		.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																		.addComponent(
																				label5,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				label3,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				label6,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGap(5, 5, 5)
														.addGroup(
																panelactivemqLayout
																		.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																		.addGroup(
																				panelactivemqLayout
																						.createSequentialGroup()
																						.addGroup(
																								panelactivemqLayout
																										.createParallelGroup(
																												GroupLayout.Alignment.TRAILING,
																												false)
																										.addComponent(
																												btnfault,
																												GroupLayout.Alignment.LEADING,
																												GroupLayout.PREFERRED_SIZE,
																												91,
																												GroupLayout.PREFERRED_SIZE)
																										.addGroup(
																												GroupLayout.Alignment.LEADING,
																												panelactivemqLayout
																														.createSequentialGroup()
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addGroup(
																																panelactivemqLayout
																																		.createParallelGroup(
																																				GroupLayout.Alignment.LEADING)
																																		.addComponent(
																																				textCmdSn,
																																				GroupLayout.DEFAULT_SIZE,
																																				91,
																																				Short.MAX_VALUE)
																																		.addComponent(
																																				textCmdId,
																																				GroupLayout.DEFAULT_SIZE,
																																				GroupLayout.DEFAULT_SIZE,
																																				Short.MAX_VALUE))))
																						.addPreferredGap(
																								LayoutStyle.ComponentPlacement.RELATED)
																						.addGroup(
																								panelactivemqLayout
																										.createParallelGroup(
																												GroupLayout.Alignment.TRAILING)
																										.addComponent(
																												textCmdParam,
																												GroupLayout.Alignment.LEADING,
																												GroupLayout.DEFAULT_SIZE,
																												411,
																												Short.MAX_VALUE)
																										.addComponent(
																												btnalarm,
																												GroupLayout.Alignment.LEADING,
																												GroupLayout.PREFERRED_SIZE,
																												91,
																												GroupLayout.PREFERRED_SIZE)
																										.addGroup(
																												panelactivemqLayout
																														.createSequentialGroup()
																														.addComponent(
																																textRetCode,
																																GroupLayout.DEFAULT_SIZE,
																																92,
																																Short.MAX_VALUE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																textRetMsg,
																																GroupLayout.PREFERRED_SIZE,
																																208,
																																GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																btnResponse,
																																GroupLayout.PREFERRED_SIZE,
																																91,
																																GroupLayout.PREFERRED_SIZE))))
																		.addGroup(
																				panelactivemqLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING,
																								false)
																						.addComponent(
																								textCallletter,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addGroup(
																								GroupLayout.Alignment.LEADING,
																								panelactivemqLayout
																										.createSequentialGroup()
																										.addGroup(
																												panelactivemqLayout
																														.createParallelGroup(
																																GroupLayout.Alignment.TRAILING,
																																false)
																														.addComponent(
																																textGatewayId,
																																GroupLayout.Alignment.LEADING,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																														.addComponent(
																																btngps,
																																GroupLayout.Alignment.LEADING,
																																GroupLayout.DEFAULT_SIZE,
																																91,
																																Short.MAX_VALUE))
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addGroup(
																												panelactivemqLayout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																checkboxNetGateway,
																																GroupLayout.PREFERRED_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.PREFERRED_SIZE)
																														.addComponent(
																																btnoperatedata,
																																GroupLayout.PREFERRED_SIZE,
																																91,
																																GroupLayout.PREFERRED_SIZE))
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												btnsms,
																												GroupLayout.PREFERRED_SIZE,
																												91,
																												GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addGroup(
																												panelactivemqLayout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addGroup(
																																panelactivemqLayout
																																		.createSequentialGroup()
																																		.addComponent(
																																				btnlogin,
																																				GroupLayout.PREFERRED_SIZE,
																																				91,
																																				GroupLayout.PREFERRED_SIZE)
																																		.addPreferredGap(
																																				LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(
																																				btntravel,
																																				GroupLayout.PREFERRED_SIZE,
																																				91,
																																				GroupLayout.PREFERRED_SIZE))
																														.addComponent(
																																checkboxLogin,
																																GroupLayout.PREFERRED_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.PREFERRED_SIZE)))))))
								.addContainerGap()));
		// Vertically, in order: the call-letter row, a gap that can stretch, the gateway row with
		// both checkboxes, the five message buttons, Fault and Alarm, the CmdId and parameter row,
		// and then the response row. In that last row the button and the fields offset by 14 px
		// share one band.
		panelactivemqLayout
				.setVerticalGroup(panelactivemqLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(panelactivemqLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label3,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(textCallletter,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label6,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(textGatewayId,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(checkboxNetGateway,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(checkboxLogin,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(btntravel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnlogin,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnsms,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btngps,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnoperatedata,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(btnfault,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnalarm,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(label4,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(textCmdId,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(textCmdParam,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(panelactivemqLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addGroup(
												panelactivemqLayout
														.createSequentialGroup()
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																btnResponse,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(
												panelactivemqLayout
														.createSequentialGroup()
														.addGap(14, 14, 14)
														.addGroup(
																panelactivemqLayout
																		.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																		.addComponent(
																				textRetMsg,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				textCmdSn,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				label5,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				textRetCode,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))))
								.addContainerGap()));

		// This sets an empty accessible name on the CmdSn label. It affects only assistive
		// technology, not layout or any handler.
		label5.getAccessibleContext().setAccessibleName("");

		// The StartTime and StopTime labels sit beside the two fields the constructor fills.
		label8.setText("StartTime:");

		label9.setText("StopTime:");

		// Each Hbase write button reads the time range, the interval and the call letters when it
		// is clicked, not when the form is created.
		btnHbaseGps.setLabel("GPS");
		btnHbaseGps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseGpsActionPerformed(evt);
			}
		});

		btnHbaseOperatedata.setLabel("OperateData");
		btnHbaseOperatedata.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseOperatedataActionPerformed(evt);
			}
		});

		btnHbaseSms.setLabel("SMS");
		btnHbaseSms.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseSmsActionPerformed(evt);
			}
		});

		btnHbaseTravel.setLabel("Travel");
		btnHbaseTravel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseTravelActionPerformed(evt);
			}
		});

		btnHbaseFault.setLabel("Fault");
		btnHbaseFault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseFaultActionPerformed(evt);
			}
		});

		btnHbaseAlarm.setLabel("Alarm");
		btnHbaseAlarm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseAlarmActionPerformed(evt);
			}
		});

		// The interval in seconds, multiplied by 1000 in the Hbase handlers.
		textInterval.setText("10");

		// Connect Hbase runs HbaseClientTestTool.init on demand, in addition to the call main
		// makes at startup.
		btnConnectHbase.setLabel("Connect Hbase");
		btnConnectHbase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnConnectHbaseActionPerformed(evt);
			}
		});

		// The action command rides on every ActionEvent from this button, but the OBD handler
		// never reads evt.
		btnHbaseOBD.setActionCommand("OBD");
		btnHbaseOBD.setLabel("OBD");
		btnHbaseOBD.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnHbaseOBDActionPerformed(evt);
			}
		});

		// Horizontally, a first column is shared by the Hbase GPS button and the StartTime label.
		// To its right, one row holds the two time fields, the interval field and the connect
		// button, above a row of the other six write buttons.
		GroupLayout panelHbaseLayout = new GroupLayout(panelHbase);
		panelHbase.setLayout(panelHbaseLayout);
		panelHbaseLayout
				.setHorizontalGroup(panelHbaseLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								panelHbaseLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												panelHbaseLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING,
																false)
														.addComponent(
																btnHbaseGps,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																label8,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addGroup(
												panelHbaseLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																panelHbaseLayout
																		.createSequentialGroup()
																		.addGap(1,
																				1,
																				1)
																		.addComponent(
																				textStartTime,
																				GroupLayout.PREFERRED_SIZE,
																				140,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				label9,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				textStopTime,
																				GroupLayout.PREFERRED_SIZE,
																				148,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				textInterval,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				11,
																				Short.MAX_VALUE)
																		.addComponent(
																				btnConnectHbase,
																				GroupLayout.PREFERRED_SIZE,
																				91,
																				GroupLayout.PREFERRED_SIZE)
																		.addContainerGap(
																				20,
																				Short.MAX_VALUE))
														.addGroup(
																panelHbaseLayout
																		.createSequentialGroup()
																		.addGap(10,
																				10,
																				10)
																		.addComponent(
																				btnHbaseOperatedata,
																				GroupLayout.PREFERRED_SIZE,
																				91,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnHbaseSms,
																				GroupLayout.PREFERRED_SIZE,
																				65,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnHbaseTravel,
																				GroupLayout.PREFERRED_SIZE,
																				68,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnHbaseFault,
																				GroupLayout.PREFERRED_SIZE,
																				69,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnHbaseAlarm,
																				GroupLayout.PREFERRED_SIZE,
																				71,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnHbaseOBD,
																				GroupLayout.PREFERRED_SIZE,
																				71,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(28,
																				28,
																				28)))));
		// Vertically there are two rows at preferred height: first the time, interval and connect
		// controls, then all seven write buttons. Extra height goes into the bottom gap of at
		// least 20 px.
		panelHbaseLayout
				.setVerticalGroup(panelHbaseLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								panelHbaseLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												panelHbaseLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																label8,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																textStartTime,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																label9,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																textStopTime,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																textInterval,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnConnectHbase,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelHbaseLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																btnHbaseGps,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseOperatedata,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseSms,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseTravel,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseFault,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseAlarm,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnHbaseOBD,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(20, Short.MAX_VALUE)));

		// The accessible name repeats the button label. It is for assistive technology only.
		btnHbaseOBD.getAccessibleContext().setAccessibleName("OBD");

		// The three panels are stacked top to bottom (memcache, ActiveMQ, Hbase) with gaps of 2 px
		// and 1 px, and each one stretches to the frame width.
		GroupLayout layout = new GroupLayout(getContentPane());
		// The content pane gets its own GroupLayout, which positions only the three panels.
		getContentPane().setLayout(layout);
		// Each panel has DEFAULT_SIZE as its minimum and preferred width and Short.MAX_VALUE as
		// its maximum, so widening the frame widens all three.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addComponent(panelmemcache, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(panelactivemq, GroupLayout.Alignment.TRAILING,
						GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE)
				.addComponent(panelHbase, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		// Vertically the panels keep their preferred heights, and any extra frame height goes into
		// the final container gap below the Hbase panel.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(panelmemcache,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(2, 2, 2)
								.addComponent(panelactivemq,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(1, 1, 1)
								.addComponent(panelHbase,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		// Sizes the frame to the preferred sizes of the layouts. This must come after all groups
		// are set, or the frame is sized without them.
		pack();
	}// </editor-fold>

	/**
	 * Writes OBD rows from the start time to the stop time, stepping by the interval. The
	 * call-letter text is passed whole and is not split here.
	 */
	private void btnHbaseOBDActionPerformed(ActionEvent evt) {
		// The time fields are parsed at click time, so edited times apply on the next click.
		// Nothing here checks that the start comes before the stop; both values are passed on as
		// read.
		Date starttime = Util.StringToDate(textStartTime.getText());
		// The stop time is parsed the same way as the start time, from the stop field's own text.
		Date stoptime = Util.StringToDate(textStopTime.getText());
		// The interval is typed in seconds and converted to milliseconds here, so the default 10
		// becomes 10000. Text that is not a whole number throws NumberFormatException before any
		// write. Values above 2147483 overflow int when multiplied by 1000.
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// The times go in as epoch milliseconds. StringToDate reads the two time fields, which the
		// constructor filled using DatetoString.
		HbaseClientTestTool.WriteOBD(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Runs the same HbaseClientTestTool.init call that main makes, with no arguments from the
	 * form.
	 */
	private void btnConnectHbaseActionPerformed(ActionEvent evt) {
		// This handler reads no field, so connecting does not depend on what is typed in the Hbase
		// panel.
		HbaseClientTestTool.init();
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseSmsActionPerformed(ActionEvent evt) {
		// A click uses whatever the time fields hold at that moment, not the values the
		// constructor set.
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// With the default field, WriteSms receives the whole five-entry call-letter string in one
		// argument, semicolons included.
		HbaseClientTestTool.WriteSms(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseOperatedataActionPerformed(ActionEvent evt) {
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// With the default one-day window and interval 10, the span is 86400000 ms and the step is
		// 10000 ms, which is 8640 steps. How those steps become rows is left to WriteOperateData.
		HbaseClientTestTool.WriteOperateData(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseAlarmActionPerformed(ActionEvent evt) {
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// The alarm write gets the same four arguments as every other Hbase button: unsplit call
		// letters, start ms, stop ms and step ms.
		HbaseClientTestTool.WriteAlarm(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseFaultActionPerformed(ActionEvent evt) {
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// If the interval field holds 60, the step is 60000 ms, and a one-day window covers 1440
		// steps.
		HbaseClientTestTool.WriteFault(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseTravelActionPerformed(ActionEvent evt) {
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// A start field equal to the stop field gives a span of 0 ms. The handler still makes the
		// call and leaves that case to WriteTravel.
		HbaseClientTestTool.WriteTravel(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Same time and interval parsing as the OBD handler; only the HbaseClientTestTool write method
	 * differs.
	 */
	private void btnHbaseGpsActionPerformed(ActionEvent evt) {
		Date starttime = Util.StringToDate(textStartTime.getText());
		Date stoptime = Util.StringToDate(textStopTime.getText());
		int interval = 1000 * Integer.valueOf(textInterval.getText());

		// WriteGPS runs on the event dispatch thread, so the window does not respond until it
		// returns.
		HbaseClientTestTool.WriteGPS(textCallletter.getText(),
				starttime.getTime(), stoptime.getTime(), interval);
	}

	/**
	 * Builds one SendCommand_ACK per call letter and writes it under cmdResponse. Each ACK echoes
	 * the typed return code, message, sn, command id and semicolon-split params, and adds a sample
	 * GpsInfo stamped to the current whole second.
	 */
	private void btnResponseActionPerformed(ActionEvent evt) {
		// String.split drops trailing empty strings, so "a;b;" sends two messages, not three. An
		// empty field gives one empty string and so one message with an empty call letter.
		// Repeated call letters are each sent again.
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			// A new builder is made on each pass, so the params and GpsInfo added for one call
			// letter never carry over to the next.
			SendCommand_ACK.Builder cmdack = SendCommand_ACK.newBuilder();
			// The return code and command id are parsed on every pass, but the text never changes
			// between passes. A non-numeric entry therefore fails on the first pass, before any
			// ACK is written.
			cmdack.setRetcode(Integer.valueOf(textRetCode.getText()));
			cmdack.setRetmsg(textRetMsg.getText());
			cmdack.setCallLetter(callletterlist[i]);
			// The same sn text goes into every ACK of the click.
			cmdack.setSn(textCmdSn.getText());
			cmdack.setCmdId(Integer.valueOf(textCmdId.getText()));

			// An empty parameter field splits into a single empty string, so the ACK carries one
			// empty param rather than none. The field starts with no text.
			String[] arrayParams = textCmdParam.getText().split(";");
			// The text a;b adds two params in order. The text ;a keeps its leading empty string,
			// which gives an empty param followed by a.
			for (int j = 0; j < arrayParams.length; j++) {
				cmdack.addParams(arrayParams[j]);
			}

			// Each ACK carries exactly one GpsInfo, tagged with the same call letter as the ACK
			// itself.
			GpsInfo.Builder gpsinfo = cmdack.addGpsInfoBuilder();
			gpsinfo.setCallLetter(callletterlist[i]);
			// The protobuf get-builder call returns the nested builder inside gpsinfo, so the
			// setters below write straight into the ACK being built.
			GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
			// All ACKs in one click share this second unless the loop crosses a second boundary.
			baseinfo.setGpsTime(currentMillSecond());
			baseinfo.setLoc(true);
			baseinfo.setLat(22345000);
			baseinfo.setLng(113230000);
			baseinfo.setSpeed(605);
			baseinfo.setCourse(30);
			baseinfo.setTotalDistance(1050000);
			baseinfo.setOil(12050);
			// Status values 21 to 24 are shared with the GPS and travel messages.
			baseinfo.addStatus(21);
			baseinfo.addStatus(22);
			baseinfo.addStatus(23);
			baseinfo.addStatus(24);
			// The OBD block is nested inside the base info, not placed beside it in GpsInfo.
			OBDInfo.Builder obdinfo = baseinfo.getObdInfoBuilder();
			obdinfo.setRemainOil(12050);
			obdinfo.setRemainPercentOil(501);
			obdinfo.setAverageOil(800);
			obdinfo.setHourOil(1050);
			obdinfo.setTotalDistance(1050000);
			obdinfo.setWaterTemperature(65);
			// The reference position sits beside the base info inside the same GpsInfo.
			GpsReferPosition.Builder referpos = gpsinfo
					.getReferPositionBuilder();
			referpos.setProvince("广东省");
			referpos.setCity("深圳市");
			referpos.setCounty("南山区");
			// Adds two identical road entries to the reference position.
			for (int j = 0; j < 2; j++) {
				// Each call to addRoadsBuilder appends one new element and returns its builder, so
				// two passes give two roads with identical values.
				GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
				road.setName("井冈山路");
				road.setLevel(1);
				road.setDistance(10);
				road.setId(10001);
				road.setLatOnRoad(22345678);
				road.setLngOnRoad(113231101);
			}
			// Adds three identical point entries to the reference position.
			for (int j = 0; j < 3; j++) {
				// Points follow the same append pattern, so three passes give three identical
				// points at distance 50.
				GpsPointInfo.Builder point = referpos.addPointsBuilder();
				point.setName("井冈山酒店");
				point.setType(2);
				point.setDistance(50);
			}
			
			// Sends one serialized ACK per call letter to "cmdResponse".
			ActiveMQTestTool.Write("cmdResponse", cmdack.build().toByteArray());
		}
	}

	/**
	 * Writes one DeliverFault per call letter under fault, with four fixed fault codes and a
	 * back-dated fault time.
	 */
	private void btnfaultActionPerformed(ActionEvent evt) {
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			// A new builder is made per call letter, so the fault codes from one pass are not
			// added again on the next.
			DeliverFault.Builder deliverfault = DeliverFault.newBuilder();
			// The gateway id is parsed inside the loop, so a non-numeric id throws on the first
			// call letter, before anything is written in this click.
			deliverfault.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			// Fault messages always use gateway type 0 and ignore the NetGateway checkbox, unlike
			// the GPS, alarm, SMS and operate-data handlers.
			deliverfault.setGatewaytype(0);
			FaultInfo.Builder faultinfo = deliverfault.getFaultinfoBuilder();
			faultinfo.setCallLetter(callletterlist[i]);
			// The fault time is 10000000 ms (10000 s) before the current whole second.
			faultinfo.setFaultTime(currentMillSecond() - 10000000);
			// The codes are appended in this order, and the repeated field keeps that order.
			faultinfo.addFaultCode("P0301");
			faultinfo.addFaultCode("P0325");
			faultinfo.addFaultCode("P0400");
			faultinfo.addFaultCode("P0520");
			
			// An exception thrown by Write ends the loop, so call letters earlier in the list have
			// already been sent and later ones are not.
			ActiveMQTestTool.Write("fault", deliverfault.build().toByteArray());
		}
	}

	/**
	 * Writes one DeliverTravel per call letter under travel. Each holds a trip summary with fixed
	 * counters, an end fix and the end fix's reference position.
	 */
	private void btntravelActionPerformed(ActionEvent evt) {
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			DeliverTravel.Builder delivertravel = DeliverTravel.newBuilder();
			delivertravel
					.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			// Travel messages also always use gateway type 0, whatever the checkbox state.
			delivertravel.setGatewaytype(0);
			TravelInfo.Builder travelinfo = delivertravel.getTravelinfoBuilder();
			// The call letter goes on the nested TravelInfo, not on the DeliverTravel wrapper.
			travelinfo.setCallLetter(callletterlist[i]);
			// Start and end come from two separate clock reads. If a second boundary passes
			// between them, the span is 10001000 ms instead of 10000000.
			travelinfo.setStartTime(currentMillSecond()-10000000);
			travelinfo.setEndTime(currentMillSecond());
			// The values from 10 to 21 are all different, so a field decoded into the wrong slot
			// shows a number that does not match its setter.
			travelinfo.setDistance(100000);
			travelinfo.setMaxSpeed(900);
			travelinfo.setOverSpeedTime(10);
			travelinfo.setQuickBrakeCount(7);
			travelinfo.setEmergencyBrakeCount(8);
			travelinfo.setQuickSpeedUpCount(9);
			travelinfo.setEmergencySpeedUpCount(10);
			travelinfo.setAverageSpeed(11);
			travelinfo.setMaxWaterTemperature(12);
			travelinfo.setMaxRotationSpeed(13);
			travelinfo.setVoltage(14);
			travelinfo.setTotalOil(15);
			travelinfo.setAverageOil(16);
			travelinfo.setTiredDrivingTime(17);
			travelinfo.setSerialNumber(18);
			travelinfo.setAverageRotationSpeed(19);
			travelinfo.setMaxOil(20);
			travelinfo.setIdleTime(21);
			// The end fix reuses the GPS sample values. Its time comes from a third clock read, so
			// it can be one second later than the end time set above.
			GpsBaseInfo.Builder baseinfo = travelinfo.getEndGpsBuilder();
			baseinfo.setGpsTime(currentMillSecond());
			baseinfo.setLoc(true);
			baseinfo.setLat(22345000);
			baseinfo.setLng(113230000);
			baseinfo.setSpeed(605);
			baseinfo.setCourse(30);
			baseinfo.setTotalDistance(1050000);
			baseinfo.setOil(12050);
			baseinfo.addStatus(21);
			baseinfo.addStatus(22);
			baseinfo.addStatus(23);
			baseinfo.addStatus(24);
			OBDInfo.Builder obdinfo = baseinfo.getObdInfoBuilder();
			obdinfo.setRemainOil(12050);
			obdinfo.setRemainPercentOil(501);
			obdinfo.setAverageOil(800);
			obdinfo.setHourOil(1050);
			obdinfo.setTotalDistance(1050000);
			obdinfo.setWaterTemperature(65);
			// The end reference position is built with the same region, two roads and three points
			// as the GPS message.
			GpsReferPosition.Builder referpos = travelinfo.getEndReferPosBuilder();
			referpos.setProvince("广东省");
			referpos.setCity("深圳市");
			referpos.setCounty("南山区");
			for (int j = 0; j < 2; j++) {
				GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
				road.setName("井冈山路");
				road.setLevel(1);
				road.setDistance(10);
				road.setId(10001);
				road.setLatOnRoad(22345678);
				road.setLngOnRoad(113231101);
			}
			for (int j = 0; j < 3; j++) {
				GpsPointInfo.Builder point = referpos.addPointsBuilder();
				point.setName("井冈山酒店");
				point.setType(2);
				point.setDistance(50);
			}
			
			// Each write sends the serialized bytes of the DeliverTravel, with TravelInfo nested
			// inside.
			ActiveMQTestTool.Write("travel", delivertravel.build().toByteArray());
		}
	}

	/**
	 * Writes one DeliverUnitLoginOut per call letter under loginout. It carries the gateway id,
	 * the call letter and the Login checkbox as 1 or 0.
	 */
	private void btnloginActionPerformed(ActionEvent evt) {
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			DeliverUnitLoginOut.Builder deliverlogin = DeliverUnitLoginOut
					.newBuilder();
			// The gateway id is parsed on each pass from the current field text.
			deliverlogin
					.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			deliverlogin.setCallLetter(callletterlist[i]);
			// A checked Login box sends 1 and an unchecked box sends 0. The gateway type is not
			// set on this message.
			deliverlogin.setInorout(checkboxLogin.getState() ? 1 : 0);
			
			ActiveMQTestTool.Write("loginout", deliverlogin.build().toByteArray());
		}
	}

	/**
	 * Writes one DeliverSMS per call letter under sm, with a fixed text body and a receive time at
	 * the current whole second.
	 */
	private void btnsmsActionPerformed(ActionEvent evt) {
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			DeliverSMS.Builder deliversms = DeliverSMS.newBuilder();
			deliversms.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			// A checked NetGateway box gives type 0 and an unchecked box gives 1. The alarm, GPS
			// and operate-data handlers use the same mapping.
			deliversms.setGatewaytype(checkboxNetGateway.getState() ? 0 : 1);
			ShortMessage.Builder smsinfo = deliversms.getMsgBuilder();
			// The call letter goes on the nested ShortMessage, not on the DeliverSMS wrapper.
			smsinfo.setCallLetter(callletterlist[i]);
			// The body is fixed sample text, and nothing here reads or parses it.
			smsinfo.setMsg("示例导航欢迎您！联系电话 - 020000000000, 900000");
			// The receive time is read per call letter, so messages in one click can differ by one
			// second.
			smsinfo.setRecvTime(currentMillSecond());
			
			ActiveMQTestTool.Write("sm", deliversms.build().toByteArray());
		}
	}

	/**
	 * Builds the same DeliverGPS shape as the GPS button and sends it to "alarm". The only
	 * differences in content are the status values.
	 */
	private void btnalarmActionPerformed(ActionEvent evt) {
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			// This is the same message type as the GPS button, so whatever receives it can tell
			// the two apart only by the written name and the status values.
			DeliverGPS.Builder delivergps = DeliverGPS
					.newBuilder();
			delivergps
					.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			delivergps.setGatewaytype(checkboxNetGateway.getState() ? 0 : 1);
			// getGpsinfoBuilder fills the single GpsInfo of the DeliverGPS, whereas the ACK adds
			// to a repeated GpsInfo list.
			GpsInfo.Builder gpsinfo = delivergps.getGpsinfoBuilder();
			gpsinfo.setCallLetter(callletterlist[i]);
			GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
			baseinfo.setGpsTime(currentMillSecond());
			baseinfo.setLoc(true);
			baseinfo.setLat(22345000);
			baseinfo.setLng(113230000);
			baseinfo.setSpeed(605);
			baseinfo.setCourse(30);
			baseinfo.setTotalDistance(1050000);
			baseinfo.setOil(12050);
			// Status values 1 to 4 here, against 21 to 24 in the GPS and travel messages, are what
			// set an alarm message apart.
			baseinfo.addStatus(1);
			baseinfo.addStatus(2);
			baseinfo.addStatus(3);
			baseinfo.addStatus(4);
			OBDInfo.Builder obdinfo = baseinfo.getObdInfoBuilder();
			obdinfo.setRemainOil(12050);
			obdinfo.setRemainPercentOil(501);
			obdinfo.setAverageOil(800);
			obdinfo.setHourOil(1050);
			obdinfo.setTotalDistance(1050000);
			obdinfo.setWaterTemperature(65);
			GpsReferPosition.Builder referpos = gpsinfo.getReferPositionBuilder();
			referpos.setProvince("广东省");
			referpos.setCity("深圳市");
			referpos.setCounty("南山区");
			for (int j = 0; j < 2; j++) {
				GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
				road.setName("井冈山路");
				road.setLevel(1);
				road.setDistance(10);
				road.setId(10001);
				road.setLatOnRoad(22345678);
				road.setLngOnRoad(113231101);
			}
			for (int j = 0; j < 3; j++) {
				GpsPointInfo.Builder point = referpos.addPointsBuilder();
				point.setName("井冈山酒店");
				point.setType(2);
				point.setDistance(50);
			}
			
			// Written under alarm rather than gps, with one message per call letter.
			ActiveMQTestTool.Write("alarm", delivergps.build().toByteArray());
		}
	}

	/**
	 * Builds one operate-data message per call letter. Each message has a start fix and a stop fix
	 * with their own reference positions.
	 */
	private void btnoperatedataActionPerformed(ActionEvent evt) {
		// An empty call-letter field still gives one entry, so one message is sent with an empty
		// call letter.
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			DeliverOperateData.Builder deliveroperatedata = DeliverOperateData
					.newBuilder();
			deliveroperatedata
					.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			deliveroperatedata.setGatewaytype(checkboxNetGateway.getState() ? 0 : 1);
			// getDataBuilder holds the single OperateData. The base info below holds six fixed
			// sample numbers.
			OperateData.Builder operatedatainfo = deliveroperatedata.getDataBuilder();
			operatedatainfo.setCallLetter(callletterlist[i]);
			OperateDataBaseInfo.Builder baseInfo = operatedatainfo.getBaseInfoBuilder();
			baseInfo.setPrice(240);
			baseInfo.setCountTime(300);
			baseInfo.setOperateMoney(300);
			baseInfo.setOperateMile(300000);
			baseInfo.setNullMile(500);
			baseInfo.setSequenceNo(100);
			
			// Neither the start fix nor the stop fix gets an OBD block, unlike the GPS, alarm and
			// travel messages. Only position, speed, course, distance, oil and status are set.
			GpsBaseInfo.Builder startGps = operatedatainfo.getStartGpsBuilder();
			// The start fix is 1800000 ms (30 minutes) before the stop fix. The two separate clock
			// reads can add another 1000 ms.
			startGps.setGpsTime(currentMillSecond()-1800000);
			startGps.setLoc(true);
			startGps.setLat(22345000);
			startGps.setLng(113230000);
			startGps.setSpeed(605);
			startGps.setCourse(30);
			startGps.setTotalDistance(1050000);
			startGps.setOil(12050);
			startGps.addStatus(21);
			startGps.addStatus(22);
			startGps.addStatus(23);
			startGps.addStatus(24);
			// The start reference position uses the same region, two roads and three points as the
			// GPS message.
			GpsReferPosition.Builder startPoi = operatedatainfo.getStartPoiBuilder();
			startPoi.setProvince("广东省");
			startPoi.setCity("深圳市");
			startPoi.setCounty("南山区");
			for (int j = 0; j < 2; j++) {
				GpsRoadInfo.Builder road = startPoi.addRoadsBuilder();
				road.setName("井冈山路");
				road.setLevel(1);
				road.setDistance(10);
				road.setId(10001);
				road.setLatOnRoad(22345678);
				road.setLngOnRoad(113231101);
			}
			for (int j = 0; j < 3; j++) {
				GpsPointInfo.Builder point = startPoi.addPointsBuilder();
				point.setName("井冈山酒店");
				point.setType(2);
				point.setDistance(50);
			}
			
			// The stop fix uses different coordinates, status values 31 to 34 and a different
			// region, so it can be told apart from the start fix.
			GpsBaseInfo.Builder stopGps = operatedatainfo.getStopGpsBuilder();
			// This is the second clock read. If the first read gave 5000000 ms, start is 3200000
			// ms and stop is 5000000 or 5001000 ms.
			stopGps.setGpsTime(currentMillSecond());
			stopGps.setLoc(true);
			stopGps.setLat(23345000);
			stopGps.setLng(114230000);
			stopGps.setSpeed(1605);
			stopGps.setCourse(130);
			stopGps.setTotalDistance(1150000);
			stopGps.setOil(22050);
			stopGps.addStatus(31);
			stopGps.addStatus(32);
			stopGps.addStatus(33);
			stopGps.addStatus(34);
			// The stop reference position has its own region and roads, so the start and stop
			// entries differ field by field.
			GpsReferPosition.Builder stopPoi = operatedatainfo.getStopPoiBuilder();
			stopPoi.setProvince("湖南省");
			stopPoi.setCity("长沙市");
			stopPoi.setCounty("岳麓区");
			// The two stop roads use level 2, distance 20 and id 20001, all different from the
			// start roads.
			for (int j = 0; j < 2; j++) {
				GpsRoadInfo.Builder road = stopPoi.addRoadsBuilder();
				road.setName("韶山路");
				road.setLevel(2);
				road.setDistance(20);
				road.setId(20001);
				road.setLatOnRoad(23345678);
				road.setLngOnRoad(114231101);
			}
			// The three stop points use distance 25 where the start points use 50.
			for (int j = 0; j < 3; j++) {
				GpsPointInfo.Builder point = stopPoi.addPointsBuilder();
				point.setName("韶山酒店");
				point.setType(2);
				point.setDistance(25);
			}
			
			// One operateData write per call letter, holding both fixes and both reference
			// positions.
			ActiveMQTestTool.Write("operateData",
					deliveroperatedata.build().toByteArray());
		}
	}

	/**
	 * Sends one DeliverGPS per call letter to "gps", with status values 21 to 24 and fixed
	 * position and OBD values.
	 */
	private void btngpsActionPerformed(ActionEvent evt) {
		// The GPS handler builds the same nested structure as the alarm handler: base info with
		// OBD, then a reference position with two roads and three points.
		String[] callletterlist = textCallletter.getText().split(";");
		for (int i = 0; i < callletterlist.length; i++) {
			DeliverGPS.Builder delivergps = DeliverGPS
					.newBuilder();
			delivergps
					.setGatewayid(Integer.valueOf(textGatewayId.getText()));
			// Unchecking NetGateway switches every message from this click to gateway type 1.
			delivergps.setGatewaytype(checkboxNetGateway.getState() ? 0 : 1);
			GpsInfo.Builder gpsinfo = delivergps.getGpsinfoBuilder();
			gpsinfo.setCallLetter(callletterlist[i]);
			GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
			// The fix time is the current whole second, read again for each call letter.
			baseinfo.setGpsTime(currentMillSecond());
			baseinfo.setLoc(true);
			baseinfo.setLat(22345000);
			baseinfo.setLng(113230000);
			baseinfo.setSpeed(605);
			baseinfo.setCourse(30);
			baseinfo.setTotalDistance(1050000);
			baseinfo.setOil(12050);
			baseinfo.addStatus(21);
			baseinfo.addStatus(22);
			baseinfo.addStatus(23);
			baseinfo.addStatus(24);
			OBDInfo.Builder obdinfo = baseinfo.getObdInfoBuilder();
			obdinfo.setRemainOil(12050);
			obdinfo.setRemainPercentOil(501);
			obdinfo.setAverageOil(800);
			obdinfo.setHourOil(1050);
			obdinfo.setTotalDistance(1050000);
			obdinfo.setWaterTemperature(65);
			GpsReferPosition.Builder referpos = gpsinfo.getReferPositionBuilder();
			referpos.setProvince("广东省");
			referpos.setCity("深圳市");
			referpos.setCounty("南山区");
			for (int j = 0; j < 2; j++) {
				GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
				road.setName("井冈山路");
				road.setLevel(1);
				road.setDistance(10);
				road.setId(10001);
				road.setLatOnRoad(22345678);
				road.setLngOnRoad(113231101);
			}
			for (int j = 0; j < 3; j++) {
				GpsPointInfo.Builder point = referpos.addPointsBuilder();
				point.setName("井冈山酒店");
				point.setType(2);
				point.setDistance(50);
			}
			
			// The serialized DeliverGPS is written under gps, one per call letter.
			ActiveMQTestTool.Write("gps", delivergps.build().toByteArray());
		}
	}

	/**
	 * Deletes the typed key exactly as typed, including an empty key. The Value field is left as
	 * it is.
	 */
	private void btnmemcacheDeleteActionPerformed(ActionEvent evt) {
		// A new client is created on each click. None of the memcache handlers keeps a client
		// between clicks.
		MemCachedClient client = new MemCachedClient();
		client.delete(textKey.getText());
	}

	/**
	 * Looks up the typed key and puts the result into the Value field.
	 */
	private void btnmemcachereadActionPerformed(ActionEvent evt) {
		MemCachedClient client = new MemCachedClient();
		// The cast requires the stored value to be a String. A value of another type stored under
		// this key throws ClassCastException.
		String strValue = (String) client.get(textKey.getText());
		// This overwrites the Value field, so clicking Read then Set writes the value just read
		// back to the same key unless it is edited in between.
		textValue.setText(strValue);
	}

	private void btnmemcachesetActionPerformed(ActionEvent evt) {
		// A new client is created on each click, and the key and value are sent exactly as typed.
		MemCachedClient client = new MemCachedClient();
		// The two-argument set passes no expiry from this window. The value always goes in as the
		// field's String text.
		client.set(textKey.getText(), textValue.getText());
	}

	/** 当前秒 */
	private long currentMillSecond() {
		// Integer division followed by multiplication drops the sub-second part, so 12345678 ms
		// becomes 12345000 ms. Every timestamp built by the ActiveMQ handlers therefore falls on a
		// whole second.
		long ret = System.currentTimeMillis() / 1000;
		return ret * 1000;
	}

	// Variables declaration - do not modify
	private Button btnConnectHbase;
	private Button btnHbaseAlarm;
	private Button btnHbaseFault;
	private Button btnHbaseGps;
	private Button btnHbaseOBD;
	private Button btnHbaseOperatedata;
	private Button btnHbaseSms;
	private Button btnHbaseTravel;
	private Button btnResponse;
	private Button btnalarm;
	private Button btnfault;
	private Button btngps;
	private Button btnlogin;
	private Button btnmemcacheDelete;
	private Button btnmemcacheread;
	private Button btnmemcacheset;
	private Button btnoperatedata;
	private Button btnsms;
	private Button btntravel;
	/**
	 * Read only by the Login handler, as 1 when checked and 0 when not.
	 */
	private Checkbox checkboxLogin;
	/**
	 * Read by the GPS, alarm, SMS and operate-data handlers as gateway type 0 when checked and 1
	 * when not.
	 */
	private Checkbox checkboxNetGateway;
	private Label label1;
	private Label label2;
	private Label label3;
	private Label label4;
	private Label label5;
	private Label label6;
	private Label label8;
	private Label label9;
	private Panel panelHbase;
	private Panel panelactivemq;
	private Panel panelmemcache;
	/**
	 * Holds semicolon-separated call letters. The message handlers split it; the Hbase handlers
	 * pass it whole.
	 */
	private TextField textCallletter;
	private TextField textCmdId;
	/**
	 * Starts empty. CmdResponse splits it on semicolons into the ACK params.
	 */
	private TextField textCmdParam;
	private TextField textCmdSn;
	/**
	 * Parsed with Integer.valueOf inside each message loop, except in CmdResponse.
	 */
	private TextField textGatewayId;
	private TextField textInterval;
	private TextField textKey;
	private TextField textRetCode;
	private TextField textRetMsg;
	/**
	 * Filled by the constructor and read with Util.StringToDate by each Hbase write handler.
	 */
	private TextField textStartTime;
	/**
	 * Filled by the constructor with the clock reading taken at construction, so it does not
	 * advance on its own.
	 */
	private TextField textStopTime;
	private TextField textValue;

	// End of variables declaration

	public static void main(String args[]) {
		// 初始化Log
		LogManager.init();

		// 启动memcache
		MemcacheManager.start();

		//启动activemq
		ActiveMQTestTool.start();
		
		// 连接hbase数据库
		HbaseClientTestTool.init();

		/* Create and display the form */
		EventQueue.invokeLater(new Runnable() {
			// The frame is built on the event dispatch thread, and only after log, memcache,
			// ActiveMQ and Hbase setup have run in main. So no button can fire before that setup.
			public void run() {
				// setVisible(true) shows the frame after pack has sized it and the constructor has
				// filled both time fields.
				new TestToolFrame().setVisible(true);
			}
		});
	}
}
