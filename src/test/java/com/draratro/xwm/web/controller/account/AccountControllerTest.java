/*
 * Exercises the account REST API as admin: creating and listing, the order of name and password
 * checks, renaming, password changes, and deletes. Failures come back through expectError as a 500
 * answer with a messageId. The tests compare these codes to show which check fired. The last test
 * renames the account table so the list call meets a missing table; the transaction rolls that
 * rename back.
 */
package com.draratro.xwm.web.controller.account;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.security.CustomUserDetails;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
class AccountControllerTest extends WebAppTestBase {

	/**
	 * Base path of the account REST API.
	 */
	private static final String URL = "/menu-setup/accounts";

	/**
	 * Builds the JSON by concatenation with no escaping, so names and passwords given here must
	 * not hold quotes or backslashes.
	 */
	private static String account(String username, String password) {
		return "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}";
	}

	@Test
	void createdAccountsAreListedAndReservedOrDuplicateNamesRefused() throws Exception {
		mvc.perform(json(post(URL), admin(), account("operator.1", "abc12345")))
				.andExpect(status().isOk()).andExpect(jsonPath("$.id").isNumber());
		mvc.perform(json(get(URL), admin(), null)).andExpect(jsonPath("$[*].username", hasItems("admin", "operator.1")));

		// The reserved name serviceadmin and the name just taken answer with the same code.
		expectError(json(post(URL), admin(), account("serviceadmin", "abc12345")), -2130640893);
		expectError(json(post(URL), admin(), account("operator.1", "abc12345")), -2130640893);
	}

	@Test
	void usernameIsCheckedBeforePasswordAndEachPasswordRuleInItsOrder() throws Exception {
		// The reserved name wins over the empty password, so the name is checked first.
		expectError(json(post(URL), admin(), account("serviceadmin", "")), -2130640893);
		// A capital letter, an empty name and a 31-character name share one code.
		expectError(json(post(URL), admin(), account("Operator", "")), -2129592336);
		expectError(json(post(URL), admin(), account("", "abc12345")), -2129592336);
		expectError(json(post(URL), admin(), account("a234567890123456789012345678901", "abc12345")), -2129592336);
		// "é1" gets its own code, while the equally short "a1" gets the next one, so the character
		// check comes before the length check.
		expectError(json(post(URL), admin(), account("operator", "\u00e91")), -2129526800);
		// Letters only, with eight characters, gets the same code as the two-character "a1" below.
		expectError(json(post(URL), admin(), account("operator", "abcdefgh")), -2129461264);
		expectError(json(post(URL), admin(), account("operator", "a1")), -2129461264);
		// "a1" repeated 51 times is 102 characters and gets a code of its own.
		expectError(json(post(URL), admin(), account("operator", "a1".repeat(51))), -2129395728);
	}

	@Test
	void adminAndLoggedInAccountsStayOthersAreRenamedGetANewPasswordAndAreDeleted() throws Exception {
		CustomUserDetails operator = createUser("operator.2", "abc12345");
		int id = operator.getAccount().getId();
		mvc.perform(json(put(URL + "/edit-name"), admin(), "{\"id\":" + id + ",\"username\":\"operator.3\"}"))
				.andExpect(status().isNoContent());
		mvc.perform(json(put(URL + "/edit-password"), admin(), "{\"id\":" + id + ",\"password\":\"xyz98765\"}"))
				.andExpect(status().isNoContent());
		// Logging in with the new name and password shows that both updates were stored.
		mvc.perform(formLogin("/menu-setup/authentication").user("operator.3").password("xyz98765"))
				.andExpect(redirectedUrl("/menu-setup"));

		// operator.3 has just logged in, so its delete is refused, with a code other than the one
		// for deleting admin on the next line.
		expectError(json(delete(URL + "/" + id), admin(), null), -2130575320);
		expectError(json(delete(URL + "/" + admin().getAccount().getId()), admin(), null), -2130575328);
		// Renaming admin is refused with its own code.
		expectError(json(put(URL + "/edit-name"), admin(), "{\"id\":" + admin().getAccount().getId() + ",\"username\":\"root\"}"), -2130509791);
		// id -1 matches no account; rename and password change each answer with their own code.
		expectError(json(put(URL + "/edit-name"), admin(), "{\"id\":-1,\"username\":\"nobody\"}"), -2130509822);
		expectError(json(put(URL + "/edit-password"), admin(), "{\"id\":-1,\"password\":\"xyz98765\"}"), -2130444286);

		// operator.4 never logs in, so its delete goes through and it leaves the list.
		int otherId = createUser("operator.4", "abc12345").getAccount().getId();
		mvc.perform(json(delete(URL + "/" + otherId), admin(), null)).andExpect(status().isNoContent());
		mvc.perform(json(get(URL), admin(), null)).andExpect(jsonPath("$[*].username", not(hasItems("operator.4"))));
	}

	@Test
	void missingAccountTableAnswersTheTableNotFoundCode() throws Exception {
		// Loaded before the rename, since loading the user reads the account table.
		CustomUserDetails admin = admin();
		jdbcTemplate.execute("ALTER TABLE \"WEBAPP.Account\" RENAME TO \"WEBAPP.AccountGone\"");
		// The error names the missing table in parameters[0] as "ACCOUNT".
		expectError(json(get(URL), admin, null), -2130706431).andExpect(jsonPath("$.parameters[0]", Matchers.is("ACCOUNT")));
	}
}
