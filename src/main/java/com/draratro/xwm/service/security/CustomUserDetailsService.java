/*
 * Builds the Spring Security principal for a login name. It looks up the account through
 * AccountDao and turns each role name from RoleDao into a granted authority. It then wraps both in
 * a CustomUserDetails, whose username is the account id. It does not check the password; the
 * framework compares it with the one the principal carries.
 */
package com.draratro.xwm.service.security;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.account.Account;
import com.draratro.xwm.service.dao.account.AccountDao;
import com.draratro.xwm.service.dao.account.RoleDao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Loads the account of a login name, with its roles, for the login forms.
 */
@Service
public class CustomUserDetailsService implements UserDetailsService {

	private static CustomLogger logger = new CustomLogger(CustomUserDetailsService.class);

	@Autowired
	private AccountDao accountDao;
	@Autowired
	private RoleDao roleDao;

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// Logs the login name as typed, at debug level, before any lookup.
		logger.debug(LogMarkerId.USER_INPUT, "[loadUserByUsername] Login : " + username);
		Account account = accountDao.findAccountByUsername(username);
		// An unknown name becomes UsernameNotFoundException, which Spring Security reports as a
		// failed login.
		if (account == null) {
			throw new UsernameNotFoundException(username);
		}
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		// Roles are read by the account's numeric id, not by the login name. An account with no
		// roles gets an empty authority list and can still log in.
		for (String roleName : roleDao.findRoleByUserId(account.getId())) {
			// Adds the "ROLE_" prefix that hasRole checks expect. For example, the stored name
			// "ADMIN" becomes the authority "ROLE_ADMIN".
			authorities.add(new SimpleGrantedAuthority("ROLE_" + roleName));
		}
		return new CustomUserDetails(account, authorities);
	}
}
