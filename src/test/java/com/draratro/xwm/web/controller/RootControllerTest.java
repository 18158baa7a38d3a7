/*
 * Covers logging in on the three front ends and the root redirects. Each root shows the login view
 * with its own authPath. A form login posted there returns to that root, or to the root with
 * ?error on a wrong password. The bare root goes to /virtual-shotbox, and /vm for a logged-in user
 * goes on to /vm/home.
 */
package com.draratro.xwm.web.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.draratro.xwm.WebAppTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each test rolls back, so login side effects don't reach other tests.
 */
@Transactional
class RootControllerTest extends WebAppTestBase {

	@Test
	void loginOnEachFrontEndGoesToItsRootAndWrongPasswordBackToItsLoginPage() throws Exception {
		for (String root : new String[] { "/vm", "/virtual-shotbox", "/menu-setup" }) {
			// Anonymous requests render the login view directly; authPath tells the page where to
			// post the form.
			mvc.perform(get(root)).andExpect(view().name("login")).andExpect(model().attribute("authPath", root + "/authentication"));
			// admin's password is admin.password from xwm.properties; a successful login redirects
			// to the root of the front end that posted.
			mvc.perform(formLogin(root + "/authentication").user("admin").password(settings.getProperty("admin.password"))).andExpect(redirectedUrl(root));
			mvc.perform(formLogin(root + "/authentication").user("admin").password("wrong")).andExpect(redirectedUrl(root + "?error"));
		}
		mvc.perform(get("/")).andExpect(redirectedUrl("/virtual-shotbox"));
		mvc.perform(get("/vm").with(user(userDetailsService.loadUserByUsername("admin")))).andExpect(redirectedUrl("/vm/home"));
	}

	@Test
	void menuSetupPageShowsTheProductId() throws Exception {
		// forwardedUrl shows the JSP the view name resolved to.
		mvc.perform(get("/menu-setup").with(user(userDetailsService.loadUserByUsername("admin"))))
				.andExpect(forwardedUrl("/WEB-INF/views/menu-setup.jsp"))
				.andExpect(model().attributeExists("productId"));
	}
}
