package com.draratro.xwm.service.dao.status;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.converter.StatusTableDefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the status tables that the StatusHub keeps, e.g. "SWR1.KEYER". A table's columns are its
 * group's row ids plus its value columns (StatusTableDefinitions); rows are looked up by row ids.
 */
@Repository
public class StatusDao {

	private static CustomLogger logger = new CustomLogger(StatusDao.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * @return every row of the table, or null when it can not be read
	 */
	public List<Map<String, Object>> findAllValues(String tableName) {
		return findValues(tableName, Map.of());
	}

	/**
	 * @return the rows whose columns equal the map's entries, or null when the table can not be
	 *         read or a column is not a row id of the table's group
	 */
	public List<Map<String, Object>> findValues(String tableName, Map<String, String> paramMap) {
		logger.debug(LogMarkerId.INFO, "[findValues] Find values of " + tableName + " where " + paramMap);

		String[] tableNameToken = tableName.split("\\.");
		StatusTableDefinitions statusTable =
				tableNameToken.length == 2 ? StatusTableDefinitions.groupOf(tableNameToken[1]) : null;
		if (statusTable == null || !tableNameToken[0].matches(statusTable.ownerType().shpPrefix() + "[0-9]+")) {
			logger.warn(LogMarkerId.INFO, "[findValues] Unknown status table : " + tableName);
			return null;
		}

		StringBuilder sql = new StringBuilder("SELECT * FROM \"" + tableName + "\"");
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, String> param : paramMap.entrySet()) {
			String column = param.getKey();
			if (!List.of(statusTable.rowIds()).contains(column)) {
				logger.warn(LogMarkerId.INFO, "[findValues] Unknown column : " + column);
				return null;
			}
			sql.append(args.isEmpty() ? " WHERE " : " AND ").append('"').append(column).append("\" = ?");
			args.add(param.getValue());
		}

		try {
			return jdbcTemplate.queryForList(sql.toString(), args.toArray());
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.INFO, "[findValues] Failed to read " + tableName);
			e.printStackTrace();
			return null;
		}
	}
}
