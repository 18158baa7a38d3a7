/*
 * Stores and loads Virtual Shotbox setups, each a tree of banks, buttons, commands and command
 * params spread over five tables, plus a user table that maps a user id to one setup id. Reads run
 * one LEFT JOIN query across all levels and pass the flat rows to VSBExtractor, which rebuilds the
 * tree; a lighter row mapper serves id-and-name listings. Writes go top-down through
 * insertVSBSetupDetails, which inserts each level with RETURNING id and feeds that key to the
 * children's inserts. The transactional writers first take an exclusive table lock, so their
 * delete-then-insert or check-then-insert steps are not interleaved with other writers.
 * initializeVSBSetup seeds a sample setup through the same insert path when the tables look
 * untouched.
 */
package com.draratro.xwm.service.dao.virtualshotbox;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBBank;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBButton;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBCommand;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBCommandParam;
import com.draratro.xwm.service.dao.virtualshotbox.model.VSBSetup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.transaction.TransactionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring repository bean; both JDBC templates are injected by field.
 */
@Repository
public class VirtualShotboxDaoImpl implements VirtualShotboxDao {

	private static CustomLogger logger = new CustomLogger(VirtualShotboxDaoImpl.class);

	// Table names
	private static final String TABLE_NAME_USER = "\"WEBAPP.VSBUser\"";
	/**
	 * Each name is a quoted identifier, so the dot and the mixed case belong to one table name
	 * rather than forming a schema prefix; without the quotes the database would fold the case and
	 * read the part before the dot as a schema.
	 */
	private static final String TABLE_NAME_SETUP = "\"WEBAPP.VSBSetup\"";
	private static final String TABLE_NAME_BANK = "\"WEBAPP.VSBBank\"";
	/**
	 * Bank key sequence, read only by SQL_CHECK_INITIALIZED.
	 */
	private static final String TABLE_NAME_BANK_ID_SEQ = "\"WEBAPP.VSBBank_id_seq\"";
	private static final String TABLE_NAME_BUTTON = "\"WEBAPP.VSBButton\"";
	private static final String TABLE_NAME_COMMAND = "\"WEBAPP.VSBCommand\"";
	private static final String TABLE_NAME_PARAM = "\"WEBAPP.VSBCommandParam\"";

