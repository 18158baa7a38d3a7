/*
 * Runs parameterized JdbcTemplate SQL on the quoted account table. Lookups map rows onto Account
 * by column name, and the update methods turn the affected-row count into a boolean.
 */
package com.draratro.xwm.service.dao.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AccountDao {

	private static CustomLogger logger = new CustomLogger(AccountDao.class);

	/**
	 * The double quotes make "WEBAPP.Account" one identifier, with the dot part of the name, not a
	 * schema and table pair.
	 */
	private static final String TABLE_NAME_ACCOUNT = "\"WEBAPP.Account\"";

	/**
	 * Selects only id and username, never the password hash, ordered by id.
	 */
	private static final String SQL_SELECT_ALL_USERNAME = "SELECT id, username FROM " + TABLE_NAME_ACCOUNT + " ORDER BY id";
	private static final String SQL_SELECT_BY_USERNAME =
			"SELECT id, username, password FROM " + TABLE_NAME_ACCOUNT + " WHERE username = ?";
	private static final String SQL_INSERT =
			"INSERT INTO " + TABLE_NAME_ACCOUNT + " (username, password) VALUES (?, ?) RETURNING id";
	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME_ACCOUNT + " WHERE id = ?";
	private static final String SQL_UPDATE_USERNAME = "UPDATE " + TABLE_NAME_ACCOUNT + " SET username = ? WHERE id = ?";
	private static final String SQL_UPDATE_PASSWORD = "UPDATE " + TABLE_NAME_ACCOUNT + " SET password = ? WHERE id = ?";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Each map holds the id and username columns; an empty list means no account exists, which is
	 * what TableInitializer checks.
	 */
	public List<Map<String, Object>> findAllUserName() throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findAllUserName] Find all account ID and name");
		return jdbcTemplate.queryForList(SQL_SELECT_ALL_USERNAME);
	}

	/**
	 * @return the account of that login name, or null when there is none
	 */
	public Account findAccountByUsername(String username) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findAccountByUsername] Find account : " + username);
		// BeanPropertyRowMapper fills id, username and password through the setters by column
		// name; if several rows share the name, the first row returned is used.
		List<Account> accounts = jdbcTemplate.query(SQL_SELECT_BY_USERNAME,
				new BeanPropertyRowMapper<Account>(Account.class), username);
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	/**
	 * @return the new account's id
	 */
	public int insertAccount(String username, String passwordHash) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[insertAccount] Insert account : " + username);
		// RETURNING id makes the insert yield one row, read as Integer; queryForObject throws if
		// no row or more than one comes back.
		return jdbcTemplate.queryForObject(SQL_INSERT, Integer.class, username, passwordHash);
	}

	public void deleteAccount(int id) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[deleteAccount] Delete account ID : " + id);
		// An id with no row deletes nothing and raises no error, because the affected count is
		// ignored.
		jdbcTemplate.update(SQL_DELETE, id);
	}

	/**
	 * @return false when no account has the id
	 */
	public boolean updateUsername(int id, String username) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[updateUsername] Update name of account ID : " + id);
		// An update touching one row gives true; an unknown id updates 0 rows and gives false.
		return jdbcTemplate.update(SQL_UPDATE_USERNAME, username, id) == 1;
	}

	/**
	 * @return false when no account has the id
	 */
	public boolean updatePassword(int id, String passwordHash) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[updatePassword] Update password of account ID : " + id);
		return jdbcTemplate.update(SQL_UPDATE_PASSWORD, passwordHash, id) == 1;
	}
}
