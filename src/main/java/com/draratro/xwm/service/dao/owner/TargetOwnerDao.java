/*
 * Reads and replaces the ordered owner ids per user and owner type in the quoted TargetOwner
 * table. Reads return ids sorted by display_order. A replace deletes the user's rows of that type
 * and inserts the new list, using each id's list index as its display_order.
 */
package com.draratro.xwm.service.dao.owner;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The owners (switchers, panels) that a user's surfaces act on, per owner type, in order.
 */
@Repository
public class TargetOwnerDao {

	private static CustomLogger logger = new CustomLogger(TargetOwnerDao.class);

	private static final String TABLE_NAME_TARGET_OWNER = "\"WEBAPP.TargetOwner\"";

	private static final String SQL_SELECT = "SELECT owner_id FROM " + TABLE_NAME_TARGET_OWNER
			+ " WHERE user_id = ? AND owner_type_id = ? ORDER BY display_order";
	private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME_TARGET_OWNER + " WHERE user_id = ? AND owner_type_id = ?";
	private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME_TARGET_OWNER
			+ " (user_id, owner_type_id, owner_id, display_order) VALUES (?, ?, ?, ?)";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<Integer> findTargetOwnerIds(int userId, int ownerTypeId) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[findTargetOwnerIds] Find target owners of User ID : " + userId
				+ ", Owner type : " + ownerTypeId);
		// An empty list when nothing is saved; CommunicationManager then falls back to owner 1.
		return jdbcTemplate.queryForList(SQL_SELECT, Integer.class, userId, ownerTypeId);
	}

	@Transactional
	public void deleteAndInsertTargetOwnerIds(int userId, int ownerTypeId, List<Integer> ownerIds) throws DataAccessException {
		logger.debug(LogMarkerId.INFO, "[deleteAndInsertTargetOwnerIds] Replace target owners of User ID : " + userId
				+ ", Owner type : " + ownerTypeId + " with " + ownerIds);
		jdbcTemplate.update(SQL_DELETE, userId, ownerTypeId);
		for (int i = 0; i < ownerIds.size(); i++) {
			// The list index becomes display_order: [7, 2] stores 7 with order 0 and 2 with order
			// 1, so the next read returns [7, 2]; an empty list leaves no rows of that type.
			jdbcTemplate.update(SQL_INSERT, userId, ownerTypeId, ownerIds.get(i), i);
		}
	}
}
