/*
 * Spring MVC controller under /virtual-shotbox, open only to authenticated users, that lists,
 * reads, creates, renames, replaces and deletes virtual shotbox setups and stores which setup is
 * the current one for the logged-in user. Each handler logs the request, then makes one call on
 * the injected DAO. The handlers that deal with the caller's own selection take the account id
 * from the authenticated principal. Any DataAccessException is turned into an application
 * exception by looking at its root cause. The numeric id of that exception is a per-operation base
 * constant plus an offset: 0x00 for a failed connection, 0x01 for a missing table, 0x02 for a
 * missing item, 0x03 for a duplicate and 0xFFFF for anything else.
 */
package com.draratro.xwm.web.controller.virtualshotbox;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.TableDefinitions;
import com.draratro.xwm.service.dao.virtualshotbox.VirtualShotboxDao;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBSetup;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.DBConnectionFailedException;
import com.draratro.xwm.web.controller.common.exception.InputValidationErrorException;
import com.draratro.xwm.web.controller.common.exception.ItemIsAlreadyExistException;
import com.draratro.xwm.web.controller.common.exception.ItemNotFoundtException;
import com.draratro.xwm.web.controller.common.exception.TableNotFoundException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;
import com.draratro.xwm.web.controller.virtualshotbox.model.SetupInfo;

import java.net.ConnectException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Virtual Shotbox Controller
 *
 */
@Controller
@RequestMapping("/virtual-shotbox")
@PreAuthorize("isAuthenticated()")
public class VirtualShotboxController {

	/**
	 * Static, so one logger is shared by every request this controller handles.
	 */
	private static CustomLogger logger = new CustomLogger(VirtualShotboxController.class);

	/**
	 * データベースアクセス時のDAOクラス
	 */
	@Autowired
	private VirtualShotboxDao dao;

