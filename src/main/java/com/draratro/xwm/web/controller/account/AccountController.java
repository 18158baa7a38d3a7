/*
 * Serves the account-management endpoints under the menu-setup accounts path: listing accounts,
 * creating one, deleting one, and changing a username or password. Each handler logs the call and
 * checks its input with the shared username and password validators or with role and session
 * lookups. It then calls the account DAO. Database failures are caught as Spring
 * DataAccessException and mapped, by the root cause's SQL state or connection error, onto
 * application exceptions. Each exception carries a handler-specific error base plus a fixed
 * offset: 0 for a lost connection, 1 for a missing table, 3 for a duplicate and 65535 for anything
 * else.
 */
package com.draratro.xwm.web.controller.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.TableDefinitions;
import com.draratro.xwm.service.dao.account.Account;
import com.draratro.xwm.service.dao.account.AccountDao;
import com.draratro.xwm.service.dao.account.RoleDao;
import com.draratro.xwm.service.security.AccountRole;
import com.draratro.xwm.web.controller.account.model.EditNameRequestModel;
import com.draratro.xwm.web.controller.account.model.EditPasswordRequestModel;
import com.draratro.xwm.web.controller.common.exception.AdminAccountIsUndeletableException;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.DBConnectionFailedException;
import com.draratro.xwm.web.controller.common.exception.InputValidationErrorException;
import com.draratro.xwm.web.controller.common.exception.ItemIsAlreadyExistException;
import com.draratro.xwm.web.controller.common.exception.ItemNotFoundtException;
import com.draratro.xwm.web.controller.common.exception.LoggedInAccountIsUndeletableException;
import com.draratro.xwm.web.controller.common.exception.TableNotFoundException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(AccountController.MS_URL_ACCOUNT)
public class AccountController {

	private static CustomLogger logger = new CustomLogger(AccountController.class);

	/**
	 * Base path for every handler here; it is also concatenated into each debug log line so the
	 * log shows the full URL that was hit.
	 */
	public static final String MS_URL_ACCOUNT = "/menu-setup/accounts";

	/**
	 * Supplies account rows: listing names, inserting, deleting, and updating names and password
	 * hashes.
	 */
	@Autowired
	private AccountDao dao;

	/**
	 * Used only to read the role names of an account, so that ADMIN accounts can be refused for
	 * deletion and renaming.
	 */
	@Autowired
	private RoleDao roleDao;

	/**
	 * Spring Security's registry of active sessions; isLoggedInAccount scans its principals to
	 * stop an account in use from being deleted.
	 */
	@Autowired
	private SessionRegistry sessionRegistry;

	/**
	 * RegEx for Username
	 *
	 * Alphanumeric and dot character
	 */
	private static final String REGEX_USERNAME = "^[a-z0-9\\.]+$";
	/**
	 * Compiled once and reused; only lowercase letters, digits and dots pass, so "John" is
	 * rejected while "john.doe" is accepted.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile(REGEX_USERNAME);

	/**
	 * RegEx for Password
	 *
	 * ASCII character (Half-width space ~ '~')
	 */
	private static final String REGEX_PASSWORD_ASCII = "^[\\u0020-\\u007E]+$";
	/** 1 or more alphabets */
	private static final String REGEX_PASSWORD_ALPHABETIC = ".*[a-zA-Z].*";
	/** 1 or more numbers */
	private static final String REGEX_PASSWORD_NUMBER = ".*[0-9].*";

	/**
	 * These three patterns are applied by validatePassword; matches() tests the whole string, so
	 * the alphabetic and number patterns need the surrounding .* to find one such character
	 * anywhere.
	 */
	private static final Pattern PATTERN_PASSWORD_ASCII = Pattern.compile(REGEX_PASSWORD_ASCII);
	private static final Pattern PATTERN_PASSWORD_ALPHABETIC = Pattern.compile(REGEX_PASSWORD_ALPHABETIC);
	private static final Pattern PATTERN_PASSWORD_NUMBER = Pattern.compile(REGEX_PASSWORD_NUMBER);

