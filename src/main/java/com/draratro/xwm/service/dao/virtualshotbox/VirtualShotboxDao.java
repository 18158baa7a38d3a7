/*
 * Declares the persistence operations for Virtual Shotbox setups. They read a setup by its own id
 * or by a user's id, list setups, replace, insert, rename and delete them, and record which setup
 * a user has.
 */
package com.draratro.xwm.service.dao.virtualshotbox;

import com.draratro.xwm.service.dao.virtualshotbox.model.VSBSetup;

import java.util.List;

import org.apache.ibatis.transaction.TransactionException;
import org.springframework.dao.DataAccessException;

/**
 * Virtual Shotbox setups (Setup > Bank > Button > Command > Param) and each user's current setup.
 */
public interface VirtualShotboxDao {

	VSBSetup findVSBSetupBySetupId(final int setupId) throws DataAccessException;

	VSBSetup findVSBSetupByUserId(final int userId) throws DataAccessException;

	List<VSBSetup> findAllVSBSetupIdAndName() throws DataAccessException;

	List<VSBSetup> findAllVSBSetups();

	/**
	 * Takes a whole VSBSetup tree. Like deleteAndInsertVSBUser and insertNewVSBSetup, it also
	 * declares MyBatis's TransactionException besides DataAccessException.
	 */
	void deleteAndInsertVSBSetup(VSBSetup setup) throws DataAccessException, TransactionException;

	int findVSBSetupIdByUserId(final int userId) throws DataAccessException;

	void deleteAndInsertVSBUser(int userId, int setupId) throws DataAccessException, TransactionException;

	void deleteVSBSetup(final int setupId) throws DataAccessException;

	void insertNewVSBSetup(VSBSetup setup) throws DataAccessException, TransactionException;

	boolean updateVSBSetupName(int setupId, String setupName) throws DataAccessException;

	boolean initializeVSBSetup();
}