	/**
	 * GET : "/virtual-shotbox/setup-list"<br/>
	 *
	 * Get list instances of SetupInfo which like Virtual Shotbox setup which name whether current exists.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @return list instances of SetupInfo
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup-list",
			method = RequestMethod.GET,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public List<SetupInfo> getSetupList(Principal principal, Locale locale) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[getSetupList] Access to \"/virtual-shotbox/setup-list\". Get Virtual Shotbox Setup data list"
				);

		// -1 is the "no current setup" marker; it stays at -1 when the user has no stored
		// selection.
		int setupId = -1;

		// 全件のVSBSetupを取得
		List<VSBSetup> setupList = null;
		try {
			// All setups are loaded before the user's selection, so a failure here aborts the
			// request before the user lookup runs.
			setupList = this.dao.findAllVSBSetupIdAndName();
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[getSetupList] Failed to get VSB Setup data list");
			e.printStackTrace();
			// Base id for errors in the setup-list query; for example, a missing table is reported
			// as this base + 0x01 and an unrecognised failure as this base + 0xFFFF.
			final int errorMenuType = -1845493760;

			// If getRootCause() returns null, neither instanceof test matches and the else branch
			// throws UnknownException.
			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				// SQLSTATE 42P01 means the queried table does not exist.
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		// Assumes the principal is an Authentication whose principal is a CustomUserDetails; any
		// other type fails with ClassCastException here.
		CustomUserDetails user = (CustomUserDetails) ((Authentication) principal).getPrincipal();
		int userId = user.getAccount().getId();

		// ログインユーザのSetupIdを取得
		try {
			setupId = this.dao.findVSBSetupIdByUserId(userId);
		} catch (EmptyResultDataAccessException e) {
			// No row simply means the user has not chosen a setup: the error is only logged,
			// setupId keeps -1, and the list is still returned. This catch has to come before the
			// DataAccessException catch because EmptyResultDataAccessException is a subclass of
			// it.
			logger.debug(LogMarkerId.INFO, "[getSetupList] VSB Setup ID for User ID " + userId + " is not found");
			e.printStackTrace();
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[getSetupList] Failed to get VSB Setup ID for User ID : " + userId);
			e.printStackTrace();
			// A different base from the list query, and the missing table is reported as the user
			// table, because this query reads the user's selection.
			final int errorMenuType = -1862270976;

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_USER);
				} else {

					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {

				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {

				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		List<SetupInfo> result = new ArrayList<SetupInfo>();
		// Marks the entry whose id equals the user's selection. For example, setups 1, 2 and 3
		// with setupId 2 give current flags false, true and false; with setupId -1, only a setup
		// whose id is -1 could be marked.
		for (VSBSetup temp : setupList) {
			result.add(new SetupInfo(temp.getId(), temp.getName(), temp.getId() == setupId));
		}

		return result;
	}

	/**
	 * PUT : "/virtual-shotbox/setup-list"<br/>
	 *
	 * Set current Virtual Shotbox setup data to DB.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param setupList Setup list
	 * @return Input value
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup-list",
			method = RequestMethod.PUT,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public List<SetupInfo> updateSetupList(Principal principal, Locale locale, @RequestBody List<SetupInfo> setupList) throws BaseApplicationException {
		// The user id is read first so it can appear in the log line.
		CustomUserDetails user = (CustomUserDetails) ((Authentication) principal).getPrincipal();
		int userId = user.getAccount().getId();
		logger.info(
				LogMarkerId.USER_INPUT,
				"[updateSetupList] Access to \"/virtual-shotbox/setup-list\". Set Virtual Shotbox Setup data for User ID : " + userId
				);

		// 入力パラメータから選択しているセットアップ情報を取得。
		int setupId = -1;
		// Only the first entry marked current counts. For example, with ids 3, 5 and 7 flagged
		// false, true and true, setupId becomes 5 and 7 is ignored.
		for (SetupInfo temp : setupList) {
			if (temp.isCurrent()) {
				setupId = temp.getId();
				break;
			}
		}

		// 選択されているセットアップがある場合のみ更新する
		if (setupId != -1) {
			// Reached only when some entry was marked current; otherwise nothing is written.
			final int errorMenuType = -1862205440;

			try {
				// Replaces the user's stored selection with setupId, removing the old row and
				// inserting the new one.
				this.dao.deleteAndInsertVSBUser(userId, setupId);
			} catch (CannotCreateTransactionException | DataAccessException e) {
				logger.warn(LogMarkerId.USER_INPUT, "[updateSetupList] Failed to update current VSB Setup data for User ID : " + userId);
				e.printStackTrace();

				// Both caught types expose getRootCause(), so one branch classifies either kind of
				// failure.
				if (e.getRootCause() instanceof SQLException) {
					String stateCode = ((SQLException) e.getRootCause()).getSQLState();
					if ("42P01".equals(stateCode)) {
						throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_USER);
					} else if ("23503".equals(stateCode)) {
						// SQLSTATE 23503 is a foreign-key violation, meaning setupId does not name
						// an existing setup, so it is reported as a missing setup keyed by that
						// id.
						throw new ItemNotFoundtException(errorMenuType + 0x02, Integer.toString(setupId), TableDefinitions.VSB_SETUP);
					} else {
						throw new UnknownException(errorMenuType + 0xFFFF);
					}
				} else if (e.getRootCause() instanceof ConnectException) {

					throw new DBConnectionFailedException(errorMenuType + 0x00);
				} else {

					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			}
		}

		// Returns the request body unchanged, even when no entry was current and nothing was
		// stored.
		return setupList;
	}

	/**
	 * Validation check of name is within an acceptable range.<br/>
	 *
	 * @param setupName Setup name
	 * @return Error info
	 */
	private int validateSetupName(String setupName) {
		// 名前は1文字以上、30文字以内
		if ((setupName != null) && (1 <= setupName.length()) && (setupName.length() <= 30)) {
			// 0 signals a valid name: non-null and 1 to 30 UTF-16 chars long.
			return 0;
		}

		// The failure value is used directly as the message id of InputValidationErrorException.
		// For example, "" or a 31-character name both return it.
		return -1844379664;
	}