	// SQL statement
	private static final String SQL_SELECT_ALL_SETUP_ID_AND_NAME = 
			"SELECT id, name AS setup_name from " + TABLE_NAME_SETUP + " ORDER BY name;";
	/**
	 * Used by insertNewVSBSetup to find a free name; it is unordered because only membership is
	 * tested.
	 */
	private static final String SQL_SELECT_ALL_SETUP_NAME = "SELECT name AS setup_name from " + TABLE_NAME_SETUP + ";";
	/**
	 * Joins every level so there is one row per param, or one per deepest existing level when a
	 * branch has no children; the aliases give each level's id a distinct label for the
	 * extractor's column constants. With no ORDER BY, setup and child order follow whatever order
	 * the database returns.
	 */
	private static final String SQL_SELECT_ALL = "SELECT s.id, s.name AS setup_name, "
			+ "b.id AS bank_pkey, b.bank_id, b.name AS bank_name, "
			+ "t.id AS button_pkey, t.button_id, t.enable, t.label, t.font_size, t.width, t.height, t.image, t.key_code, "
			+ "c.id AS command_pkey, c.type, "
			+ "p.name AS param_name, p.value FROM " + TABLE_NAME_SETUP + " s LEFT JOIN " + TABLE_NAME_BANK + " b ON (s.id = b.setup_id) "
			+ "LEFT JOIN " + TABLE_NAME_BUTTON + " t ON (b.id = t.bank_id) "
			+ "LEFT JOIN " + TABLE_NAME_COMMAND + " c ON (t.id = c.button_id) "
			+ "LEFT JOIN " + TABLE_NAME_PARAM + " p ON (c.id = p.command_id)";
	/**
	 * Same column list as SQL_SELECT_ALL but rooted at the user table, so only the assigned setup
	 * comes back; sorting by bank_id then button_id makes the extractor add banks and buttons in
	 * that order.
	 */
	private static final String SQL_SELECT_BY_USER_ID = "SELECT s.id, s.name AS setup_name, "
			+ "b.id AS bank_pkey, b.bank_id, b.name AS bank_name, "
			+ "t.id AS button_pkey, t.button_id, t.enable, t.label, t.font_size, t.width, t.height, t.image, t.key_code, "
			+ "c.id AS command_pkey, c.type, "
			+ "p.name AS param_name, p.value FROM " + TABLE_NAME_USER + " u LEFT JOIN " + TABLE_NAME_SETUP + " s ON (u.setup_id = s.id) "
			+ "LEFT JOIN " + TABLE_NAME_BANK + " b ON (s.id = b.setup_id) "
			+ "LEFT JOIN " + TABLE_NAME_BUTTON + " t ON (b.id = t.bank_id) "
			+ "LEFT JOIN " + TABLE_NAME_COMMAND + " c ON (t.id = c.button_id) "
			+ "LEFT JOIN " + TABLE_NAME_PARAM + " p ON (c.id = p.command_id)"
			+ " WHERE u.user_id = :user_id ORDER BY b.bank_id, t.button_id";
	/**
	 * Filters the full join on one setup id, bound from COLUMN_SETUP_ID as the named parameter id.
	 */
	private static final String SQL_SELECT_BY_SETUP_ID = SQL_SELECT_ALL + "WHERE s.id = :id";
	/**
	 * Yields one setup_id per matching user row; findVSBSetupIdByUserId needs exactly one.
	 */
	private static final String SQL_SELECT_SETUP_ID_BY_USER_ID = "SELECT setup_id FROM " + TABLE_NAME_USER + " WHERE user_id = :user_id;";
	private static final String SQL_DELETE_SETUP = "DELETE FROM " + TABLE_NAME_SETUP + " WHERE id = :id";
	/**
	 * Removes only bank rows by setup_id; the setup row itself, and so its id and name, is kept by
	 * deleteAndInsertVSBSetup.
	 */
	private static final String SQL_DELETE_BANK = "DELETE FROM " + TABLE_NAME_BANK + " WHERE setup_id = :id";
	private static final String SQL_DELETE_USER = "DELETE FROM " + TABLE_NAME_USER + " WHERE user_id = :user_id";
	/**
	 * The setup id is bound as :id, reusing COLUMN_SETUP_ID as the parameter name.
	 */
	private static final String SQL_INSERT_USER =
			"INSERT INTO " + TABLE_NAME_USER + " (user_id, setup_id) VALUES(:user_id, :id);";
	/**
	 * RETURNING id makes the insert yield the generated key as a one-row result, which is why
	 * these inserts are run with queryForObject rather than update.
	 */
	private static final String SQL_INSERT_NEW_SETUP = 
			"INSERT INTO " + TABLE_NAME_SETUP + " (name) VALUES(:setup_name) RETURNING id";
	private static final String SQL_INSERT_BANK = 
			"INSERT INTO " + TABLE_NAME_BANK + " (setup_id, bank_id, name) VALUES(:id, :bank_id, :bank_name) RETURNING id;";
	/**
	 * Binds the bank's generated key as :bank_pkey, not the bank's own bank_id, so buttons attach
	 * to the bank row just inserted.
	 */
	private static final String SQL_INSERT_BUTTON =
			"INSERT INTO " + TABLE_NAME_BUTTON + " (bank_id, button_id, enable, label, font_size, width, height, image, key_code) "
			+ "VALUES(:bank_pkey, :button_id, :enable, :label, :font_size, :width, :height, :image, :key_code) RETURNING id;";
	private static final String SQL_INSERT_COMMAND =
			"INSERT INTO " + TABLE_NAME_COMMAND + " (button_id, type) VALUES(:button_pkey, :type) RETURNING id;";
	/**
	 * No RETURNING here: params are leaves, nothing needs their key, and update is enough.
	 */
	private static final String SQL_INSERT_PARAM =
			"INSERT INTO " + TABLE_NAME_PARAM + " (command_id, name, value) VALUES(:command_pkey, :param_name, :value);";
	private static final String SQL_UPDATE_SETUP_NAME =
			"UPDATE " + TABLE_NAME_SETUP + " SET name = :setup_name WHERE id = :id;";
	/**
	 * Evaluates false only when the setup table is empty and the bank id sequence still reports
	 * last_value 1; once the sequence has moved past 1, emptying the setup table later does not
	 * make initializeVSBSetup reseed the sample.
	 */
	private static final String SQL_CHECK_INITIALIZED =
			"SELECT (EXISTS (SELECT 1 FROM " + TABLE_NAME_SETUP + ") OR NOT EXISTS (SELECT 1 FROM " + TABLE_NAME_BANK_ID_SEQ + " WHERE last_value = 1));";

