/*
 * Reads and saves a user's switcher and panel choice through the REST API, checking the default
 * and that an update outside the accepted range leaves the stored pair as it was.
 */
package com.draratro.xwm.web.controller.account;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.security.CustomUserDetails;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;

/**
 * That open WebSocket sessions follow an update is tried in CommunicationManagerTest, beside a
 * StatusHub peer.
 */
@Transactional
class OwnerControllerTest extends WebAppTestBase {

	/**
	 * Base path of the owner setting API.
	 */
	private static final String URL = "/menu-setup/owner";

	@Test
	void ownerSettingIsOneByDefaultAndKeepsOnlyIdsInRange() throws Exception {
		CustomUserDetails user = createUser("owner.user", "abc12345");
		// A user with nothing saved gets switcher 1 and panel 1.
		mvc.perform(json(get(URL), user, null)).andExpect(jsonPath("$.targetSwr").value(1)).andExpect(jsonPath("$.targetPanel").value(1));
		mvc.perform(json(post(URL), user, "{\"targetSwr\":2,\"targetPanel\":4}"));
		// Switcher 3 and panel 0 leave the stored 2 and 4, so the range takes switcher 2 and panel
		// 4 but not switcher 3 or panel 0.
		mvc.perform(json(post(URL), user, "{\"targetSwr\":3,\"targetPanel\":0}"));
		mvc.perform(json(get(URL), user, null)).andExpect(jsonPath("$.targetSwr").value(2)).andExpect(jsonPath("$.targetPanel").value(4));
	}
}
