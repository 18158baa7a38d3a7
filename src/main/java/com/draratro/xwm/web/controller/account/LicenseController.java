/*
 * Exposes license listing, activation and deactivation under the menu-setup license path, each
 * handler delegating straight to LicenseManager. An IOException from the manager becomes
 * UnknownException, and activation also turns a false result from the manager into
 * LicenseInvalidKeyException. Activation and deactivation echo the request body back as the
 * response.
 */
package com.draratro.xwm.web.controller.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.setting.license.LicenseManager;
import com.draratro.xwm.service.setting.license.model.LicenseInfo;
import com.draratro.xwm.web.controller.account.model.ActivateRequestModel;
import com.draratro.xwm.web.controller.account.model.DeactivateRequestModel;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.LicenseInvalidKeyException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(LicenseController.MS_URL_LICENSE)
public class LicenseController {

	private static CustomLogger logger = new CustomLogger(LicenseController.class);

	public static final String MS_URL_LICENSE = "/menu-setup/license";

	/**
	 * Does all the license work; this controller only maps its results and IOExceptions onto HTTP
	 * responses and error codes.
	 */
	@Autowired
	private LicenseManager licenseManager;

	/**
	 * Get all license information.
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public List<LicenseInfo> getLicenseList(Principal principal, Locale locale) throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT,
				"[getLicenseList] Access to \"" + MS_URL_LICENSE + "/list\". Get license list.");

		try {
			// The manager's list is returned unchanged as the response body.
			return licenseManager.getAllLicenseInfo();
		} catch (IOException e) {
			e.printStackTrace();
			// This handler has no errorBase variable; its single error code is written out
			// directly.
			throw new UnknownException(-2097086465);
		}
	}

	/**
	 * Activates the specific license.
	 */
	@RequestMapping(value = "/activate", method = RequestMethod.POST, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public ActivateRequestModel activateLicense(Principal principal, Locale locale,
			@RequestBody ActivateRequestModel requestModel) throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT, "[activateLicense] Access to \"" + MS_URL_LICENSE
				+ "/activate\". Activate license : " + requestModel.getCode());

		// An invalid key uses offset 16 and any IOException uses offset 65535 from this base.
		int errorBase = -2097086464;
		try {
			// Both code and key go to the manager; a false result is taken to mean the key did not
			// activate that code, and the exception carries both values.
			boolean result = licenseManager.activateLicense(requestModel.getCode(), requestModel.getKey());
			if (!result) {
				throw new LicenseInvalidKeyException((errorBase + 16), requestModel.getCode(), requestModel.getKey());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new UnknownException((errorBase + 65535));
		}
		// Reached only when activation succeeded; the request object is returned unchanged.
		return requestModel;
	}

	/**
	 * Deactivate the specific license.
	 */
	@RequestMapping(value = "/deactivate", method = RequestMethod.POST, headers = "Accept=application/xml, application/json")
	@ResponseBody
	public DeactivateRequestModel deactivateLicense(Principal principal, Locale locale,
			@RequestBody DeactivateRequestModel requestModel) throws BaseApplicationException {
		logger.debug(LogMarkerId.USER_INPUT, "[deactivateLicense] Access to \"" + MS_URL_LICENSE
				+ "/deactivate\". Deactivate license : " + requestModel.getCode());

		try {
			// No result is read from deactivateLicense; only an IOException changes the outcome.
			licenseManager.deactivateLicense(requestModel.getCode());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UnknownException(-2096955393);
		}
		// Returned as received, so the client gets back the code it sent.
		return requestModel;
	}
}