	// Column names
	private static final String COLUMN_USER_USER_ID = "user_id";
	/**
	 * These labels serve twice, as result column labels the extractor reads and as the named
	 * parameter names in the SQL above, so renaming one means changing the alias or placeholder
	 * together with the constant.
	 */
	private static final String COLUMN_SETUP_ID = "id";
	private static final String COLUMN_SETUP_NAME = "setup_name";
	private static final String COLUMN_BANK_PKEY = "bank_pkey";
	private static final String COLUMN_BANK_BANK_ID = "bank_id";
	private static final String COLUMN_BANK_NAME = "bank_name";
	private static final String COLUMN_BUTTON_PKEY = "button_pkey";
	private static final String COLUMN_BUTTON_BUTTON_ID = "button_id";
	private static final String COLUMN_BUTTON_ENABLE = "enable";
	private static final String COLUMN_BUTTON_LABEL = "label";
	private static final String COLUMN_BUTTON_FONT_SIZE = "font_size";
	private static final String COLUMN_BUTTON_WIDTH = "width";
	private static final String COLUMN_BUTTON_HEIGHT = "height";
	private static final String COLUMN_BUTTON_IMAGE = "image";
	private static final String COLUMN_BUTTON_KEY_CODE = "key_code";
	private static final String COLUMN_COMMAND_PKEY = "command_pkey";
	private static final String COLUMN_COMMAND_TYPE = "type";
	private static final String COLUMN_PARAM_NAME = "param_name";
	private static final String COLUMN_PARAM_VALUE = "value";

	// Lock statement
	private static final String SQL_LOCK_USER_TABLE = "LOCK TABLE " + TABLE_NAME_USER + " IN EXCLUSIVE MODE;";
	private static final String SQL_LOCK_SETUP_TABLES = "LOCK TABLE " + TABLE_NAME_SETUP + ","
			+ TABLE_NAME_BANK + "," + TABLE_NAME_BUTTON + ","
			+ TABLE_NAME_COMMAND + "," + TABLE_NAME_PARAM + " IN EXCLUSIVE MODE;";

	/**
	 * The plain template runs statements without parameters (locks, the initialization check, the
	 * name list); the named template handles the :name placeholders.
	 */
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private NamedParameterJdbcTemplate namedJdbcTemplate;

	/**
	 * Neither helper has fields of its own, and extractData keeps all its maps as locals, so one
	 * instance of each serves every call.
	 */
	private VSBExtractor extractor = new VSBExtractor();
	private VSBSetupRowMapper rowMapper = new VSBSetupRowMapper();

	@Override
	public VSBSetup findVSBSetupBySetupId(final int setupId) throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[findVSBSetupBySetupId] Find Virtual Shotbox Setup data where Setup ID : " + setupId);

		final MapSqlParameterSource param = new MapSqlParameterSource(COLUMN_SETUP_ID, setupId);
		// The extractor returns one VSBSetup per distinct setup id, so for a single id the list
		// holds zero or one entries.
		List<VSBSetup> resultList = namedJdbcTemplate.query(SQL_SELECT_BY_SETUP_ID, param, extractor);

		// Zero matches give null rather than an exception.
		if(resultList.size() == 1) {
			return resultList.get(0);
		}

