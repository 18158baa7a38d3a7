/*
 * Serves the three application entry points, /vm, /virtual-shotbox and /menu-setup, plus the bare
 * context root, which redirects to the Virtual Shotbox. Each of the three checks whether the
 * request carries a signed-in principal: if so it redirects to the home page or renders its own
 * view, otherwise it renders the shared login view with the matching authentication path. The
 * Virtual Shotbox branch also registers the session with VirtualShotboxLicenseFilter, and the menu
 * setup branch adds the product id from LicenseManager when it can be read.
 */
package com.draratro.xwm.web.controller;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.service.security.VirtualShotboxLicenseFilter;
import com.draratro.xwm.service.setting.license.LicenseManager;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.commons.exec.ExecuteException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RootController {
    private static CustomLogger logger = new CustomLogger(RootController.class);

    @Autowired
    protected MessageSource messageSource;
    @Autowired
    private VirtualShotboxLicenseFilter vsbFilter;

    /**
     * Public so GlobalMenuController can redirect to the same Virtual Shotbox root.
     */
    public static final String VSB_URL_ROOT = "/virtual-shotbox";
    public static final String MS_URL_ROOT = "/menu-setup";
    public static final String VM_URL_ROOT = "/vm";
    /**
     * Appended to each root to form the login target, for example /vm plus this gives
     * /vm/authentication.
     */
    private static final String AUTH_URL = "/authentication";

    private static final String MODEL_ATTR_TITLE = "pageTitle";
    private static final String MODEL_ATTR_AUTH = "authPath";
    private static final String MODEL_ATTR_UGPATH = "ugPath";

    @Autowired
    private LicenseManager licenseManager;

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public String contextRoot() {
        logger.info(LogMarkerId.USER_INPUT, "[wmRoot] Access to \"/\". Redirect to Virtual Shotbox");
        return "redirect:" + VSB_URL_ROOT;
    }

    @RequestMapping(value = "/vm", method = RequestMethod.GET)
    public String wmRoot(Model model, HttpSession session
            , Principal principal
            , SecurityContextHolderAwareRequestWrapper securityContext
            , Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[wmRoot] Access to \"/vm\"");
        // A non-null user principal on the Spring Security request wrapper marks a signed-in
        // request; only then is the principal cast to CustomUserDetails.
        if (securityContext != null && securityContext.getUserPrincipal() != null) {
            logger.info(LogMarkerId.USER_OUTPUT, "[wmRoot] Security Context exist. Return home page.");
            CustomUserDetails user = CustomUserDetails.class
                    .cast(Authentication.class.cast(principal).getPrincipal());
            logger.debug(LogMarkerId.INFO, "[wmRoot] User ID : " + user.getAccount().getId());
            logger.debug(LogMarkerId.INFO, "[wmRoot] User Name : " + user.getAccount().getUsername());
            return "redirect:/vm/home";
        } else {
            logger.info(LogMarkerId.USER_OUTPUT, "[wmRoot] Security Context does not exist. Return login page.");
            // The title is set only in the login branch, because the signed-in branch redirects
            // and needs no model.
            model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.vm", null, locale));
            model.addAttribute(MODEL_ATTR_AUTH, VM_URL_ROOT + AUTH_URL);
            return "login";
        }
    }

    @RequestMapping(value = "/virtual-shotbox", method = RequestMethod.GET)
    public String vsbRoot(Model model, HttpSession session
            , Principal principal
            , SecurityContextHolderAwareRequestWrapper securityContext
            , Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[vsbRoot] Access to \"/virtual-shotbox\"");
        // Set before the branch so both the Virtual Shotbox page and its login page get the title.
        model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.vsb", null, locale));

        if (securityContext != null && securityContext.getUserPrincipal() != null) {
            // Each signed-in load of this page hands the current session to the license filter
            // before the view is returned.
            vsbFilter.addHttpSession(session);
            return "virtual-shotbox";
        } else {
            logger.debug(LogMarkerId.INFO, "[vsbRoot] Security Context does not exist. Return login page.");
            model.addAttribute(MODEL_ATTR_AUTH, VSB_URL_ROOT + AUTH_URL);
            // Only the Virtual Shotbox login page gets ugPath, read from the
            // login.link.ug.path.vsb message for the request locale.
            model.addAttribute(MODEL_ATTR_UGPATH
                    , messageSource.getMessage("login.link.ug.path.vsb", null, locale));
            return "login";
        }
    }

    @RequestMapping(value = "/menu-setup", method = RequestMethod.GET)
    public String msRoot(Model model, HttpSession session
            , Principal principal
            , SecurityContextHolderAwareRequestWrapper securityContext
            , Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[msRoot] Access to \"/menu-setup\"");
        model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.ms", null, locale));

        if (securityContext != null && securityContext.getUserPrincipal() != null) {
            try {
                // When the id cannot be read, productId is simply absent from the model and
                // menu-setup still renders.
                String productId = licenseManager.getProductId();
                model.addAttribute("productId", productId);
            } catch (ExecuteException e) {
                logger.warn(LogMarkerId.INFO, "[msRoot] Failed to get Product ID");
                e.printStackTrace();
            } catch (IOException e) {
                logger.warn(LogMarkerId.INFO, "[msRoot] Failed to get Product ID");
                e.printStackTrace();
            }
            return "menu-setup";
        } else {
            logger.debug(LogMarkerId.INFO, "[msRoot] Security Context does not exist. Return login page.");
            model.addAttribute(MODEL_ATTR_AUTH, MS_URL_ROOT + AUTH_URL);
            return "login";
        }
    }
}
