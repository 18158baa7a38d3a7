/*
 * Serves the main menu pages under /vm for authenticated users. Before every handler here,
 * setupMenuConfig puts the user's ordered tab list and username into the model, taking the order
 * from MenuConfigurer's stored user config or, if none exists, its defaults. The video and color
 * adjust handlers add the current tab, that tab's sub menus resolved the same way, and the page
 * title; home renders with a fixed placeholder tab, and the remaining tabs redirect to /vm or to
 * the Virtual Shotbox root. Menu definitions are copied into GlobalMenuProperty and
 * SubMenuProperty objects before reaching the view.
 */
package com.draratro.xwm.web.controller;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.service.setting.menu.MenuConfigurer;
import com.draratro.xwm.service.setting.menu.model.GlobalMenuDefinition;
import com.draratro.xwm.service.setting.menu.model.GlobalMenuProperty;
import com.draratro.xwm.service.setting.menu.model.SubMenuDefinition;
import com.draratro.xwm.service.setting.menu.model.SubMenuProperty;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@PreAuthorize("isAuthenticated()")
@RequestMapping("/vm")
public class GlobalMenuController {
    private static CustomLogger logger = new CustomLogger(GlobalMenuController.class);

    @Autowired
    private MenuConfigurer menuConfigurer;
    @Autowired
    private MessageSource messageSource;

    private static final String MODEL_ATTR_TITLE = "pageTitle";

    @ModelAttribute
    public void setupMenuConfig(Principal principal, Model model) {
        CustomUserDetails user = CustomUserDetails.class
                .cast(Authentication.class.cast(principal).getPrincipal());
        int userId = user.getAccount().getId();
        logger.info(LogMarkerId.USER_INPUT
                , "[setupGlobalMenuConfig] Setup Global Menu config for User ID : " + userId);

        // Use default global menu config if user config does not exist yet
        List<GlobalMenuDefinition> globalMenuOrder;
        // One existence check decides between user and default order for all tabs; there is no
        // per-tab fallback.
        if (menuConfigurer.userConfigExist(userId)) {
            globalMenuOrder = menuConfigurer.getGlobalMenuOrder(userId);
        } else {
            globalMenuOrder = menuConfigurer.getDefaultGlobalMenuOrder();
        }

        // Only id, label key and url reach the view; defaultOrder and the sub menus are not
        // copied.
        List<GlobalMenuProperty> props = new ArrayList<GlobalMenuProperty>();
        for(GlobalMenuDefinition gm : globalMenuOrder) {
            props.add(new GlobalMenuProperty(gm.id(), gm.labelCode(), gm.url()));
        }

        model.addAttribute("globalMenuConfig", props);
        model.addAttribute("username", user.getAccount().getUsername());
    }

    /**
     * Marks which tab the page belongs to, with the same three values used in globalMenuConfig.
     */
    private void setupCurrentGlobalMenu(GlobalMenuDefinition globalMenu, Model model) {
        GlobalMenuProperty currentGlobalMenu = new GlobalMenuProperty(globalMenu.id(), globalMenu.labelCode()
                , globalMenu.url());
        model.addAttribute("currentGlobalMenu", currentGlobalMenu);
    }

    private void setupSubMenuConfig(Principal principal, int globalMenuId, Model model) {
        CustomUserDetails user = CustomUserDetails.class.cast(Authentication.class.cast(principal).getPrincipal());
        int userId = user.getAccount().getId();
        logger.info(LogMarkerId.USER_INPUT, "[setupSubMenuConfig] Setup Sub Menu config for User ID : " + userId);
        // Use default submenu config if user config does not exist yet
        List<SubMenuDefinition> subMenuOrder;
        // A user with any stored config gets getSubMenuOrder for this tab, never the defaults.
        if (menuConfigurer.userConfigExist(userId)) {
            subMenuOrder = menuConfigurer.getSubMenuOrder(userId, globalMenuId);
        } else {
            subMenuOrder = menuConfigurer.getDefaultSubMenuOrder(globalMenuId);
        }

        List<SubMenuProperty> props = new ArrayList<SubMenuProperty>();
        // Each entry copies all six values, arrays by reference; for TRANSITION the module and the
        // three file lists are null.
        for(SubMenuDefinition sm : subMenuOrder) {
            props.add(new SubMenuProperty(sm.id(), sm.labelCode()
                    , sm.jsModule(), sm.scriptFiles(), sm.styleFiles(), sm.templateFiles()));
        }

        model.addAttribute("subMenuConfig", props);
    }

    @RequestMapping(value = "/home", method = RequestMethod.GET)
    public String home(Model model, HttpSession session, Principal principal, Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[home] Access to \"/vm/home\"");
        // Id 0 and url home belong to none of GlobalMenuDefinition's ids 1 to 8.
        model.addAttribute("currentGlobalMenu", new GlobalMenuProperty(0, "globalmenu.home", "home"));
        model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.vm", null, locale));
        return "home";
    }

    /**
     * The target /vm is handled by RootController, which sends a signed-in user on to /vm/home.
     */
    @RequestMapping(value = "/user-setup", method = RequestMethod.GET)
    public String userSetup(Model model, HttpSession session) {
        return "redirect:/vm";
    }

    @RequestMapping(value = "/video", method = RequestMethod.GET)
    public String video(Model model, HttpSession session, Principal principal, Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[video] Access to \"/vm/video\"");
        setupCurrentGlobalMenu(GlobalMenuDefinition.VIDEO, model);
        // VIDEO.id() is 2; the color adjust handler below passes COLOR_ADJUST.id(), which is 4.
        setupSubMenuConfig(principal, GlobalMenuDefinition.VIDEO.id(), model);
        model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.vm", null, locale));
        return "video";
    }

    @RequestMapping(value = "/effect-register", method = RequestMethod.GET)
    public String effectRegister(Model model, HttpSession session) {
        return "redirect:/vm";
    }

    @RequestMapping(value = "/color-adjust", method = RequestMethod.GET)
    public String colorAdjust(Model model, HttpSession session, Principal principal, Locale locale) {
        logger.info(LogMarkerId.USER_INPUT, "[colorAdjust] Access to \"/vm/color-adjust\"");
        setupCurrentGlobalMenu(GlobalMenuDefinition.COLOR_ADJUST, model);
        setupSubMenuConfig(principal, GlobalMenuDefinition.COLOR_ADJUST.id(), model);
        model.addAttribute(MODEL_ATTR_TITLE, messageSource.getMessage("app-name.vm", null, locale));
        return "color-adjust";
    }

    @RequestMapping(value = "/status-monitor", method = RequestMethod.GET)
    public String statusMonitor(Model model, HttpSession session) {
        return "redirect:/vm";
    }

    @RequestMapping(value = "/maintenance", method = RequestMethod.GET)
    public String maintenance(Model model, HttpSession session) {
        return "redirect:/vm";
    }

    @RequestMapping(value = "/system-setup", method = RequestMethod.GET)
    public String systemSetup(Model model, HttpSession session) {
        return "redirect:/vm";
    }

    @RequestMapping(value = "/virtual-shotbox", method = RequestMethod.GET)
    public String virtualShotbox(Model model, HttpSession session) {
        // Resolves to /virtual-shotbox, served by RootController.vsbRoot.
        return "redirect:" + RootController.VSB_URL_ROOT;
    }

}
