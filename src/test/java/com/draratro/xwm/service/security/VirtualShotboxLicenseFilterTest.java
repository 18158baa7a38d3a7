/*
 * Checks the licence filter with two MockMvc instances. mvc has no licence filter and opens a
 * shotbox page in a session. filtered adds the filter and shows what it does while the licence
 * stays inactive. An anonymous request still lands on the login view, and a logged-in one is
 * forwarded to the licence error path with product code VSB, after which the earlier session is
 * invalid.
 */
package com.draratro.xwm.service.security;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.draratro.xwm.WebAppTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The filter stands after Spring Security's chain on "/virtual-shotbox" and below, as web.xml
 * maps it; the licence tool stand-in keeps the licence inactive.
 */
class VirtualShotboxLicenseFilterTest extends WebAppTestBase {

	@Autowired
	private VirtualShotboxLicenseFilter licenseFilter;

	@Test
	void loggedInUsersGetTheLicenceErrorPageAndLoseTheirShotboxSessions() throws Exception {
		// addFilter places the filter after the springSecurity chain, on these two patterns only.
		MockMvc filtered = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity())
				.addFilter(licenseFilter, "/virtual-shotbox", "/virtual-shotbox/*").build();
		// With no user, security answers with the login view before the licence filter can act.
		filtered.perform(get("/virtual-shotbox")).andExpect(view().name("login"));

		MockHttpSession session = new MockHttpSession();
		// The unfiltered mvc lets admin open the page, holding the session that the filtered
		// request below ends.
		mvc.perform(get("/virtual-shotbox").session(session).with(user(admin()))).andExpect(view().name("virtual-shotbox"));
		// This request carries no session of its own, yet the assertion below expects admin's
		// earlier session to be invalidated.
		filtered.perform(get("/virtual-shotbox/setup-list").with(user(admin())))
				.andExpect(forwardedUrl("/error/license"))
				.andExpect(request().attribute("productCode", "VSB"));
		assertTrue(session.isInvalid());

		// The error page renders license-error when productCode is a request attribute, as the
		// filter sets it.
		mvc.perform(get("/error/license").requestAttr("productCode", "VSB")).andExpect(view().name("license-error"));
	}
}
