/*
 * Serves the signed-in user's menu layout under one REST path. GET builds the list of global
 * menus, each with its sub menus and localized labels. PUT stores a changed list, and DELETE
 * clears the stored layout. Each handler takes the user ID from the authenticated principal and
 * leaves storage to MenuConfigurer, while MessageSource turns label codes into text for the
 * request locale. GET and PUT share one convention: an extra group with ID -1 holds the sub menus
 * the user placed under no global menu. GET appends it last, and PUT strips it before saving.
 */
package com.draratro.xwm.web.controller.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.globalmenu.GlobalMenuConfig;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.service.setting.menu.MenuConfigurer;
import com.draratro.xwm.service.setting.menu.model.GlobalMenuDefinition;
import com.draratro.xwm.service.setting.menu.model.SubMenuDefinition;
import com.draratro.xwm.web.controller.account.model.GlobalMenuModel;
import com.draratro.xwm.web.controller.account.model.SubMenuModel;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Menu customize controller
 *
 */
@Controller
@RequestMapping(MenuCustomizeController.MS_URL_MENU_CUSTOMIZE)
@PreAuthorize("isAuthenticated()")
public class MenuCustomizeController {

    private static CustomLogger logger = new CustomLogger(MenuCustomizeController.class);

    /**
     * Menu customize URL
     */
    public static final String MS_URL_MENU_CUSTOMIZE = "/menu-setup/menus";

    /**
     * menu configurer
     */
    @Autowired
    private MenuConfigurer menuConfigurer;

    /**
     * メッセージ管理クラス
     */
    @Autowired
    protected MessageSource messageSource;

    /**
     * UnUsed Sub Menu ID
     */
    private static final int UNUSED_SUBMENUS_ID = -1;

    /**
     * Sub menu label code 
     */
    private static final String UNUSED_SUBMENUS_LABELCODE = "menu-setup.menu-customize.unused-submenus";

