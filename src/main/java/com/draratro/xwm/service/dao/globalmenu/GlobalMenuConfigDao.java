/*
 * Stores a user's menu layout in two quoted tables: global menus with a display flag and position,
 * and sub menus keyed by user and global menu. Both are read back sorted by display_order. Saving
 * means deleting all of the user's rows and inserting them again one row per call. No method here
 * opens a transaction, so a caller that needs the delete and the inserts to be atomic has to
 * supply one.
 */
package com.draratro.xwm.service.dao.globalmenu;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The saved order of each user's global menus (with their display flag) and of the sub menus
 * under each global menu.
 */
@Repository
public class GlobalMenuConfigDao {

	private static CustomLogger logger = new CustomLogger(GlobalMenuConfigDao.class);

	private static final String TABLE_NAME_GLOBAL_MENU = "\"WEBAPP.GlobalMenuConfig\"";
	private static final String TABLE_NAME_SUB_MENU = "\"WEBAPP.SubMenuConfig\"";

	/**
	 * count(*) always returns one row, so a single query answers whether any config exists.
	 */
	private static final String SQL_COUNT_GLOBAL_MENU = "SELECT count(*) FROM " + TABLE_NAME_GLOBAL_MENU + " WHERE user_id = ?";
	private static final String SQL_SELECT_GLOBAL_MENU = "SELECT global_menu_id, display, display_order FROM "
			+ TABLE_NAME_GLOBAL_MENU + " WHERE user_id = ? ORDER BY display_order";
	private static final String SQL_SELECT_SUB_MENU = "SELECT sub_menu_id FROM " + TABLE_NAME_SUB_MENU
			+ " WHERE user_id = ? AND global_menu_id = ? ORDER BY display_order";
	private static final String SQL_INSERT_GLOBAL_MENU = "INSERT INTO " + TABLE_NAME_GLOBAL_MENU
			+ " (user_id, global_menu_id, display, display_order) VALUES (?, ?, ?, ?)";
	private static final String SQL_INSERT_SUB_MENU = "INSERT INTO " + TABLE_NAME_SUB_MENU
			+ " (user_id, global_menu_id, sub_menu_id, display_order) VALUES (?, ?, ?, ?)";
	private static final String SQL_DELETE_GLOBAL_MENU = "DELETE FROM " + TABLE_NAME_GLOBAL_MENU + " WHERE user_id = ?";
	private static final String SQL_DELETE_SUB_MENU = "DELETE FROM " + TABLE_NAME_SUB_MENU + " WHERE user_id = ?";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public boolean existGlobalMenuConfigs(int userId) throws DataAccessException {
		// For example, 3 saved rows give true and 0 rows give false; the count is never null, so
		// unboxing is safe.
		return jdbcTemplate.queryForObject(SQL_COUNT_GLOBAL_MENU, Integer.class, userId) > 0;
	}

	public List<GlobalMenuConfig> findGlobalMenuConfigs(int userId) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findGlobalMenuConfigs] Find global menu config of User ID : " + userId);
		// One GlobalMenuConfig is built per row in display_order, hidden menus (display false)
		// included.
		return jdbcTemplate.query(SQL_SELECT_GLOBAL_MENU, (rs, rowNum) -> new GlobalMenuConfig(
				rs.getInt("global_menu_id"), rs.getBoolean("display"), rs.getInt("display_order")), userId);
	}

	public List<Integer> findSubMenuIds(int userId, int globalMenuId) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findSubMenuIds] Find sub menu config of User ID : " + userId
				+ ", Global menu ID : " + globalMenuId);
		// Sub menu ids in display_order; an empty list when that global menu has none saved.
		return jdbcTemplate.queryForList(SQL_SELECT_SUB_MENU, Integer.class, userId, globalMenuId);
	}

	public void insertGlobalMenuConfig(int userId, int globalMenuId, boolean display, int order) throws DataAccessException {
		// The position is stored in the display_order column, which is what the reads sort on.
		jdbcTemplate.update(SQL_INSERT_GLOBAL_MENU, userId, globalMenuId, display, order);
	}

	public void insertSubMenuConfig(int userId, int globalMenuId, int subMenuId, int order) throws DataAccessException {
		jdbcTemplate.update(SQL_INSERT_SUB_MENU, userId, globalMenuId, subMenuId, order);
	}

	public void deleteMenuConfigs(int userId) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[deleteMenuConfigs] Delete menu config of User ID : " + userId);
		// Both deletes filter by user id only, so all of the user's sub menus go first, then all
		// of the user's global menus.
		jdbcTemplate.update(SQL_DELETE_SUB_MENU, userId);
		jdbcTemplate.update(SQL_DELETE_GLOBAL_MENU, userId);
	}
}
