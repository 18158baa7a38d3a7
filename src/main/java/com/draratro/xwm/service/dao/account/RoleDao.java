/*
 * Reads and adds the role names of an account in the quoted AccountRole table, one row per account
 * and role, through parameterized JdbcTemplate statements.
 */
package com.draratro.xwm.service.dao.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDao {

	private static CustomLogger logger = new CustomLogger(RoleDao.class);

	private static final String TABLE_NAME_ROLE = "\"WEBAPP.AccountRole\"";

	private static final String SQL_SELECT_BY_USER_ID = "SELECT role_name FROM " + TABLE_NAME_ROLE + " WHERE account_id = ?";
	private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME_ROLE + " (account_id, role_name) VALUES (?, ?)";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<String> findRoleByUserId(int userId) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findRoleByUserId] Find roles of account ID : " + userId);
		// Gives an empty list for an account with no roles; role names come back as stored,
		// duplicates included.
		return jdbcTemplate.queryForList(SQL_SELECT_BY_USER_ID, String.class, userId);
	}

	public void insertRole(int userId, String roleName) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[insertRole] Give role " + roleName + " to account ID : " + userId);
		// Only inserts; calling twice with the same pair adds a second row unless a table
		// constraint rejects it.
		jdbcTemplate.update(SQL_INSERT, userId, roleName);
	}
}