		return null;
	}

	@Override
	public VSBSetup findVSBSetupByUserId(final int userId) throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[findVSBSetupByUserId] Find Virtual Shotbox Setup data where User ID : " + userId);

		final MapSqlParameterSource param = new MapSqlParameterSource(COLUMN_USER_USER_ID, userId);
		// An unknown user id yields no rows and hence null; the join limits the result to the
		// setup the user is assigned.
		List<VSBSetup> resultList = namedJdbcTemplate.query(SQL_SELECT_BY_USER_ID, param, extractor);

		if(resultList.size() == 1) {
			return resultList.get(0);
		}

		return null;
	}

	@Override
	public List<VSBSetup> findAllVSBSetupIdAndName() throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[findAllVSBSetups] Find all Virtual Shotbox Setup data");

		// Uses the row mapper, so the returned setups carry only id and name, no banks, sorted by
		// name.
		return namedJdbcTemplate.query(SQL_SELECT_ALL_SETUP_ID_AND_NAME, rowMapper);
	}

	@Override
	public List<VSBSetup> findAllVSBSetups() {

		logger.debug(LogMarkerId.INFO, "[findAllVSBSetups] Find all Virtual Shotbox Setup data");

		try {
			// Any failure is printed and thrown on, so callers can tell it from missing data.
			return namedJdbcTemplate.query(SQL_SELECT_ALL, extractor);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Maps one row of SQL_SELECT_ALL_SETUP_ID_AND_NAME to a setup holding only its id and name.
	 */
	private class VSBSetupRowMapper implements RowMapper<VSBSetup> {
		@Override
	    public VSBSetup mapRow(ResultSet rs, int rowNum) throws SQLException {

			VSBSetup setup = new VSBSetup();
			setup.setId(rs.getInt(COLUMN_SETUP_ID));
			setup.setName(rs.getString(COLUMN_SETUP_NAME));

			return setup;
	    }
	}

	/**
	 * Rebuilds the Setup > Bank > Button > Command > Param tree from flat join rows. Each level is
	 * keyed by its parent's primary key, so repeated parent columns on later rows are reused
	 * rather than duplicated. Setups keep the order in which they first appear in the result set.
	 * A LEFT JOIN row whose child columns are NULL stands for a setup, bank, button or command
	 * without children, so no child is built from it.
	 */
	private class VSBExtractor implements ResultSetExtractor<List<VSBSetup>> {
		@Override
		public List<VSBSetup> extractData(ResultSet rs) throws SQLException, DataAccessException {

			// setupList keeps first-seen order for the return value, while setupMap finds a setup
			// that is already built by its id.
			List<VSBSetup> setupList = new ArrayList<VSBSetup>();
			Map<Integer, VSBSetup> setupMap = new HashMap<Integer, VSBSetup>();
			VSBSetup setup = null;
	        // bankMap is keyed by the bank row's id across all setups, not by the per-setup
	        // bank_id.
	        Map<Integer, VSBBank> bankMap = new HashMap<Integer, VSBBank>();
	        VSBBank bank = null;
	        // Buttons and commands are looked up in per-parent maps: bankButtonMap gives the
	        // button map of a bank row, and buttonCommandMap gives the command map of a button
	        // row.
	        Map<Integer, Map<Integer, VSBButton>> bankButtonMap = new HashMap<Integer, Map<Integer, VSBButton>>();
	        Map<Integer, VSBButton> buttonMap = null;
	        VSBButton button = null;
	        Map<Integer, Map<Integer, VSBCommand>> buttonCommandMap = new HashMap<Integer, Map<Integer, VSBCommand>>();
	        Map<Integer, VSBCommand> commandMap = null;
	        VSBCommand command = null;
	        VSBCommandParam param = null;

	        while(rs.next()) {
	        	int setupId = rs.getInt(COLUMN_SETUP_ID);
	        	setup = setupMap.get(setupId);
	        	if(setup == null) {
	        		String setupName = rs.getString(COLUMN_SETUP_NAME);
	        		setup = new VSBSetup();
	        		setup.setId(setupId);
	        		setup.setName(setupName);
	        		setupList.add(setup);
	        		setupMap.put(setupId, setup);
	        	}

	        	// getInt turns SQL NULL into 0, so wasNull is what tells a setup without banks
	        	// apart from a bank whose id is 0; such a row only registers the setup.
	        	int bankPkey = rs.getInt(COLUMN_BANK_PKEY);
	        	if(rs.wasNull()) {
	        		continue;
	        	}
	        	// A bank repeats on every row of its buttons, commands and params, and only its
	        	// first row builds the VSBBank. Example: a bank with two buttons of one command
	        	// each gives two rows with the same bank_pkey, and the second row finds the bank
	        	// in bankMap.
	        	bank = bankMap.get(bankPkey);
	        	if(bank == null) {
		        	bank = new VSBBank();
		        	bank.setBankId(rs.getInt(COLUMN_BANK_BANK_ID));
		        	bank.setName(rs.getString(COLUMN_BANK_NAME));
		        	setup.addBank(bank);
		        	bankMap.put(bankPkey, bank);
	        	}

	        	// The button map is created before the button NULL check, so a bank with no
	        	// buttons still gets an empty map entry.
	        	buttonMap = bankButtonMap.get(bankPkey);
	        	if(buttonMap == null) {
	        		buttonMap = new HashMap<Integer, VSBButton>();
	        		bankButtonMap.put(bankPkey, buttonMap);
	        	}

	        	// A NULL button id means an empty bank, so the row ends here once the bank is
	        	// registered.
	        	int buttonPkey = rs.getInt(COLUMN_BUTTON_PKEY);
	        	if(rs.wasNull()) {
	        		continue;
	        	}
	        	button = buttonMap.get(buttonPkey);
	        	if(button == null) {
	        		button = new VSBButton();
	        		button.setButtonId(rs.getInt(COLUMN_BUTTON_BUTTON_ID));
	        		button.setLabel(rs.getString(COLUMN_BUTTON_LABEL));
	        		// getBoolean and getInt yield false and 0 for NULL columns, so NULL enable,
	        		// width, height or key code come back as false or 0.
	        		button.setEnable(rs.getBoolean(COLUMN_BUTTON_ENABLE));
	        		button.setFontSize(rs.getString(COLUMN_BUTTON_FONT_SIZE));
	        		button.setWidth(rs.getInt(COLUMN_BUTTON_WIDTH));
	        		button.setHeight(rs.getInt(COLUMN_BUTTON_HEIGHT));
	        		button.setImage(rs.getString(COLUMN_BUTTON_IMAGE));
	        		button.setKeyCode(rs.getInt(COLUMN_BUTTON_KEY_CODE));
	        		bank.addButton(button);
	        		buttonMap.put(buttonPkey, button);
	        	}

	        	commandMap = buttonCommandMap.get(buttonPkey);
	        	if(commandMap == null) {
	        		commandMap = new HashMap<Integer, VSBCommand>();
	        		buttonCommandMap.put(buttonPkey, commandMap);
	        	}

	        	// A NULL command id marks a button without commands.
	        	int commandPkey = rs.getInt(COLUMN_COMMAND_PKEY);
	        	if(rs.wasNull()) {
	        		continue;
	        	}
	        	command = commandMap.get(commandPkey);
	        	if(command == null) {
	        		command = new VSBCommand();
	        		command.setType(rs.getString(COLUMN_COMMAND_TYPE));

	        		button.addCommand(command);
	        		commandMap.put(commandPkey, command);
	        	}

				// Params are the leaves of the join, so every row with a param name adds exactly one
				// param. They are not de-duplicated.
				if(rs.getString(COLUMN_PARAM_NAME) == null) {
					continue;
				}
				param = new VSBCommandParam();
        		param.setName(rs.getString(COLUMN_PARAM_NAME));
        		param.setValue(rs.getString(COLUMN_PARAM_VALUE));
        		command.addParam(param);
	        }

			// Setups with no banks are still returned, because they are added before the bank
			// check.
			return setupList;
		}

	}

	@Override
	@Transactional
	public void deleteAndInsertVSBSetup(VSBSetup setup) throws DataAccessException, TransactionException {

		logger.debug(LogMarkerId.INFO, "[deleteAndInsertVSBSetup] Delete Virtual Shotbox Setup data for Setup ID : " + setup.getId()
				+ " and insert new data");

		// The setup's own row is kept: its id drives the bank delete and is reused by
		// insertVSBSetupDetails, so setup.getId() must already refer to a stored setup.
		MapSqlParameterSource setupParams = new MapSqlParameterSource();
		setupParams.addValue(COLUMN_SETUP_ID, setup.getId());
		// Locking before the delete keeps other writers from touching these tables between the
		// delete and the reinsert; the lock lasts until this @Transactional method commits.
		jdbcTemplate.execute(SQL_LOCK_SETUP_TABLES);
		namedJdbcTemplate.update(SQL_DELETE_BANK, setupParams);
		// Reinserts every bank with fresh generated keys; the setup name is not updated here.
		insertVSBSetupDetails(setup);
	}

	@Override
	public int findVSBSetupIdByUserId(final int userId) throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[findVSBSetupIdByUserId] Find Virtual Shotbox Setup ID for User ID : " + userId);

		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue(COLUMN_USER_USER_ID, userId);
		// Spring's queryForObject throws EmptyResultDataAccessException when the user has no row
		// and IncorrectResultSizeDataAccessException when there are several, rather than returning
		// a default.
		return namedJdbcTemplate.queryForObject(SQL_SELECT_SETUP_ID_BY_USER_ID, param, Integer.class);
	}

	@Override
	@Transactional
	public void deleteAndInsertVSBUser(int userId, int setupId) throws DataAccessException, TransactionException {

		logger.debug(LogMarkerId.INFO, "[deleteAndInsertVSBUser] Delete Virtual Shotbox Setup data for User ID : " + userId
				+ " and insert new data (setup ID : " + setupId + ")");

		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue(COLUMN_USER_USER_ID, userId);
		// The lock makes delete and insert one step for other writers, so when two assignments for
		// the same user race, the second waits, then deletes the first's row, and the user ends
		// with one row.
		jdbcTemplate.execute(SQL_LOCK_USER_TABLE);
		namedJdbcTemplate.update(SQL_DELETE_USER, param);
		// The setup id is added only after the delete because only the insert uses :id.
		param.addValue(COLUMN_SETUP_ID, setupId);
		namedJdbcTemplate.update(SQL_INSERT_USER, param);
	}

	@Override
	public void deleteVSBSetup(final int setupId) throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[deleteVSBSetup] Delete Virtual Shotbox Setup data for Setup ID : " + setupId);

		MapSqlParameterSource setupParams = new MapSqlParameterSource();
		setupParams.addValue(COLUMN_SETUP_ID, setupId);
		// Issues a single delete on the setup table by id; an unknown id deletes nothing and
		// raises no error.
		namedJdbcTemplate.update(SQL_DELETE_SETUP, setupParams);
	}

	/**
	 * Walks the tree depth first, inserting a bank, then its buttons, then their commands and
	 * params, so each child insert gets its parent's generated key from the insert just made. Rows
	 * are written in the iteration order of the model's lists. It takes no lock of its own and
	 * runs in the caller's transaction, so the caller must have set setup.getId() to a stored
	 * setup row.
	 */
	private void insertVSBSetupDetails(VSBSetup setup) throws DataAccessException {

		// Insert Banks
		for(VSBBank bank : setup.getBanks()) {
			MapSqlParameterSource bankParams = new MapSqlParameterSource();
			bankParams.addValue(COLUMN_SETUP_ID, setup.getId());
			bankParams.addValue(COLUMN_BANK_BANK_ID, bank.getBankId());
			bankParams.addValue(COLUMN_BANK_NAME, bank.getName());
			// queryForObject reads the id produced by RETURNING; buttons are linked to this row id
			// rather than to bank.getBankId().
			int bankPkey = namedJdbcTemplate.queryForObject(SQL_INSERT_BANK, bankParams, Integer.class);

			// Insert Buttons
			for(VSBButton button : bank.getButtons()) {
				MapSqlParameterSource buttonParams = new MapSqlParameterSource();
				buttonParams.addValue(COLUMN_BANK_PKEY, bankPkey);
				buttonParams.addValue(COLUMN_BUTTON_BUTTON_ID, button.getButtonId());
				buttonParams.addValue(COLUMN_BUTTON_ENABLE, button.isEnable());
				buttonParams.addValue(COLUMN_BUTTON_LABEL, button.getLabel());
				buttonParams.addValue(COLUMN_BUTTON_FONT_SIZE, button.getFontSize());
				buttonParams.addValue(COLUMN_BUTTON_WIDTH, button.getWidth());
				buttonParams.addValue(COLUMN_BUTTON_HEIGHT, button.getHeight());
				buttonParams.addValue(COLUMN_BUTTON_KEY_CODE, button.getKeyCode());
				buttonParams.addValue(COLUMN_BUTTON_IMAGE, button.getImage());
				int buttonPkey = namedJdbcTemplate.queryForObject(SQL_INSERT_BUTTON, buttonParams, Integer.class);

				// Insert Commands
				for(VSBCommand command : button.getCommands()) {
					MapSqlParameterSource commandParams = new MapSqlParameterSource();
					commandParams.addValue(COLUMN_BUTTON_PKEY, buttonPkey);
					commandParams.addValue(COLUMN_COMMAND_TYPE, command.getType());
					int commandPkey = namedJdbcTemplate.queryForObject(SQL_INSERT_COMMAND, commandParams, Integer.class);

					// Insert Command Params
					if(command.getParams() != null) {
						for(VSBCommandParam param : command.getParams()) {
							MapSqlParameterSource paramParams = new MapSqlParameterSource();
							paramParams.addValue(COLUMN_COMMAND_PKEY, commandPkey);
							paramParams.addValue(COLUMN_PARAM_NAME, param.getName());
							paramParams.addValue(COLUMN_PARAM_VALUE, param.getValue());
							namedJdbcTemplate.update(SQL_INSERT_PARAM, paramParams);
						}
					}
				}
			}
		}
	}

	@Override
	@Transactional
	public void insertNewVSBSetup(VSBSetup setup) throws DataAccessException, TransactionException {

		logger.debug(LogMarkerId.INFO, "[insertNewVSBSetup] Insert new Virtual Shotbox Setup data (name : " + setup.getName() + ")");

		// Insert Setup
		MapSqlParameterSource setupParams = new MapSqlParameterSource();
		// Taking the lock before reading the names keeps other writers from adding a setup with
		// the same name between the check and the insert.
		jdbcTemplate.execute(SQL_LOCK_SETUP_TABLES);
		List<String> names = jdbcTemplate.queryForList(SQL_SELECT_ALL_SETUP_NAME, String.class);
		String newSetupName = setup.getName();
		// Suffixes start at 0 and count up until a name is free. Example: with Cam and Cam 0
		// taken, the loop tries Cam 0, then Cam 1, and stops at Cam 1; the suffix is always added
		// to the original name, never stacked.
		int count = 0;
		while(names.contains(newSetupName)) {
			newSetupName = setup.getName() + " " + count;
			count++;
		}
		logger.debug(LogMarkerId.INFO, "[insertNewVSBSetup] setup name : " + newSetupName);
		setupParams.addValue(COLUMN_SETUP_NAME, newSetupName);
		// The generated id and the final name are written back into the caller's object;
		// insertVSBSetupDetails reads the id for the bank inserts, and the caller sees both after
		// return.
		int setupId = namedJdbcTemplate.queryForObject(SQL_INSERT_NEW_SETUP, setupParams, Integer.class);
		setup.setId(setupId);
		setup.setName(newSetupName);

		insertVSBSetupDetails(setup);
	}

	@Override
	public boolean updateVSBSetupName(int setupId, String setupName) throws DataAccessException {

		logger.debug(LogMarkerId.INFO, "[updateVSBSetupName] Update Virtual Shotbox Setup name for Setup. (New ID : " + setupId
				+ ", Name : " + setupName + ")");

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue(COLUMN_SETUP_ID, setupId);
		params.addValue(COLUMN_SETUP_NAME, setupName);
		int result = namedJdbcTemplate.update(SQL_UPDATE_SETUP_NAME, params);
		// update returns the affected row count; 0 means no setup has that id, and the caller gets
		// false instead of an exception.
		if(result != 1) {
			logger.warn(LogMarkerId.INFO, "[updateVSBSetupName] Failed to update VSB Setup name");
			return false;
		}

		return true;
	}

	@Override
	@Transactional
	public boolean initializeVSBSetup() {

		logger.debug(LogMarkerId.INFO, "[initializeVSBSetup] Check Setup data is initialized.");

		// Check initialized
		Boolean isInitialized = jdbcTemplate.queryForObject(SQL_CHECK_INITIALIZED, Boolean.class);

		if(!isInitialized) {
			logger.debug(LogMarkerId.INFO, "[initializeVSBSetup] Setup is not initialized.");

			// insertNewVSBSetup overwrites this setup's id and name with the generated id and the
			// free name it picks.
			VSBSetup setup = new VSBSetup(0, "Sample");

			// Bank 0 with an empty name is stored like any other bank; the doubled backslashes in
			// the labels below store a literal backslash followed by n, not a line break.
			VSBBank fixedBank = new VSBBank(0, "");
			fixedBank.addButton(new VSBButton(1, true, "TAKE", "big", 2));
			fixedBank.addButton(new VSBButton(5, true, "REWIND", "big", 2));
			fixedBank.addButton(new VSBButton(7, true, "RUN", "big", 2));

			VSBBank bank1 = new VSBBank(1, "SAMPLE");
			bank1.addButton(new VSBButton(1, true, "This is a sample.", "normal", 2));

			VSBBank bank2 = new VSBBank(2, "SHOT\\nBOX");
			bank2.addButton(new VSBButton(1, true, "1", "normal", 1));
			bank2.addButton(new VSBButton(2, true, "2", "normal", 1));
			bank2.addButton(new VSBButton(3, true, "3", "normal", 1));
			bank2.addButton(new VSBButton(4, true, "4", "normal", 1));
			bank2.addButton(new VSBButton(5, true, "5", "normal", 1));
			bank2.addButton(new VSBButton(13, true, "SHOTBOX 1\\nRECALL", "small", 1));
			bank2.addButton(new VSBButton(17, true, "", "normal", 1, "/preset/preset_3.png"));
			bank2.addButton(new VSBButton(18, true, "", "normal", 1, "/preset/preset_4.png"));
			bank2.addButton(new VSBButton(23, true, "", "normal", 2, "/preset/preset_5.png"));

			VSBBank bank3 = new VSBBank(3, "MACRO");
			bank3.addButton(new VSBButton(1, true, "1", "normal", 1));
			bank3.addButton(new VSBButton(3, true, "2", "normal", 1));
			bank3.addButton(new VSBButton(5, true, "3", "normal", 1));
			bank3.addButton(new VSBButton(13, true, "MACRO 10\\nRECALL", "small", 1));
			bank3.addButton(new VSBButton(23, true, "TAKE", "big", 2));

			VSBBank bank4 = new VSBBank(4, "SNAPSHOT\\nP/P");
			bank4.addButton(new VSBButton(1, true, "P/P\\n1", "normal", 1));
			bank4.addButton(new VSBButton(3, true, "P/P\\n2", "normal", 1));
			bank4.addButton(new VSBButton(5, true, "P/P\\n3", "normal", 1));
			bank4.addButton(new VSBButton(13, true, "SnapShot\\n\\nRegion: P/P\\nRegister: 1", "small", 1));

			VSBBank bank5 = new VSBBank(5, "SNAPSHOT\\nM/E1");
			bank5.addButton(new VSBButton(1, true, "M/E1\\n1", "normal", 1));
			bank5.addButton(new VSBButton(3, true, "M/E1\\n2", "normal", 1));
			bank5.addButton(new VSBButton(5, true, "M/E1\\n3", "normal", 1));
			bank5.addButton(new VSBButton(13, true, "SnapShot\\n\\nRegion: M/E1\\nRegister: 1", "small", 1));

			// A bank without buttons is stored as a bank row alone and reads back through the
			// extractor as a bank with no buttons.
			VSBBank bank6 = new VSBBank(6, "EMPTY");

			setup.addBank(fixedBank);
			setup.addBank(bank1);
			setup.addBank(bank2);
			setup.addBank(bank3);
			setup.addBank(bank4);
			setup.addBank(bank5);
			setup.addBank(bank6);

			// Only DataAccessException is caught: that failure is logged and reported as false,
			// while other runtime exceptions propagate.
			try {
				insertNewVSBSetup(setup);
			} catch(DataAccessException e) {
				logger.warn(LogMarkerId.INFO, "[initializeVSBSetup] Failed to insert Sample Setup");
				e.printStackTrace();
				return false;
			}
		}

		// Returns true both when data already existed and when the sample was inserted.
		return true;
	}
}
