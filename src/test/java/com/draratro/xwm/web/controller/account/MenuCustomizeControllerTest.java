/*
 * Reads, saves and deletes a user's menu configuration through the REST API. The list always ends
 * with id -1, the unused-sub-menu bucket. A save keeps the saved tabs first, in their given order,
 * and adds the other tabs after them, hidden. Any sub-menu saved under no tab is gathered into the
 * bucket. Deleting the configuration restores the default list.
 */
package com.draratro.xwm.web.controller.account;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.security.CustomUserDetails;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each test rolls back its account and saved configuration.
 */
@Transactional
class MenuCustomizeControllerTest extends WebAppTestBase {

	private static final String URL = "/menu-setup/menus";

	@Test
	void defaultMenuListIsSavedReplacedAndDeleted() throws Exception {
		CustomUserDetails user = createUser("menu.user", "abc12345");
		// The default list holds tabs 1 to 8 in order, then the bucket -1, which starts empty.
		mvc.perform(json(get(URL), user, null))
				.andExpect(jsonPath("$[*].id", contains(1, 2, 3, 4, 5, 6, 7, 8, -1)))
				.andExpect(jsonPath("$[1].label").value("Video"))
				.andExpect(jsonPath("$[1].subMenus[*].id", contains(21, 22, 23, 24, 25, 26, 27)))
				.andExpect(jsonPath("$[8].subMenus", hasSize(0)));

		// The PUT answers with the real tabs it saved, in their given order; the bucket entry is
		// not among them.
		mvc.perform(json(put(URL), user, "[{\"id\":4,\"display\":true,\"subMenus\":[{\"id\":43},{\"id\":41}]},"
				+ "{\"id\":2,\"display\":false,\"subMenus\":[]},{\"id\":-1,\"display\":true,\"subMenus\":[{\"id\":42}]}]"))
				.andExpect(jsonPath("$[*].id", contains(4, 2)));
		mvc.perform(json(get(URL), user, null))
				.andExpect(jsonPath("$[*].id", contains(4, 2, 1, 3, 5, 6, 7, 8, -1)))
				.andExpect(jsonPath("$[0].subMenus[*].id", contains(43, 41)))
				.andExpect(jsonPath("$[1].display").value(false))
				.andExpect(jsonPath("$[2].display").value(false))
				.andExpect(jsonPath("$[2].subMenus", nullValue()));

		// Deleting the saved configuration answers 204.
		mvc.perform(json(delete(URL), user, null)).andExpect(status().isNoContent());
		mvc.perform(json(get(URL), user, null)).andExpect(jsonPath("$[*].id", contains(1, 2, 3, 4, 5, 6, 7, 8, -1)));
	}

	@Test
	void unusedBucketHoldsEverySubMenuSavedUnderNoGlobalMenu() throws Exception {
		CustomUserDetails user = createUser("bucket.user", "abc12345");
		// The bucket is sent first and empty, and sub-menu 22 is saved under both tab 2 and tab 4.
		mvc.perform(json(put(URL), user, "[{\"id\":-1,\"display\":true,\"subMenus\":[]},"
				+ "{\"id\":2,\"display\":true,\"subMenus\":[{\"id\":21},{\"id\":22}]},"
				+ "{\"id\":4,\"display\":true,\"subMenus\":[{\"id\":22},{\"id\":41}]}]"));
		mvc.perform(json(get(URL), user, null))
				.andExpect(jsonPath("$[*].id", contains(2, 4, 1, 3, 5, 6, 7, 8, -1)))
				.andExpect(jsonPath("$[8].label").value("Unused Sub Menus"))
				.andExpect(jsonPath("$[8].subMenus[*].id", containsInAnyOrder(23, 24, 25, 26, 27, 42, 43, 44)));
	}
}
