/*
 * Result codes that are carried as shorts in replies. 0 means success, as in LoginACKHandler,
 * which treats only 0 as logged in. The codes are grouped by number range: login and account
 * errors, vehicle and unit errors, command and transport errors, seat and alarm errors from 40,
 * HBase query errors from 101, alarm refusal from 201, and -1 for anything else.
 */
package cc.brarano.gboss.comcenter.buff;

public class ResultCode {

	public static final short OK = 0;

	/**
	 * Login rejections: 1 for an unknown user name, 2 for a wrong password.
	 */
	public static final short UserName_Error = 1;
	public static final short Password_Error = 2;

	/**
	 * Conflicts when creating or editing a user.
	 */
	public static final short UserExist_Error = 3;
	public static final short LoginNameExist_Error = 4;
	public static final short MobileExist_Error = 5;
	public static final short EmailExist_Error = 6;
	public static final short UserNoExist_Error = 7;
	public static final short LoginNameEdit_Error = 8;

	/**
	 * Lookups of a vehicle or unit that found nothing.
	 */
	public static final short VehicleNoExist_Error = 9;
	public static final short UnitNoExist_Error = 10;

	/**
	 * Missing links between user, vehicle and unit, and a duplicate call letter.
	 */
	public static final short UserNoVehicle_Error = 11;
	public static final short VehicleNoUnit_Error = 12;
	public static final short CallLetterExist_Error = 13;
	
	/**
	 * Command failures: no acknowledgement from the unit, or an unknown command id.
	 */
	public static final short UnitNoAck_Error = 14;
	public static final short CommandID_Error = 15;

	/**
	 * General request failures, including timeouts.
	 */
	public static final short Parameters_Error = 16;
	public static final short Send_Error = 17;
	public static final short Timeout_Error = 18;
	

	public static final short CompanyNoExist_Error = 20;

	/**
	 * Session, database and connection failures.
	 */
	public static final short NoLogin_Error = 21;
	public static final short DataBase_Error = 22;
	public static final short ConnectFail_Error = 23;

	/**
	 * Decode_Error, 25, is what the serverHandler classes set when parseFrom throws.
	 */
	public static final short Encode_Error = 24;
	public static final short Decode_Error = 25;
	public static final short Format_Error = 26;

	public static final short Time_Error = 27;
	public static final short NoRequest_Error = 28;

	/**
	 * Seat and alarm handling errors, numbered from 40.
	 */
	public static final short SeatNoLogin_Error = 40;
	public static final short AlarmNoExist_Error = 41;
	public static final short AlarmHandled_Error = 42;
	public static final short SeatExist_Error = 43;
	public static final short SeatBusy_Error = 44;
	

	/**
	 * HBase query errors. Each trailing comment names the reply or request that carries the code.
	 */
	public static final short Hbase_Error = 101;
	public static final short LastPosition_Error = 102;//lastPositionResponses
	public static final short HistoryPosition_Error = 103;//historyPositionResponses
	public static final short HistoryPositionNoStart_Error = 104;//connectRequest(historyPositionRequest)
	public static final short LastTravel_Error = 105;//lastTravelResponses
	public static final short HistoryTravel_Error = 106;//historyTravelResponses
	public static final short HistoryTravelNotStart_Error = 107;//connectRequest(historyTravelRequest)
	public static final short LastFault_Error = 108;//lastFaultResponses
	public static final short HistoryFault_Error = 109;//historyFaultResponses
	public static final short HistoryFaultNotStart_Error = 110;//connectRequest(historyFaultRequest)
	public static final short LastAlarm_Error = 111;//lastAlarmResponses
	public static final short HistoryAlarm_Error = 112;//historyAlarmResponses
	public static final short HistoryAlarmNoStart_Error = 113;//connectRequest(historyAlarmRequest)
	public static final short LastOperateData_Error = 114;//lastOperateDataResponses
	public static final short HistoryOperateData_Error = 115;//historyOperateDataResponses
	public static final short HistoryOperateDataNoStart_Error = 116;//connectRequest(historyOperateDataRequest)
	public static final short LastSm_Error = 117;//lastSMResponses
	public static final short HistorySm_Error = 118;//historySMResponses
	public static final short HistorySmNoStart_Error = 119;//connectRequest(historySMRequest)
	
	/**
	 * Refusal or append failures for alarms, 201 and 211.
	 */
	public static final short RefuseAlarm_Error = 201;
	public static final short AppendAlarm_Error = 211;
	
	/**
	 * -1 is the catch-all for anything that has no specific code.
	 */
	public static final short Other_Error = -1;
}
