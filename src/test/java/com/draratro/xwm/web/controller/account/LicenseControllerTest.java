/*
 * Lists licences, tries activation, deactivates and activates an unknown product, against a
 * licence tool that keeps every licence inactive. Refusals come back through expectError with the
 * product code in the parameters. There is no test transaction, so the deactivation call is not
 * rolled back.
 */
package com.draratro.xwm.web.controller.account;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draratro.xwm.WebAppTestBase;

import org.junit.jupiter.api.Test;

/**
 * On the licence tool stand-in of stubs/license, which keeps every licence inactive.
 */
class LicenseControllerTest extends WebAppTestBase {

	private static final String URL = "/menu-setup/license";

	@Test
	void licencesAreListedActivationIsRefusedAndDeactivationDone() throws Exception {
		// The first listed licence is VSB, and it is inactive.
		mvc.perform(json(get(URL + "/list"), admin(), null))
				.andExpect(jsonPath("$[0].code").value("VSB"))
				.andExpect(jsonPath("$[0].active").value(false));
		// Activation is refused, and the error names the product in parameters[0].
		expectError(json(post(URL + "/activate"), admin(), "{\"code\":\"VSB\",\"key\":\"0000-1111\"}"), -2097086448)
				.andExpect(jsonPath("$.parameters[0]").value("VSB"));
		// Deactivation answers 200 with the licence's code.
		mvc.perform(json(post(URL + "/deactivate"), admin(), "{\"code\":\"VSB\"}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.code").value("VSB"));
		// An unknown product gets a code other than the refused activation's.
		expectError(json(post(URL + "/activate"), admin(), "{\"code\":\"NONE\",\"key\":\"0000-1111\"}"), -2097020929);
	}
}
