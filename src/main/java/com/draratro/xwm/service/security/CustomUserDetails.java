package com.draratro.xwm.service.security;

import com.draratro.xwm.service.dao.account.Account;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The principal of a logged-in user. Its username is the decimal account id, so that principals
 * in the SessionRegistry are matched by account id.
 */
public class CustomUserDetails extends User {

	private final Account account;

	public CustomUserDetails(Account account, Collection<? extends GrantedAuthority> authorities) {
		super(Integer.toString(account.getId()), account.getPassword(), authorities);
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}
}
