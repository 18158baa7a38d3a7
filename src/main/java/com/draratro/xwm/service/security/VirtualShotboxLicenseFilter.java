/*
 * Blocks logged-in users when the licence tool does not report the "VSB" licence as active. Each
 * request reads the authentication from SecurityContextHolder. For a CustomUserDetails principal
 * it runs LicenseManager.getAllLicenseInfo. If the licence is missing, inactive or unreadable, it
 * invalidates every session recorded through addHttpSession, empties that record and forwards to
 * the error page instead of continuing the chain. The record is shared by all requests, so one
 * blocked request ends every recorded session.
 */
package com.draratro.xwm.service.security;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.setting.license.LicenseManager;
import com.draratro.xwm.service.setting.license.model.LicenseInfo;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stands after Spring Security's chain on "/virtual-shotbox" and below. A logged-in user's request
 * while the Virtual Shotbox licence is not active ends the recorded Virtual Shotbox sessions and is
 * forwarded to the licence error page.
 */
@Component
public class VirtualShotboxLicenseFilter extends OncePerRequestFilter {

	private static CustomLogger logger = new CustomLogger(VirtualShotboxLicenseFilter.class);

	private static final String VSB_LICENSE_CODE = "VSB";
	private static final String LICENSE_ERROR_PATH = "/error/license";

	@Autowired
	private LicenseManager licenseManager;

	/**
	 * The filter is one bean serving many request threads, so the record is a concurrent set.
	 * Sessions stay in it until a blocked request invalidates and clears them all.
	 */
	private final Set<HttpSession> httpSessions = ConcurrentHashMap.newKeySet();

	/**
	 * Adding a session that is already recorded changes nothing, because it is a set.
	 */
	public void addHttpSession(HttpSession session) {
		httpSessions.add(session);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Anonymous requests and other principal types skip the licence check entirely. The tool
		// is run on every request by a logged-in user.
		if (auth != null && auth.getPrincipal() instanceof CustomUserDetails && !isLicenseActive()) {
			logger.warn(LogMarkerId.USER_INPUT, "[doFilterInternal] Virtual Shotbox license is not active");
			for (HttpSession session : httpSessions) {
				try {
					// A session that has already ended throws IllegalStateException on invalidate.
					// It is caught so the loop still reaches the remaining sessions.
					session.invalidate();
				} catch (IllegalStateException e) {
					logger.debug(LogMarkerId.INFO, "[doFilterInternal] Session is already invalidated");
				}
			}
			httpSessions.clear();
			// The error page reads productCode to know which licence failed. Here it is always
			// "VSB".
			request.setAttribute("productCode", VSB_LICENSE_CODE);
			// Forwards within the server rather than redirecting, so the client keeps the
			// requested URL. The chain is not continued afterwards.
			request.getRequestDispatcher(LICENSE_ERROR_PATH).forward(request, response);
			return;
		}
		filterChain.doFilter(request, response);
	}

	private boolean isLicenseActive() {
		try {
			// The first entry with code "VSB" decides. For example, a tool line "VSB inactive"
			// gives false and the request is blocked.
			for (LicenseInfo license : licenseManager.getAllLicenseInfo()) {
				if (VSB_LICENSE_CODE.equals(license.getCode())) {
					return license.isActive();
				}
			}
		} catch (IOException e) {
			logger.warn(LogMarkerId.INFO, "[isLicenseActive] Failed to get license info");
			e.printStackTrace();
		}
		// Reached when no "VSB" line exists or the tool fails. Both cases count as inactive, so
		// logged-in users are blocked.
		return false;
	}
}
