/*
 * Drops every WEBAPP table, runs the listener's start again on the same servlet context, then
 * checks what the start rebuilt. It expects the schema, the admin account with its password and
 * role, and the Sample setup with its banks. The listener's stop runs last, and the hub side then
 * sees end of stream on its socket. The loopback server on port 9500 must be listening before the
 * start, so the app's link has somewhere to connect.
 */
package com.draratro.xwm.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.dao.account.Account;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The stop ends the context's StatusHub link for good, so the context is not reused.
 */
@DirtiesContext
class XwmContextListenerTest extends WebAppTestBase {

	@Test
	void startMakesTablesFirstAdminAndSampleSetupAndStopEndsTheStatusHubLink() throws Exception {
		// Backlog 1 on loopback; accept waits at most ten seconds for the app to connect.
		try (ServerSocket hub = new ServerSocket(9500, 1, InetAddress.getLoopbackAddress())) {
			hub.setSoTimeout(10000);
			Socket link = hub.accept();

			// quote_ident quotes the dotted names, so the DROP below gets valid identifiers;
			// CASCADE also drops dependent objects.
			List<String> tables = jdbcTemplate.queryForList(
					"SELECT quote_ident(tablename) FROM pg_tables WHERE tablename LIKE 'WEBAPP.%'", String.class);
			jdbcTemplate.execute("DROP TABLE " + String.join(", ", tables) + " CASCADE");
			ServletContextEvent event = new ServletContextEvent(context.getServletContext());
			XwmContextListener listener = new XwmContextListener();
			listener.contextInitialized(event);

			// The start creates 11 tables with the WEBAPP. prefix.
			assertEquals(11, jdbcTemplate.queryForObject("SELECT count(*) FROM pg_tables WHERE tablename LIKE 'WEBAPP.%'", Integer.class));
			Account admin = accountDao.findAccountByUsername("admin");
			// The stored password is a BCrypt hash of admin.password from xwm.properties.
			assertTrue(new BCryptPasswordEncoder().matches(settings.getProperty("admin.password"), admin.getPassword()));
			assertEquals(List.of("ROLE_ADMIN"), admin().getAuthorities().stream().map(Object::toString).toList());
			// The Sample setup holds 7 banks, which VirtualShotboxControllerTest reads as bank ids
			// 0 to 6.
			assertEquals(7, jdbcTemplate.queryForObject("SELECT count(*) FROM \"WEBAPP.VSBBank\" b JOIN \"WEBAPP.VSBSetup\" s"
					+ " ON b.setup_id = s.id WHERE s.name = 'Sample'", Integer.class));

			listener.contextDestroyed(event);
			link.setSoTimeout(10000);
			// read returns -1 only at end of stream, so the stop must close its side of the link;
			// the timeout turns a link left open into a failure.
			assertEquals(-1, link.getInputStream().read());
		}
	}
}
