/*
 * Checks the model the /vm pages fill for a user: the tab list, the sub-menu list of the page's
 * tab, the current tab and the username. It starts from the default configuration, then saves a
 * configuration through MenuConfigurer and reads the page again. The model helper returns the
 * model of a GET. tabIds and subMenuIds map the two lists to ids in display order. The last checks
 * show tab paths that answer with a redirect, not a page.
 */
package com.draratro.xwm.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.service.setting.menu.MenuConfigurer;
import com.draratro.xwm.service.setting.menu.model.GlobalMenuProperty;
import com.draratro.xwm.service.setting.menu.model.SubMenuProperty;
import com.draratro.xwm.web.controller.account.model.GlobalMenuModel;
import com.draratro.xwm.web.controller.account.model.SubMenuModel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each test rolls back, removing the account and any menu configuration saved for it.
 */
@Transactional
class GlobalMenuControllerTest extends WebAppTestBase {

	@Autowired
	private MenuConfigurer menuConfigurer;

	private Map<String, Object> model(String url, CustomUserDetails loggedIn) throws Exception {
		// getModelAndView is only useful for paths that render a view; the redirecting paths are
		// checked with redirectedUrl instead.
		return mvc.perform(get(url).with(user(loggedIn))).andReturn().getModelAndView().getModel();
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> tabIds(Map<String, Object> model) {
		return ((List<GlobalMenuProperty>) model.get("globalMenuConfig")).stream().map(GlobalMenuProperty::getId).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> subMenuIds(Map<String, Object> model) {
		return ((List<SubMenuProperty>) model.get("subMenuConfig")).stream().map(SubMenuProperty::getId).collect(Collectors.toList());
	}

	@Test
	void pagesGetTheUsersTabsAndSubMenusDefaultOrSavedAndOtherTabsRedirect() throws Exception {
		CustomUserDetails user = createUser("vm.user", "abc12345");
		Map<String, Object> home = model("/vm/home", user);
		// With nothing saved, all eight tabs come in id order 1 to 8.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), tabIds(home));
		assertEquals("vm.user", home.get("username"));
		// Sub-menu ids follow the tab id: tab 2, the video page, holds 21 to 27; tab 4, color
		// adjust, holds 41 to 44.
		assertEquals(List.of(21, 22, 23, 24, 25, 26, 27), subMenuIds(model("/vm/video", user)));
		assertEquals(List.of(41, 42, 43, 44), subMenuIds(model("/vm/color-adjust", user)));

		// Saves tab 4 shown with only sub-menu 43, and tab 2 hidden with none.
		menuConfigurer.setMenuConfigs(user.getAccount().getId(), List.of(
				new GlobalMenuModel(4, null, List.of(new SubMenuModel(43, null)), true),
				new GlobalMenuModel(2, null, List.of(), false)));
		Map<String, Object> colorAdjust = model("/vm/color-adjust", user);
		// Only tab 4 is left: the hidden tab 2 and the tabs missing from the saved list are
		// dropped.
		assertEquals(List.of(4), tabIds(colorAdjust));
		assertEquals(List.of(43), subMenuIds(colorAdjust));
		// The current tab is the one the requested page belongs to.
		assertEquals(4, ((GlobalMenuProperty) colorAdjust.get("currentGlobalMenu")).getId());

		// Each of these tab paths redirects to /vm rather than rendering a page.
		for (String tab : new String[] { "user-setup", "effect-register", "status-monitor", "maintenance", "system-setup" }) {
			mvc.perform(get("/vm/" + tab).with(user(user))).andExpect(redirectedUrl("/vm"));
		}
		// The shotbox tab sends the browser to the separate shotbox front end.
		mvc.perform(get("/vm/virtual-shotbox").with(user(user))).andExpect(redirectedUrl("/virtual-shotbox"));
	}
}