	/**
	 * Get all account ID and Name.
	 *
	 * @return
	 * @throws BaseApplicationException
	 */
	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public List<Map<String, Object>> getAccountList() throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT, "[getAccountList] Access to \"" + MS_URL_ACCOUNT + "\". Get account list.");

		try {
			// Returned as-is, so the response body is the DAO's list of maps with no conversion
			// here.
			List<Map<String, Object>> accountList = dao.findAllUserName();
			logger.debug(LogMarkerId.INFO, "[getAccountList] Number of account is " + accountList.size());

			return accountList;

		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[getAccountList] Failed to get account list");
			e.printStackTrace();

			// Error codes for this handler are errorBase plus an offset; each handler has its own
			// base, so the same offset can be told apart by endpoint.
			int errorBase = -2130706432;
			// getRootCause gives the innermost cause, or null when there is none; in that case
			// neither instanceof test matches and the final else yields UnknownException.
			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				// SQL state 42P01 is PostgreSQL's undefined-table state, reported as the account
				// table missing; any other SQL state falls through to the generic code.
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException((errorBase + 1), TableDefinitions.ACCOUNT);
				}
				throw new UnknownException((errorBase + 65535));

			} else if (e.getRootCause() instanceof ConnectException) {
				// A ConnectException at the root means the database could not be reached at all.
				throw new DBConnectionFailedException((errorBase + 0));
			} else {
				throw new UnknownException((errorBase + 65535));
			}
		}
	}

	/**
	 * Check the username is invalid or not.
	 *
	 * A username is invalid if a username length < 1 or > 30, or a username does
	 * not match {@link PATTERN_USERNAME}
	 *
	 * @param username checked username
	 * @return only returns 0 if the username is valid
	 */
	private int validateUsername(String username) {
		// Length is checked before the pattern, so an empty string fails here, and a null username
		// throws NullPointerException from length() instead of returning a code. Example: "a.b"
		// has length 3 and matches, giving 0; a 31-character name fails whatever its content.
		if ((1 <= username.length()) && (username.length() <= 30)) {
			if (PATTERN_USERNAME.matcher(username).matches()) {
				return 0;
			}
		}
		// One non-zero code covers both bad length and bad characters, so callers cannot tell
		// which rule failed.
		return -2129592336;
	}

	/**
	 * Check the password is invalid or not.
	 *
	 * A password is invalid if a password is not ASCII characters, or a password
	 * length < 8 or > 100, or a password does not contain at least one number and
	 * one alphabet
	 *
	 * @param password checked password
	 * @return only returns 0 if the password is valid
	 */
	private int validatePassword(String password) {
		// The ASCII check runs first, so the empty string (rejected by the + in the pattern) and
		// any string with a character such as 'é' get this code before length or content are
		// examined.
		if (!PATTERN_PASSWORD_ASCII.matcher(password).matches()) {
			return -2129526800;
		}
		// Length of at least 8, at least one digit and at least one letter must all hold; e.g.
		// "abcdefgh" has no digit and "abc1234" is only 7 long, so both get the code in the else
		// branch.
		if ((8 <= password.length()) && PATTERN_PASSWORD_NUMBER.matcher(password).matches()
				&& PATTERN_PASSWORD_ALPHABETIC.matcher(password).matches()) {

			// The upper bound is tested only after the composition rules pass, so a 101-character
			// password of letters only returns the composition code, not this length code.
			if (password.length() > 100) {
				return -2129395728;
			}
		} else {
			return -2129461264;
		}
		// Example: "abc12345" is ASCII, 8 long, and has a letter and a digit, so it reaches here
		// and returns 0.
		return 0;
	}

	/**
	 * Create the new account
	 *
	 * A username must not be "serviceadmin". A password must use a BCrypt algorithm for
	 * encryption in DB
	 *
	 * @param newAccount a account information for creating in DB
	 * @return the new account including ID
	 * @throws BaseApplicationException
	 */
	@RequestMapping(method = RequestMethod.POST, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public Account createAccount(@RequestBody Account newAccount) throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT,
				"[createAccount] Access to \"" + MS_URL_ACCOUNT + "\". Create account : " + newAccount.getUsername());

		// Base for this handler's error codes; the reserved-name check and a database unique
		// violation both use offset 3.
		int errorBase = -2130640896;
		// The reserved name is refused before any validation or database work and reported as
		// already existing, so the client cannot tell it from a real duplicate.
		if (newAccount.getUsername().equals("serviceadmin")) {
			throw new ItemIsAlreadyExistException((errorBase + 3), newAccount.getUsername(), TableDefinitions.ACCOUNT);
		}

		// Username is validated before password, so when both are bad the client sees only the
		// username error; the validator's code becomes the exception's code.
		int returnCode = validateUsername(newAccount.getUsername());
		if (returnCode != 0) {
			throw new InputValidationErrorException(returnCode, "Username");
		}
		returnCode = validatePassword(newAccount.getPassword());
		if (returnCode != 0) {
			throw new InputValidationErrorException(returnCode, "Password");
		}

		try {
			// Only the BCrypt hash reaches the DAO; each encode uses a fresh random salt, so two
			// accounts with the same password get different stored strings.
			int newId = dao.insertAccount(newAccount.getUsername(),
					new BCryptPasswordEncoder().encode(newAccount.getPassword()));
			// The id generated by the insert is copied onto the request object, which is then
			// returned as the response.
			newAccount.setId(newId);

			return newAccount;

		} catch (CannotCreateTransactionException | DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[createAccount] Failed to insert account");
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				// 23505 is the unique-violation state, raised here when the username is already
				// taken.
				if ("23505".equals(stateCode)) {
					throw new ItemIsAlreadyExistException((errorBase + 3), newAccount.getUsername(),
							TableDefinitions.ACCOUNT);
				} else if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException((errorBase + 1), TableDefinitions.ACCOUNT);
				}
				throw new UnknownException((errorBase + 65535));

			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException((errorBase + 0));
			} else {
				throw new UnknownException((errorBase + 65535));
			}
		}
	}

	/**
	 * Check given account ID is logged-in or not
	 *
	 * @param id target account ID
	 * @return returns true if a given account ID is logged-in
	 */
	private boolean isLoggedInAccount(int id) {
		// Every principal held by the registry is scanned, and principals that are not Spring
		// Security User objects are ignored.
		List<Object> allPrincipals = sessionRegistry.getAllPrincipals();
		// The id is compared as its decimal string against each User's username, so id 7 matches a
		// principal whose username is "7".
		String strId = Integer.toString(id);
		for (Object principal : allPrincipals) {
			if (principal instanceof User) {
				if (strId.equals(((User) principal).getUsername())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Delete the account of the specific ID.
	 *
	 * An account has ADMIN role can not be deleted, and the currently logged-in account can
     * not be deleted.
	 *
	 * @param id target account ID
	 * @return no contents
	 * @throws BaseApplicationException
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public ResponseEntity<HttpStatus> deleteAccount(@PathVariable("id") int id) throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT,
				"[deleteAccount] Access to \"" + MS_URL_ACCOUNT + "/" + id + "\". Delete account ID : " + id);

		int errorBase = -2130575360;
		try {
			// The role lookup runs inside the try, so a database failure here is mapped the same
			// way as one from the delete itself.
			List<String> roleNameList = roleDao.findRoleByUserId(id);
			// ADMIN accounts are refused with offset 32 before the session check, so an ADMIN
			// account that is also logged in gets this error, not the logged-in one.
			if (roleNameList.contains(AccountRole.ADMIN.roleName())) {
				throw new AdminAccountIsUndeletableException((errorBase + 32));
			}
			// Checked after the role test and before the delete, so a logged-in account's row is
			// never removed.
			if (isLoggedInAccount(id)) {
				logger.debug(LogMarkerId.USER_OUTPUT,
						"[deleteAccount] This account is currently in use, so it cannot be deleted.");
				throw new LoggedInAccountIsUndeletableException((errorBase + 40), id);
			}

			// The DAO's result is not inspected; when no exception is thrown the client receives
			// 204 No Content with an empty body.
			dao.deleteAccount(id);
			return new ResponseEntity<HttpStatus>(HttpStatus.NO_CONTENT);

		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[deleteAccount] Failed to delete account");
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException((errorBase + 1), TableDefinitions.ACCOUNT);
				}
				throw new UnknownException((errorBase + 65535));

			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException((errorBase + 0));
			} else {
				throw new UnknownException((errorBase + 65535));
			}
		}
	}

	/**
	 * Update username of the specific account.
	 *
	 * The ADMIN role account can not update.
	 *
	 * @param editName a new username of a specific ID account
	 * @return no contents
	 * @throws BaseApplicationException
	 */
	@RequestMapping(value = "/edit-name", method = RequestMethod.PUT, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public ResponseEntity<HttpStatus> updateUsername(@RequestBody EditNameRequestModel editName)
			throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT, "[updateUsername] Access to \"" + MS_URL_ACCOUNT
				+ "/edit-name\". (ID : " + editName.getId() + ", Name : " + editName.getUsername() + ")");

		int errorBase = -2130509824;
		try {
			List<String> roleNameList = roleDao.findRoleByUserId(editName.getId());
			// Renaming an ADMIN account is refused with offset 33 before the new name is even
			// validated.
			if (roleNameList.contains(AccountRole.ADMIN.roleName())) {
				throw new AdminAccountIsUndeletableException((errorBase + 33));
			}

			// The same username rules as account creation apply, and the validator's code is
			// passed through unchanged.
			int returnCode = validateUsername(editName.getUsername());
			if (returnCode != 0) {
				throw new InputValidationErrorException(returnCode, "Username");
			}

			// A false result from the DAO is treated as no row with this id, reported with offset
			// 2 and the id as text.
			boolean result = dao.updateUsername(editName.getId(), editName.getUsername());
			if (!result) {
				throw new ItemNotFoundtException((errorBase + 2), Integer.toString(editName.getId()),
						TableDefinitions.ACCOUNT);
			}
			return new ResponseEntity<HttpStatus>(HttpStatus.NO_CONTENT);

		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[updateUsername] Failed to update account");
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				// A unique violation here means another account already has the requested
				// username.
				if ("23505".equals(stateCode)) {
					throw new ItemIsAlreadyExistException((errorBase + 3), editName.getUsername(),
							TableDefinitions.ACCOUNT);
				} else if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException((errorBase + 1), TableDefinitions.ACCOUNT);
				}
				throw new UnknownException((errorBase + 65535));

			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException((errorBase + 0));
			} else {
				throw new UnknownException((errorBase + 65535));
			}
		}
	}

	/**
	 * Update password of the specific account
	 *
	 * @param editPassword a new password of the specific ID account
	 * @return no contents
	 * @throws BaseApplicationException
	 */
	@RequestMapping(value = "/edit-password", method = RequestMethod.PUT, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public ResponseEntity<HttpStatus> updatePassword(@RequestBody EditPasswordRequestModel editPassword)
			throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT, "[updatePassword] Access to \"" + MS_URL_ACCOUNT
				+ "/edit-password\". (ID : " + editPassword.getId() + ", Name : " + editPassword.getUsername()
				+ ", Password : ****)");

		int errorBase = -2130444288;
		// The password is validated before the try and before any lookup, so an invalid password
		// is rejected even for an id that does not exist; there is no ADMIN role check in this
		// handler.
		int returnCode = validatePassword(editPassword.getPassword());
		if (returnCode != 0) {
			throw new InputValidationErrorException(returnCode, "Password");
		}

		try {
			// Stored as a fresh BCrypt hash; the username in the request only appears in the log,
			// and the update is keyed by id alone.
			boolean result = dao.updatePassword(editPassword.getId(),
					new BCryptPasswordEncoder().encode(editPassword.getPassword()));
			// A false result from the DAO is reported as the id not found, with offset 2.
			if (!result) {
				throw new ItemNotFoundtException((errorBase + 2), Integer.toString(editPassword.getId()),
						TableDefinitions.ACCOUNT);
			}
			return new ResponseEntity<HttpStatus>(HttpStatus.NO_CONTENT);

		} catch (DataAccessException e) {
			logger.warn(LogMarkerId.USER_INPUT, "[updatePassword] Failed to update account");
			e.printStackTrace();

			if (e.getRootCause() instanceof SQLException) {
				String stateCode = ((SQLException) e.getRootCause()).getSQLState();
				if ("42P01".equals(stateCode)) {
					throw new TableNotFoundException((errorBase + 1), TableDefinitions.ACCOUNT);
				}
				throw new UnknownException((errorBase + 65535));

			} else if (e.getRootCause() instanceof ConnectException) {
				throw new DBConnectionFailedException((errorBase + 0));
			} else {
				throw new UnknownException((errorBase + 65535));
			}
		}
	}
}
