/*
 * Runs the classpath schema.sql script against the data source. Then, if the account table is
 * empty, it inserts an "admin" account whose password is the BCrypt hash of the admin.password
 * property and gives that account the ADMIN role. Because the method is @Transactional, the
 * account and its role are committed or rolled back together when it is called through the Spring
 * proxy.
 */
package com.draratro.xwm.service.dao;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.account.AccountDao;
import com.draratro.xwm.service.dao.account.RoleDao;
import com.draratro.xwm.service.security.AccountRole;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Makes the application's data tables that do not exist yet, and the first administrator account
 * when there is no account at all.
 */
@Repository
public class TableInitializer {

	private static CustomLogger logger = new CustomLogger(TableInitializer.class);

	private static final String SCHEMA_RESOURCE = "schema.sql";
	private static final String ADMIN_USERNAME = "admin";

	@Autowired
	private DataSource dataSource;
	@Autowired
	private AccountDao accountDao;
	@Autowired
	private RoleDao roleDao;

	@Value("${admin.password}")
	private String adminPassword;

	@Transactional
	public void initializeAllTables() {
		logger.info(LogMarkerId.INFO, "[initializeAllTables] Create data tables if not exist");
		// Runs every statement of the script on each call; a failing statement throws and stops
		// the method before the account check.
		new ResourceDatabasePopulator(new ClassPathResource(SCHEMA_RESOURCE)).execute(dataSource);

		if (accountDao.findAllUserName().isEmpty()) {
			logger.info(LogMarkerId.INFO, "[initializeAllTables] No account exists. Create the first administrator.");
			// The id from the insert's RETURNING clause keys the role row; BCrypt draws a new salt
			// on each encode, so the stored hash differs between runs even for the same password.
			int adminId = accountDao.insertAccount(ADMIN_USERNAME, new BCryptPasswordEncoder().encode(adminPassword));
			roleDao.insertRole(adminId, AccountRole.ADMIN.roleName());
		}
	}
}