	/**
	 * PUT : "/virtual-shotbox/setup-list/{id}"<br/>
	 *
	 * Update Virtual Shotbox setup data.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param setupInfo Input value
	 * @param id Update Setup ID
	 * @return Update value
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup-list/{id}",
			method = RequestMethod.PUT,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public SetupInfo updateSetupName(Principal principal, Locale locale, @RequestBody SetupInfo setupInfo, @PathVariable("id") int id) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[updateSetupName] Access to \"/virtual-shotbox/setup-list/" + id + "\". Update Virtual Shotbox Setup data name."
				);

		// Base id for rename errors; 0x02 and 0x03 are used here for a missing setup and a
		// duplicate name.
		final int errorMenuType = -1845231616;
		// The path names the setup to rename.
		setupInfo.setId(id);

		// Validation runs before any database access, so an invalid name never reaches the DAO.
		int validateResult = validateSetupName(setupInfo.getName());
		if (validateResult != 0) {
			throw new InputValidationErrorException(validateResult, "Setup Name");
		}

		// SetupIDを元にデータ更新
		SetupInfo result;
		try {
			// A false return means no row was updated, which is reported as a missing setup keyed
			// by the path id.
			if (this.dao.updateVSBSetupName(setupInfo.getId(), setupInfo.getName())) {
				result = setupInfo;
			} else {
				throw new ItemNotFoundtException(errorMenuType + 0x02, Integer.toString(setupInfo.getId()), TableDefinitions.VSB_SETUP);
			}
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[updateSetupName] Failed to update setup data name");
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				// SQLSTATE 23505 is a unique-constraint violation, meaning another setup already
				// has this name.
				if ("23505".equals(stateCode)) {
					throw new ItemIsAlreadyExistException(errorMenuType + 0x03, setupInfo.getName(), TableDefinitions.VSB_SETUP);
				} else if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		// Returns the request object with its id taken from the path.
		return result;
	}

	/**
	 * DELETE : "/virtual-shotbox/setup/{id}"<br/>
	 *
	 * Delete VSBSetup data from DB.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param id Delete Setup ID
	 * @return NoContent
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup/{id}",
			method = RequestMethod.DELETE,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public ResponseEntity<HttpStatus> deleteVSBSetupForId(Principal principal, Locale locale, @PathVariable("id") int id) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[deleteVSBSetupForId] Access to \"/virtual-shotbox/setup/" + id + "\". Delete Virtual Shotbox Setup data for Setup ID : " + id
				);

		try {
			// Any value returned by the DAO is not checked, so an id that matches no setup still
			// ends in 204.
			this.dao.deleteVSBSetup(id);
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[deleteVSBSetupForId] Failed to delete setup");
			e.printStackTrace();
			// Base id for delete errors; only the connection, missing-table and unknown cases are
			// produced.
			final int errorMenuType = -1845362688;

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else {

					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {

				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {

				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		// 204 with no body whenever the delete call returns without throwing.
		return new ResponseEntity<HttpStatus>(HttpStatus.NO_CONTENT);
	}

	/**
	 * GET : "/virtual-shotbox/setup/{id}"<br/>
	 *
	 * Get Virtual Shotbox setup data.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param id Take Out Setup ID
	 * @return Setup data instance
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup/{id}",
			method = RequestMethod.GET,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public VSBSetup getVSBSetupForId(Principal principal, Locale locale, @PathVariable("id") int id) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[getVSBSetupForId] Access to \"/virtual-shotbox/setup/" + id + "\". Get Virtual Shotbox Setup data for Setup ID : " + id
				);

		// The same base as the setup-list query in getSetupList, so both operations report
		// identical ids for the same failure kind.
		final int errorMenuType = -1845493760;

		// SetupIDを元にデータ取得
		VSBSetup result;
		try {
			result = this.dao.findVSBSetupBySetupId(id);
			// A null result becomes a missing-item error (base + 0x02) keyed by the requested id.
			if (result == null) {
				logger.warn(LogMarkerId.OUTPUT, "[getVSBSetupForId] VSB Setup data does not found for Setup ID : " + id);
				throw new ItemNotFoundtException(errorMenuType + 0x02, Integer.toString(id), TableDefinitions.VSB_SETUP);
			}
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[getVSBSetupForId] Failed to get VSB Setup data for ID : " + id);
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		return result;
	}

	/**
	 * GET : "/virtual-shotbox/setup/current"<br/>
	 *
	 * Get current Virtual Shotbox setup data.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @return Setup data instance
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup/current",
			method = RequestMethod.GET,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public VSBSetup getVSBSetup(Principal principal, Locale locale) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[getVSBSetup] Access to \"/virtual-shotbox/setup/\". Get current Virtual Shotbox Setup data"
				);

		// ログインユーザのIDを取得
		CustomUserDetails user = (CustomUserDetails) ((Authentication) principal).getPrincipal();
		int userId = user.getAccount().getId();

		// The same base as the user-selection lookup in getSetupList, whose missing-table case
		// also names the user table.
		final int errorMenuType = -1862270976;

		VSBSetup result;
		try {
			result = this.dao.findVSBSetupByUserId(userId);
			// Null means the user has no current setup; the not-found error is keyed by the user
			// id, not a setup id.
			if (result == null) {
				logger.info(LogMarkerId.OUTPUT, "[getVSBSetup] VSB Setup data does not found for User ID : " + userId);
				throw new ItemNotFoundtException(errorMenuType + 0x02, Integer.toString(userId), TableDefinitions.VSB_SETUP);
			}
		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[getVSBSetup] Failed to get VSB Setup data for User ID : " + userId);
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_USER);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		return result;
	}

	/**
	 * POST : "/virtual-shotbox/setup"<br/>
	 *
	 * Create Virtual Shotbox setup.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param setup Input value
	 * @return Inserted value
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup",
			method = RequestMethod.POST,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public VSBSetup createVSBSetup(Principal principal, Locale locale, @RequestBody VSBSetup setup) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[createVSBSetup] Access to \"/virtual-shotbox/setup\". Create Virtual Shotbox Setup data (name : " + setup.getName() + ")"
				);

		try {
			// Only the missing-table, connection and unknown cases are mapped, so a duplicate name
			// or other constraint failure ends up as UnknownException.
			this.dao.insertNewVSBSetup(setup);
		} catch (CannotCreateTransactionException | DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[createVSBSetup] Failed to create setup");
			e.printStackTrace();
			// Base id for creation errors.
			final int errorMenuType = -1845428224;

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		// Returns the same object that was passed to the DAO.
		return setup;
	}

	/**
	 * PUT : "/virtual-shotbox/setup/{id}"<br/>
	 *
	 * Update Virtual Shotbox setup data.<br/>
	 *
	 * @param principal Authentication
	 * @param locale Locale
	 * @param setup Input value
	 * @param id Updating Setup ID
	 * @return Input value
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/setup/{id}",
			method = RequestMethod.PUT,
			headers = "Accept=application/xml, application/json"
			)
	@ResponseBody
	public VSBSetup updateVSBSetup(Principal principal, Locale locale, @RequestBody VSBSetup setup, @PathVariable("id") int id) throws BaseApplicationException {
		logger.info(
				LogMarkerId.USER_INPUT,
				"[updateVSBSetup] Access to \"/virtual-shotbox/setup/" + id + "\". Update Virtual Shotbox Setup data for Setup ID : " + id
				);

		// The path names the setup to replace.
		setup.setId(id);
		try {
			// Replaces the whole setup stored under the path id by deleting it and inserting the
			// request body.
			this.dao.deleteAndInsertVSBSetup(setup);

		} catch (CannotCreateTransactionException | DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[updateVSBSetup] Failed to update setup");
			e.printStackTrace();
			// Base id for replace errors.
			final int errorMenuType = -1845297152;

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException(errorMenuType + 0x01, TableDefinitions.VSB_SETUP);
				} else if ("23503".equals(stateCode)) {
					// Unlike the other not-found cases, this one is keyed by the setup name rather
					// than its id.
					throw new ItemNotFoundtException(errorMenuType + 0x02, setup.getName(), TableDefinitions.VSB_SETUP);
				} else {
					throw new UnknownException(errorMenuType + 0xFFFF);
				}
			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException(errorMenuType + 0x00);
			} else {
				throw new UnknownException(errorMenuType + 0xFFFF);
			}
		}

		// Returns the request object with its id overwritten by the path id.
		return setup;
	}
}
