/*
 * Exercises the setup API of the shotbox front end. It lists setups with their current flag, marks
 * one current, renames it, and reads it by id and as current. It then creates setups from a JSON
 * tree of banks, buttons, commands and params, replaces the banks by update, and deletes a setup.
 * The shared Sample setup from the listener's start is the starting data. Failures come back
 * through expectError with their codes, and each test rolls back.
 */
package com.draratro.xwm.web.controller.virtualshotbox;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.security.CustomUserDetails;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;

import com.jayway.jsonpath.JsonPath;

/**
 * Behind the licence check: the requests reach the controller as the DispatcherServlet hands
 * them on, past VirtualShotboxLicenseFilter.
 */
@Transactional
class VirtualShotboxControllerTest extends WebAppTestBase {

	/**
	 * Base path of the shotbox front end and its setup API.
	 */
	private static final String URL = "/virtual-shotbox";

	@Test
	void setupsAreListedChosenRenamedAndReadByIdAndAsCurrent() throws Exception {
		CustomUserDetails user = createUser("vsb.user", "abc12345");
		// Sample is the setup the listener's start creates; its id differs between databases, so
		// it is looked up.
		int sampleId = jdbcTemplate.queryForObject("SELECT id FROM \"WEBAPP.VSBSetup\" WHERE name = 'Sample'", Integer.class);
		// A new user has no current setup, and reading it answers with an error code.
		expectError(json(get(URL + "/setup/current"), user, null), -1862270974);
		mvc.perform(json(get(URL + "/setup-list"), user, null))
				.andExpect(jsonPath("$[?(@.name == 'Sample')].current", contains(false)));

		// Saving the list with current true makes Sample this user's current setup.
		mvc.perform(json(put(URL + "/setup-list"), user, "[{\"id\":" + sampleId + ",\"name\":\"Sample\",\"current\":true}]"))
				.andExpect(status().isOk());
		// The rename answers with the setup under its new name.
		mvc.perform(json(put(URL + "/setup-list/" + sampleId), user, "{\"id\":" + sampleId + ",\"name\":\"Studio A\"}"))
				.andExpect(jsonPath("$.name").value("Studio A"));
		mvc.perform(json(get(URL + "/setup-list"), user, null))
				.andExpect(jsonPath("$[?(@.name == 'Studio A')].current", contains(true)));

		// Read by id, the banks come in any order; read as current, the next check expects ids 0
		// to 6 in order.
		mvc.perform(json(get(URL + "/setup/" + sampleId), user, null))
				.andExpect(jsonPath("$.banks[*].bankId", containsInAnyOrder(0, 1, 2, 3, 4, 5, 6)));
		mvc.perform(json(get(URL + "/setup/current"), user, null))
				.andExpect(jsonPath("$.name").value("Studio A"))
				.andExpect(jsonPath("$.banks[*].bankId", contains(0, 1, 2, 3, 4, 5, 6)))
				.andExpect(jsonPath("$.banks[2].buttons[*].buttonId", contains(1, 2, 3, 4, 5, 13, 17, 18, 23)))
				.andExpect(jsonPath("$.banks[2].buttons[6].image").value("/preset/preset_3.png"))
				.andExpect(jsonPath("$.banks[2].buttons[0].commands").isEmpty())
				.andExpect(jsonPath("$.banks[6].buttons").isEmpty());

		// An empty name and the unknown id -1 each answer with their own code.
		expectError(json(put(URL + "/setup-list/" + sampleId), user, "{\"id\":" + sampleId + ",\"name\":\"\"}"), -1844379664);
		expectError(json(put(URL + "/setup-list/-1"), user, "{\"id\":-1,\"name\":\"Nowhere\"}"), -1845231614);
	}