    /**
     * With a stored layout, GET returns the stored global menus in stored order, then any defined
     * global menus the user never saved, then the unused group. For example, defined menus A, B, C
     * with stored C, A give C, A, B, then the unused group. Without a stored layout it returns the
     * default configs followed by an empty unused group.
     */
    @RequestMapping(method = RequestMethod.GET,
            headers = {"Accept=application/xml, application/json"})
    public @ResponseBody List<GlobalMenuModel> getMenuList(Principal principal, Locale locale) 
            throws BaseApplicationException {

        // Get User ID
        Authentication auth = (Authentication)principal;
        // The cast chain needs the principal to be an Authentication whose own principal is a
        // CustomUserDetails; any other type fails with ClassCastException. The account ID is the
        // key for every configurer call in this class.
        CustomUserDetails user = (CustomUserDetails)auth.getPrincipal();
        int userId = user.getAccount().getId();
        
        logger.debug(LogMarkerId.USER_INPUT, "[getMenuList] Access to \"" + MS_URL_MENU_CUSTOMIZE + "\". Get menu list"
                + " for User ID : " + userId);
        
        // Entries are appended in the order they should appear, so the order of the adds below is
        // the order the caller receives.
        List<GlobalMenuModel> menuList = new ArrayList<GlobalMenuModel>();
        
        // Get menu setting from DB
        if(menuConfigurer.userConfigExist(userId)) {
            // アプリケーションで定義されているグローバルメニューリストを保持
            List<GlobalMenuDefinition> defaultGlobalMenus = menuConfigurer.getDefaultGlobalMenuOrder();
            // User設定に保存されているGlobal Menuの一覧を取得
            List<GlobalMenuConfig> globalMenuConfigs = menuConfigurer.getGlobalMenuConfigs(userId);
            // Collects every sub menu placed under any stored global menu. Being a set, a sub menu
            // listed twice counts once.
            Set<SubMenuDefinition> usedSubMenus = new HashSet<SubMenuDefinition>();
            
            for (GlobalMenuConfig config : globalMenuConfigs) {
                List<SubMenuModel> subMenus = new ArrayList<SubMenuModel>();
                
                // User設定に保存されているSub Menuの一覧を取得
                List<SubMenuDefinition> subMenuOrder = menuConfigurer.getSubMenuOrder(userId, config.getId());
                
                for (SubMenuDefinition subMenu : subMenuOrder) {
                    // Sub Menuの設定値を取得
                    subMenus.add(new SubMenuModel(subMenu.id(), messageSource.getMessage(subMenu.labelCode(), null, locale)));
                    
                    // Unused Sub Menus一覧を作成するため、ユーザーに設定されているSub MenuのIDを保持
                    usedSubMenus.add(subMenu);
                }
                // The stored ID is mapped back to its definition only to get its label code and to
                // strike it from the defaults; the model itself carries the stored ID.
                GlobalMenuDefinition globalMenu = GlobalMenuDefinition.idOf(config.getId());
                menuList.add(new GlobalMenuModel(config.getId(), messageSource.getMessage(globalMenu.labelCode(), null, locale), subMenus, config.isDisplay()));
                
                // ユーザー設定されているGlobal Menuリストを、アプリで定義されているGlobal Menuリストから削除
                defaultGlobalMenus.remove(globalMenu);

            }
            
            // アプリで定義されていてUser設定で保存されていないGlobal Menuがあれば、追加
            if(!defaultGlobalMenus.isEmpty()) {
                logger.debug(LogMarkerId.INFO, "[getMenuList] Add unused Global Menus (" + defaultGlobalMenus.size() + ")");

                // The defaults still left are defined global menus with no stored entry. They get
                // a null sub menu list and display false, so they appear hidden rather than vanish
                // from the layout.
                for (GlobalMenuDefinition defaultGlobalMenu : defaultGlobalMenus) {
                    menuList.add(new GlobalMenuModel(defaultGlobalMenu.id(), messageSource.getMessage(defaultGlobalMenu.labelCode(), null, locale), null, false));
                }
            }

            // Unused Sub Menu設定を作成
            List<SubMenuModel> unusedSubMenus = new ArrayList<SubMenuModel>();
            
            // Unused Sub Menuの一覧を作成
            for (SubMenuDefinition subMenu : SubMenuDefinition.values()) {
                // Every defined sub menu missing from the set goes into the unused group. If the
                // user placed all of them, the group is still sent, but empty.
                if(!usedSubMenus.contains(subMenu)) {
                    unusedSubMenus.add(new SubMenuModel(subMenu.id(), messageSource.getMessage(subMenu.labelCode(), null, locale)));
                }
            }
            
            // The unused group always goes last, with ID -1 and display true, whatever sub menus
            // it holds.
            logger.debug(LogMarkerId.INFO, "[getMenuList] Add unused Sub Menus (" + unusedSubMenus.size() + ")");
            // Unused Global Menuを一覧に追加
            menuList.add(new GlobalMenuModel(UNUSED_SUBMENUS_ID, messageSource.getMessage(UNUSED_SUBMENUS_LABELCODE, null, locale), unusedSubMenus, true));
        }
        // ユーザー設定を持っていない場合はデフォルト設定の一覧を表示
        else {
            // With no stored layout, the list comes from getDefaultGlobalMenuConfigs and
            // getDefaultSubMenuOrder instead of the user-specific calls, and no unused sub menus
            // are worked out.
            logger.debug(LogMarkerId.INFO, "[getMenuList] User config data does not exist. Return default settings.");
 
            // デフォルトの設定リストを取得
            List<GlobalMenuConfig> globalMenuConfigs = menuConfigurer.getDefaultGlobalMenuConfigs(userId);

            for (GlobalMenuConfig config : globalMenuConfigs) {
                List<SubMenuModel> subMenus = new ArrayList<SubMenuModel>();
                
                // デフォルトのSub Menuの一覧を取得
                List<SubMenuDefinition> subMenuOrder = menuConfigurer.getDefaultSubMenuOrder(config.getId());
                
                for (SubMenuDefinition subMenu : subMenuOrder) {
                    subMenus.add(new SubMenuModel(subMenu.id(), messageSource.getMessage(subMenu.labelCode(), null, locale)));
                }
                GlobalMenuDefinition globalMenu = GlobalMenuDefinition.idOf(config.getId());
                menuList.add(new GlobalMenuModel(config.getId(), messageSource.getMessage(globalMenu.labelCode(), null, locale), subMenus, config.isDisplay()));
            }

            // An empty unused group is still appended, so the response ends with the ID -1 entry
            // in both branches.
            List<SubMenuModel> unusedSubMenus = new ArrayList<SubMenuModel>();
            // Unused Global Menuを一覧に追加
            menuList.add(new GlobalMenuModel(UNUSED_SUBMENUS_ID, messageSource.getMessage(UNUSED_SUBMENUS_LABELCODE, null, locale), unusedSubMenus, true));
        }
        
        return menuList;
    }
    
