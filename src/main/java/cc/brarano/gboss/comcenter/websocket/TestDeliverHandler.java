/*
 * Builds canned push messages for testing. decode() parses a GetLastInfo payload from the
 * inherited msgcontent into an info type and a list of call letters, and response() switches on
 * that type to pick one of seven builders. Each builder emits one ComCenterBaseMessage per call
 * letter, and all of them are gathered in a single ComCenterMessage. Each base message's id equals
 * the requested type, and its content is the serialized inner message, filled with fixed sample
 * values plus timestamps from the current clock. decode() must run before response(), since the
 * two fields it sets are the only request data the builders read.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.Builder;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverFault;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverOperateData;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverSMS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverTravel;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo;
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
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.util.List;

public class TestDeliverHandler extends clientBaseHandler {
    /**
     * Requested info type, set by decode(). It stays 0 until a payload is decoded, and 0 matches
     * no case in response(), which then returns null.
     */
    private int infotype = 0;
    /**
     * Call letters from the request, in request order. Each builder makes one entry per element,
     * so duplicates give duplicate entries and an empty list gives a ComCenterMessage with no
     * messages.
     */
    private List<String> callletterlist;
    
    public TestDeliverHandler(ComCenterBaseMessage basemsg, CenterClientInfo info) {
        super(basemsg, info);
    }

    @Override
    public int decode() {
        try {
            // Protobuf parse of the raw request body. A malformed body throws into the catch
            // below, which leaves infotype and callletterlist unchanged.
            GetLastInfo lastinfo = GetLastInfo.parseFrom(msgcontent);
            infotype = lastinfo.getInfoType();
            callletterlist = lastinfo.getCallLettersList();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the inherited result fields report Decode_Error with a "decode failed"
            // text. On success retcode is returned as the superclass left it.
            retcode = ResultCode.Decode_Error;
            retmsg = "解码失败";
        }
        return retcode;
    }

    /**
     * Does nothing; all reply content is built on demand in response().
     */
    @Override
    public void run() {
    }

    /**
     * Dispatch: 2001 GPS, 2002 operate data, 2003 SMS, 2004 unit login/out, 2005 travel, 2006
     * fault, 2007 alarm. Any other value, including the initial 0, falls through to return null.
     */
    @Override
    public byte[] response() {
        // 根据不同的类型, 构建不同的返回包
        switch(infotype) {
            case 2001:
                 return responseDeliverGPS();
            case 2002:
                return responseDeliverOperateData();
            case 2003:
                return responseDeliverSMS();
            case 2004:
                return responseDeliverUnitLoginOut();
            case 2005:
                return responseDeliverTravel();
            case 2006:
                return responseDeliverFault();
            case 2007:
                return responseDeliverAlarm();
            default:
                break;
        }
        return null;
    }
    
    /**
     * Builds one DeliverGPS per call letter, holding a location record, an OBD record and a
     * reference position, and wraps its bytes under id 2001. The protobuf getXxxBuilder calls
     * return nested builders tied to their parent, so filling them fills delivergps without any
     * explicit set call.
     */
    private byte[] responseDeliverGPS() {
        Builder msg = ComCenterMessage.newBuilder();
        
        for (String callletter : callletterlist) {
        
            // Builders are created fresh inside the loop, so no values carry over from one call
            // letter to the next.
            DeliverGPS.Builder delivergps = DeliverGPS.newBuilder();
            delivergps.setGatewayid(202);
            delivergps.setGatewaytype(0);
    
            GpsInfo.Builder gpsinfo = delivergps.getGpsinfoBuilder();
            gpsinfo.setCallLetter(callletter);
            GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
            // Only the timestamp varies between calls; every other value in this entry is a fixed
            // sample.
            baseinfo.setGpsTime(System.currentTimeMillis());
            baseinfo.setLoc(true);
            baseinfo.setLat(22345000);
            baseinfo.setLng(113230000);
            baseinfo.setSpeed(605);
            baseinfo.setCourse(30);
            baseinfo.setTotalDistance(1050000);
            baseinfo.setOil(12050);
            // addStatus appends to a repeated field, so these four codes form a list in this
            // order.
            baseinfo.addStatus(21);
            baseinfo.addStatus(22);
            baseinfo.addStatus(23);
            baseinfo.addStatus(24);

            // The OBD record hangs off baseinfo, two levels below delivergps.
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

            // Each pass appends a new entry to the repeated roads field, giving two identical
            // roads. The loop below likewise gives three identical points.
            for (int j=0; j<2; ++j) {

                GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
                road.setName("井冈山路");
                road.setLevel(1);
                road.setDistance(10);
                road.setId(10001);
                road.setLatOnRoad(22345678);
                road.setLngOnRoad(113231101);
            }
            
            for (int j=0; j<3; ++j) {
                
                GpsPointInfo.Builder point = referpos.addPointsBuilder();
                point.setName("井冈山酒店");
                point.setType(2);
                point.setDistance(50);
            }
            
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2001);
            // The inner message travels as opaque bytes; the receiver has only id 2001 to tell it
            // to parse them as DeliverGPS.
            basemsg.setContent(delivergps.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        // Serialized once after the loop, so the result holds one base message per call letter.
        return msg.build().toByteArray();
    }
    
    /**
     * Same payload as the GPS reply, still a DeliverGPS, but with status codes 1 to 4 instead of
     * 21 to 24 and wrapped under id 2007. These are the only two differences.
     */
    private byte[] responseDeliverAlarm() {
        Builder msg = ComCenterMessage.newBuilder();
        
        for (String callletter : callletterlist) {
        
            DeliverGPS.Builder delivergps = DeliverGPS.newBuilder();
            delivergps.setGatewayid(202);
            delivergps.setGatewaytype(0);
    
            GpsInfo.Builder gpsinfo = delivergps.getGpsinfoBuilder();
            gpsinfo.setCallLetter(callletter);
            GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
            baseinfo.setGpsTime(System.currentTimeMillis());
            baseinfo.setLoc(true);
            baseinfo.setLat(22345000);
            baseinfo.setLng(113230000);
            baseinfo.setSpeed(605);
            baseinfo.setCourse(30);
            baseinfo.setTotalDistance(1050000);
            baseinfo.setOil(12050);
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

            for (int j=0; j<2; ++j) {

                GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
                road.setName("井冈山路");
                road.setLevel(1);
                road.setDistance(10);
                road.setId(10001);
                road.setLatOnRoad(22345678);
                road.setLngOnRoad(113231101);
            }
            
            for (int j=0; j<3; ++j) {
                
                GpsPointInfo.Builder point = referpos.addPointsBuilder();
                point.setName("井冈山酒店");
                point.setType(2);
                point.setDistance(50);
            }
            
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2007);
            basemsg.setContent(delivergps.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
    }
    /**
     * Builds one DeliverTravel per call letter. i grows by 10 before each use, so entries differ:
     * the first gets i = 10, giving distance 100010, max speed 910 and an end time 10000 ms after
     * now, and the second gets i = 20, giving 100020, 920 and 20000 ms.
     */
    private byte[] responseDeliverTravel() {
        Builder msg = ComCenterMessage.newBuilder();
        int i = 0;
        for (String callletter : callletterlist) {
            i+=10;
            DeliverTravel.Builder delivertravel = DeliverTravel.newBuilder();
            delivertravel.setGatewayid(202);
            TravelInfo.Builder travelinfo = delivertravel.getTravelinfoBuilder();
            travelinfo.setCallLetter(callletter);
            // The start time is fixed at 100000000 ms before the clock, so each trip spans about
            // 100000000 + 1000*i ms (the two clock reads are separate).
            travelinfo.setStartTime(System.currentTimeMillis()-100000000);
            travelinfo.setEndTime(System.currentTimeMillis() + 1000*i);
            travelinfo.setDistance(100000 + i);
            travelinfo.setMaxSpeed(900 + i);
            // Each remaining field is a small base plus i; with i = 10 they run from overSpeedTime
            // 20 through idleTime 31.
            travelinfo.setOverSpeedTime(10 + i);
            travelinfo.setQuickBrakeCount(7 + i);
            travelinfo.setEmergencyBrakeCount(8 + i);
            travelinfo.setQuickSpeedUpCount(9 + i);
            travelinfo.setEmergencySpeedUpCount(10 + i);
            travelinfo.setAverageSpeed(11 + i);
            travelinfo.setMaxWaterTemperature(12 + i);
            travelinfo.setMaxRotationSpeed(13 + i);
            travelinfo.setVoltage(14 + i);
            travelinfo.setTotalOil(15 + i);
            travelinfo.setAverageOil(16 + i);
            travelinfo.setTiredDrivingTime(17 + i);
            travelinfo.setSerialNumber(18 + i);
            travelinfo.setAverageRotationSpeed(19 + i);
            travelinfo.setMaxOil(20 + i);
            travelinfo.setIdleTime(21 + i);
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2005);
            basemsg.setContent(delivertravel.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
    }
    /**
     * Builds one DeliverFault per call letter under id 2006. The fault time steps with i: the
     * first entry lies 99990000 ms before now and the second 99980000 ms before now.
     */
    private byte[] responseDeliverFault() {
        Builder msg = ComCenterMessage.newBuilder();
        int i = 0;
        for (String callletter : callletterlist) {
            i+=10;
            DeliverFault.Builder deliverfault = DeliverFault.newBuilder();
            deliverfault.setGatewayid(202);
            deliverfault.setGatewaytype(0);
            FaultInfo.Builder faultinfo = deliverfault.getFaultinfoBuilder();
            faultinfo.setCallLetter(callletter);
            faultinfo.setFaultTime(System.currentTimeMillis() - 100000000 + i*1000);
            // Four codes are appended to the repeated faultCode field in this order, the same for
            // every call letter.
            faultinfo.addFaultCode("P0301");
            faultinfo.addFaultCode("P0325");
            faultinfo.addFaultCode("P0400");
            faultinfo.addFaultCode("P0520");
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2006);
            basemsg.setContent(deliverfault.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
        
    }

    /**
     * Builds one DeliverOperateData per call letter under id 2002. Each has a fixed base record
     * plus a GPS snapshot and a reference position for both start and stop. The stop side uses
     * different sample values, so start and stop can be told apart.
     */
    private byte[] responseDeliverOperateData() {
        Builder msg = ComCenterMessage.newBuilder();
        
        for (String callletter : callletterlist) {
            
            DeliverOperateData.Builder deliveroperatedata = DeliverOperateData.newBuilder();
            deliveroperatedata.setGatewayid(202);
            deliveroperatedata.setGatewaytype(0);

            OperateData.Builder operatedatainfo = deliveroperatedata.getDataBuilder();
            operatedatainfo.setCallLetter(callletter);

            OperateDataBaseInfo.Builder baseInfo = operatedatainfo.getBaseInfoBuilder();
            baseInfo.setPrice(240);
            baseInfo.setCountTime(300);
            baseInfo.setOperateMoney(300);
            baseInfo.setOperateMile(300000);
            baseInfo.setNullMile(500);
            baseInfo.setSequenceNo(100);
            

            // The start GPS values match the GPS reply's base info, but no OBD record is set here.
            GpsBaseInfo.Builder startGps = operatedatainfo.getStartGpsBuilder(); 
            startGps.setGpsTime(System.currentTimeMillis());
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

            // The start position gets two identical roads and three identical points, as in the
            // GPS reply; stopPoi below gets its own.
            GpsReferPosition.Builder startPoi = operatedatainfo.getStartPoiBuilder();
            startPoi.setProvince("广东省");
            startPoi.setCity("深圳市");
            startPoi.setCounty("南山区");

            for (int j=0; j<2; ++j) {

                GpsRoadInfo.Builder road = startPoi.addRoadsBuilder();
                road.setName("井冈山路");
                road.setLevel(1);
                road.setDistance(10);
                road.setId(10001);
                road.setLatOnRoad(22345678);
                road.setLngOnRoad(113231101);
            }
            
            for (int j=0; j<3; ++j) {
                
                GpsPointInfo.Builder point = startPoi.addPointsBuilder();
                point.setName("井冈山酒店");
                point.setType(2);
                point.setDistance(50);
            }
            
            
            // Each snapshot reads the clock separately.
            GpsBaseInfo.Builder stopGps = operatedatainfo.getStopGpsBuilder(); 
            stopGps.setGpsTime(System.currentTimeMillis());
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

            GpsReferPosition.Builder stopPoi = operatedatainfo.getStopPoiBuilder();
            stopPoi.setProvince("湖南省");
            stopPoi.setCity("长沙市");
            stopPoi.setCounty("岳麓区");

            for (int j=0; j<2; ++j) {

                GpsRoadInfo.Builder road = stopPoi.addRoadsBuilder();
                road.setName("韶山路");
                road.setLevel(2);
                road.setDistance(20);
                road.setId(20001);
                road.setLatOnRoad(23345678);
                road.setLngOnRoad(114231101);
            }
            
            for (int j=0; j<3; ++j) {
                
                GpsPointInfo.Builder point = stopPoi.addPointsBuilder();
                point.setName("韶山酒店");
                point.setType(2);
                point.setDistance(25);
            }

            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2002);
            basemsg.setContent(deliveroperatedata.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
    }
    
    /**
     * Builds one DeliverUnitLoginOut per call letter under id 2004. Unlike the other builders, it
     * sets no gatewaytype.
     */
    private byte[] responseDeliverUnitLoginOut() {
        Builder msg = ComCenterMessage.newBuilder();
        
        for (String callletter : callletterlist) {
        
            DeliverUnitLoginOut.Builder deliverlogin = DeliverUnitLoginOut.newBuilder();
            deliverlogin.setGatewayid(202);
            deliverlogin.setCallLetter(callletter);
            // inorout comes from the parity of the current millisecond: an even reading gives 0
            // and an odd one gives 1. Entries built in the same millisecond share a value.
            deliverlogin.setInorout((int) (System.currentTimeMillis()%2));
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2004);
            basemsg.setContent(deliverlogin.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
    }

    /**
     * Builds one DeliverSMS per call letter under id 2003, each carrying the same fixed text and
     * the current clock as its receive time.
     */
    private byte[] responseDeliverSMS() {
        Builder msg = ComCenterMessage.newBuilder();
        
        for (String callletter : callletterlist) {
        
            DeliverSMS.Builder deliversms = DeliverSMS.newBuilder();
            deliversms.setGatewayid(202);
            deliversms.setGatewaytype(0);
            ShortMessage.Builder smsinfo = deliversms.getMsgBuilder();
            smsinfo.setCallLetter(callletter);
            smsinfo.setMsg("示例公司欢迎您！联系电话 - 01055550100, 955500");
            smsinfo.setRecvTime(System.currentTimeMillis());
            
            ComCenterBaseMessage.Builder basemsg = ComCenterBaseMessage.newBuilder();
            basemsg.setId(2003);
            basemsg.setContent(deliversms.build().toByteString());
            msg.addMessages(basemsg.build());
        }
        
        return msg.build().toByteArray();
    }

}
