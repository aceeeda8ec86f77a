/*
 * Declares data access for reading car records, with or without a string-keyed filter map, and
 * saving temporary GPS records in batches.
 */
package cc.brarano.gps.dao;

import cc.brarano.gps.pojo.CarTempInfo;
import cc.brarano.gps.pojo.GpsTempInfo;

import java.util.List;
import java.util.Map;

public interface VehicleDao {
	List<CarTempInfo> selectHaimaCars(Map<String, String> input);
	
	List<CarTempInfo> selectEnterNetHaimaCars();
	
	void saveTempHaimaGps(List<GpsTempInfo> tempGpsList);
}
