-- MariaDB tables of the alarm analysis (AlarmAnalyse), the alarm allotment (AlarmAllot) and the
-- alarm manager (AlarmManager). The readers fetch only rows whose lastupdate is newer than the
-- last one they saw, so a changed row must get a new lastupdate.

CREATE TABLE IF NOT EXISTS t_callletter (
	unitid INT NOT NULL,
	callletter VARCHAR(20) NOT NULL,
	departcode VARCHAR(64),
	industry SMALLINT NOT NULL DEFAULT 0,
	isstop TINYINT NOT NULL DEFAULT 0,
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (unitid)
);

-- beginday and endday are "HH:mm"
CREATE TABLE IF NOT EXISTS t_statusalarm (
	statusid INT NOT NULL,
	statusname VARCHAR(64),
	level SMALLINT NOT NULL DEFAULT 1,
	analyseflag SMALLINT NOT NULL DEFAULT 0,
	beginday VARCHAR(5),
	endday VARCHAR(5),
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (statusid)
);

CREATE TABLE IF NOT EXISTS t_analyse_vehiclestatus (
	callletter VARCHAR(20) NOT NULL,
	analyseflag SMALLINT NOT NULL DEFAULT 0,
	statusid INT NOT NULL,
	stoptime DATETIME NOT NULL,
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (callletter)
);

-- statusids is a ';'-separated list of status ids, e.g. "3;7"
CREATE TABLE IF NOT EXISTS t_analyse_vehiclealarm (
	analyseid BIGINT NOT NULL AUTO_INCREMENT,
	callletter VARCHAR(20) NOT NULL,
	analyseflag SMALLINT NOT NULL DEFAULT 0,
	statusids VARCHAR(255) NOT NULL,
	beginday VARCHAR(5),
	endday VARCHAR(5),
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (analyseid)
);

CREATE TABLE IF NOT EXISTS t_analyse_departalarm (
	analyseid BIGINT NOT NULL AUTO_INCREMENT,
	departcode VARCHAR(64) NOT NULL,
	analyseflag SMALLINT NOT NULL DEFAULT 0,
	statusids VARCHAR(255) NOT NULL,
	beginday VARCHAR(5),
	endday VARCHAR(5),
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (analyseid)
);

CREATE TABLE IF NOT EXISTS t_analyse_industryalarm (
	analyseid BIGINT NOT NULL AUTO_INCREMENT,
	industryid SMALLINT NOT NULL,
	statusids VARCHAR(255) NOT NULL,
	beginday VARCHAR(5),
	endday VARCHAR(5),
	isdeleted TINYINT NOT NULL DEFAULT 0,
	lastupdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (analyseid)
);

-- One row per alarm. gpsinfo holds the position of the alarm as protobuf bytes (GpsSimpleInfo);
-- appendalarm is a ','-separated list of appended alarm ids; handleseatname and handletime tell
-- which seat handled the alarm and when.
CREATE TABLE IF NOT EXISTS t_analysealarm (
	alarmsn VARCHAR(64) NOT NULL,
	callletter VARCHAR(20) NOT NULL,
	alarmid INT NOT NULL,
	alarmname VARCHAR(64),
	alarmlevel SMALLINT NOT NULL DEFAULT 1,
	alarmtime DATETIME(3) NOT NULL,
	gpsinfo BLOB,
	status SMALLINT NOT NULL DEFAULT 0,
	appendalarm VARCHAR(255),
	handleseatname VARCHAR(64),
	handletime DATETIME,
	PRIMARY KEY (alarmsn)
);