	@Test
	void createdSetupsGetUniqueNamesAndKeepTheirTreeUpdateReplacesBanksDeleteRemoves() throws Exception {
		CustomUserDetails user = createUser("vsb.editor", "abc12345");
		String tree = "{\"name\":\"Sample\",\"banks\":["
				+ "{\"bankId\":1,\"name\":\"B1\",\"buttons\":["
				+ "{\"buttonId\":1,\"label\":\"GO\",\"commands\":["
				+ "{\"type\":\"macro\",\"params\":[{\"name\":\"no\",\"value\":\"3\"},{\"name\":\"take\",\"value\":\"t\"}]},"
				+ "{\"type\":\"xpt\",\"params\":[{\"name\":\"bus\",\"value\":\"pgm\"}]}]},"
				+ "{\"buttonId\":2,\"label\":\"STOP\",\"commands\":[{\"type\":\"macro\",\"params\":[{\"name\":\"no\",\"value\":\"4\"}]}]}]},"
				+ "{\"bankId\":2,\"name\":\"B2\",\"buttons\":["
				+ "{\"buttonId\":1,\"label\":\"RUN\",\"commands\":[{\"type\":\"run\",\"params\":[{\"name\":\"reg\",\"value\":\"1\"}]}]}]}]}";
		// "Sample" is already taken by the shared setup, so the first copy is named "Sample 0" and
		// the second "Sample 1".
		String created = mvc.perform(json(post(URL + "/setup"), user, tree))
				.andExpect(jsonPath("$.name").value("Sample 0")).andReturn().getResponse().getContentAsString();
		// The id is read from the created setup to address it below.
		int id = JsonPath.read(created, "$.id");
		mvc.perform(json(post(URL + "/setup"), user, tree)).andExpect(jsonPath("$.name").value("Sample 1"));

		// The whole tree is stored, down to each command's params.
		mvc.perform(json(get(URL + "/setup/" + id), user, null))
				.andExpect(jsonPath("$.banks[*].name", containsInAnyOrder("B1", "B2")))
				.andExpect(jsonPath("$.banks[?(@.bankId == 1)].buttons[*].label", containsInAnyOrder("GO", "STOP")))
				.andExpect(jsonPath("$.banks[?(@.bankId == 1)].buttons[?(@.label == 'GO')].commands[*].type",
						containsInAnyOrder("macro", "xpt")))
				.andExpect(jsonPath("$.banks[?(@.bankId == 1)].buttons[?(@.label == 'GO')].commands[?(@.type == 'macro')].params[*].value",
						containsInAnyOrder("3", "t")))
				.andExpect(jsonPath("$.banks[?(@.bankId == 2)].buttons[*].commands[*].params[*].name", contains("reg")));

		// The update replaces every bank: B1 and B2 are gone and only B3 remains.
		mvc.perform(json(put(URL + "/setup/" + id), user, "{\"id\":" + id + ",\"name\":\"Sample 0\",\"banks\":["
				+ "{\"bankId\":3,\"name\":\"B3\",\"buttons\":[{\"buttonId\":9,\"label\":\"X\",\"commands\":[{\"type\":\"cut\",\"params\":[]}]}]}]}"))
				.andExpect(status().isOk());
		mvc.perform(json(get(URL + "/setup/" + id), user, null))
				.andExpect(jsonPath("$.banks[*].name", contains("B3")))
				.andExpect(jsonPath("$.banks[0].buttons[*].label", contains("X")))
				.andExpect(jsonPath("$.banks[0].buttons[0].commands[0].params").isEmpty());

		mvc.perform(json(delete(URL + "/setup/" + id), user, null)).andExpect(status().isNoContent());
		// Deleting "Sample 0" leaves "Sample 1" in the list.
		mvc.perform(json(get(URL + "/setup-list"), user, null)).andExpect(jsonPath("$[*].name", hasItem("Sample 1")));
		// Reading the deleted id answers with a code other than the one for renaming the unknown
		// id -1.
		expectError(json(get(URL + "/setup/" + id), user, null), -1845493758);
	}
}
