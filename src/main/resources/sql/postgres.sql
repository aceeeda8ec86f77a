-- PostgreSQL side of Procedures.testProcedures: the GPS history of the units and the function
-- that reads one page of it.

CREATE TABLE IF NOT EXISTS t_history (
	callletter VARCHAR(20) NOT NULL,
	numberplate VARCHAR(20),
	gpstime TIMESTAMP NOT NULL,
	lon DOUBLE PRECISION,
	lat DOUBLE PRECISION
);

-- Page p_index (from 0) of p_size rows of one unit's history between p_start and p_end, newest
-- first, as a cursor; p_total is the number of rows over all pages.
CREATE OR REPLACE FUNCTION fn_query_history_page(p_callletter VARCHAR, p_start TIMESTAMP,
		p_end TIMESTAMP, p_index INTEGER, p_size INTEGER, OUT p_cursor REFCURSOR,
		OUT p_total NUMERIC) AS $$
BEGIN
	SELECT COUNT(*) INTO p_total FROM t_history
		WHERE callletter = p_callletter AND gpstime BETWEEN p_start AND p_end;
	OPEN p_cursor FOR SELECT callletter, numberplate, gpstime, lon, lat FROM t_history
		WHERE callletter = p_callletter AND gpstime BETWEEN p_start AND p_end
		ORDER BY gpstime DESC OFFSET p_index * p_size LIMIT p_size;
END;
$$ LANGUAGE plpgsql;