    /**
     * Update menu configuration
     * @param principal
     * @param locale
     * @param menuConfig
     * @return
     */
    @RequestMapping(method = RequestMethod.PUT,
            headers = {"Accept=application/xml, application/json"})
    public @ResponseBody List<GlobalMenuModel> updateMenuConfig(Principal principal, Locale locale, 
    		@RequestBody List<GlobalMenuModel> menuConfig) throws BaseApplicationException {
    	
    	// Get User ID
        Authentication auth = (Authentication)principal;
        CustomUserDetails user = (CustomUserDetails)auth.getPrincipal();
        int userId = user.getAccount().getId();
        
        logger.debug(LogMarkerId.USER_INPUT, "[getMenuList] Access to \"" + MS_URL_MENU_CUSTOMIZE + "\". Update menu list"
                + " for User ID : " + userId);
    	 
        // Remove the Unused Global Menu from the param before saving own setting.
    	int unusedIndex = -1;
    	// The scan covers the whole list and keeps the last index whose ID is -1. Only that one
    	// entry is removed, so the group GET appended is not saved.
    	for (int i = 0; i < menuConfig.size(); i++) {
			
    		GlobalMenuModel model = menuConfig.get(i);
    		
    		if(model.getId() == UNUSED_SUBMENUS_ID) {
    			unusedIndex = i;
    		}
		}
    	
    	if(unusedIndex != -1) {
    		// remove(int) removes by position, not by value. The list changes in place, and this
    		// trimmed list is both saved and returned.
    		menuConfig.remove(unusedIndex);
    	}
    	
    	try {
    		// Only DataAccessException becomes UnknownException; any other runtime failure from
    		// the configurer passes through unchanged.
    		menuConfigurer.setMenuConfigs(userId, menuConfig);
    	} 
    	 catch (DataAccessException e) {
        	 logger.warn(LogMarkerId.USER_INPUT, "[updateMenuList] Failed to update Menu Config");

             throw new UnknownException(65535);
         }

    	// The response echoes the saved list without the unused group, so it is one entry shorter
    	// than the request when that group was sent.
    	return menuConfig;
    }

    /**
     * Delete menu configuration
     * @param principal
     * @param locale
     * @return
     */
    @RequestMapping(method = RequestMethod.DELETE,
            headers = {"Accept=application/xml, application/json"})
    public @ResponseBody ResponseEntity<HttpStatus> deleteMenuConfig(Principal principal, Locale locale)
    		throws BaseApplicationException {
    	
    	// Get User ID
        Authentication auth = (Authentication)principal;
        CustomUserDetails user = (CustomUserDetails)auth.getPrincipal();
        int userId = user.getAccount().getId();
        
        logger.debug(LogMarkerId.USER_INPUT, "[deleteMenuConfig] Access to \"" + MS_URL_MENU_CUSTOMIZE + "\". Delete menu config"
                + " for User ID : " + userId);

        // Once this succeeds, getMenuList finds no user config and falls back to the default
        // layout.
        try {
        	// Delete Menu Config Setting
    		menuConfigurer.clearMenuConfigs(userId);
    		// Success answers 204 No Content with no body.
    		return new ResponseEntity<HttpStatus>(HttpStatus.NO_CONTENT);
    	} 
    	 catch (DataAccessException e) {
        	 logger.warn(LogMarkerId.USER_INPUT, "[deleteMenuConfig] Failed to delete Menu Config");

             throw new UnknownException(65535);
         }
    }
}
