package com.draratro.xwm;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draratro.xwm.service.dao.account.AccountDao;
import com.draratro.xwm.service.security.CustomUserDetailsService;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.web.XwmContextListener;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app's root and servlet contexts as web.xml joins them, on the real database, started the
 * way XwmContextListener starts the app; MockMvc goes through Spring Security's filter chain.
 */
@SpringJUnitWebConfig
@ContextHierarchy({
		@ContextConfiguration("file:src/main/webapp/WEB-INF/spring/root-context.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/spring/servlet-context.xml") })
public abstract class WebAppTestBase {

	public static final String JSON = "application/json";

	private static boolean started = false;

	/**
	 * The settings of src/main/resources/xwm.properties.
	 */
	protected static Properties settings;

	@Autowired
	protected WebApplicationContext context;
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected AccountDao accountDao;
	@Autowired
	protected CustomUserDetailsService userDetailsService;

	protected MockMvc mvc;

	/**
	 * Runs outside any test transaction, so that what the start makes stays.
	 */
	@BeforeAll
	static void startWebApp(@Autowired WebApplicationContext context) throws IOException {
		if (!started) {
			settings = PropertiesLoaderUtils.loadProperties(new ClassPathResource("xwm.properties"));
			new XwmContextListener().contextInitialized(new ServletContextEvent(context.getServletContext()));
			started = true;
		}
	}

	@BeforeEach
	void setUpMockMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
	}

	protected CustomUserDetails admin() {
		return (CustomUserDetails) userDetailsService.loadUserByUsername("admin");
	}

	/**
	 * A JSON API request of a logged-in user, with the body when it is not null.
	 */
	protected MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, CustomUserDetails loggedIn, String body) {
		request.with(user(loggedIn)).accept(JSON);
		return body == null ? request : request.contentType(JSON).content(body);
	}

	/**
	 * Expects the JSON error body of a BaseApplicationException with that code.
	 */
	protected ResultActions expectError(RequestBuilder request, int messageId) throws Exception {
		return mvc.perform(request).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.messageId").value(messageId));
	}

	/**
	 * A new account with the given name and password, as the login loads it.
	 */
	protected CustomUserDetails createUser(String username, String password) {
		accountDao.insertAccount(username, new BCryptPasswordEncoder().encode(password));
		return (CustomUserDetails) userDetailsService.loadUserByUsername(username);
	}
}
