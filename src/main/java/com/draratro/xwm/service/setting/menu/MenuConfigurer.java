/*
 * Reads and writes each user's layout of tabs and sub menus through GlobalMenuConfigDao. It also
 * builds default layouts from the GlobalMenuDefinition and SubMenuDefinition types. The getters
 * turn stored ids into definitions and drop any id that idOf cannot resolve. setMenuConfigs
 * replaces all stored rows of a user in one transaction, and clearMenuConfigs runs the same delete
 * on its own.
 */
package com.draratro.xwm.service.setting.menu;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.dao.globalmenu.GlobalMenuConfig;
import com.draratro.xwm.service.dao.globalmenu.GlobalMenuConfigDao;
import com.draratro.xwm.service.setting.menu.model.GlobalMenuDefinition;
import com.draratro.xwm.service.setting.menu.model.SubMenuDefinition;
import com.draratro.xwm.web.controller.account.model.GlobalMenuModel;
import com.draratro.xwm.web.controller.account.model.SubMenuModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each user's order of global menus (tabs) and of the sub menus under them, saved or default.
 */
@Service
public class MenuConfigurer {

    private static CustomLogger logger = new CustomLogger(MenuConfigurer.class);

    @Autowired
    private GlobalMenuConfigDao dao;

    /**
     * Only asks the DAO whether rows exist for the user. It does not check that they resolve, so
     * getGlobalMenuOrder can still return an empty list.
     */
    public boolean userConfigExist(int userId) throws DataAccessException {
        return dao.existGlobalMenuConfigs(userId);
    }

    /**
     * The saved global menus that are displayed, in the saved order.
     */
    public List<GlobalMenuDefinition> getGlobalMenuOrder(int userId) throws DataAccessException {
        List<GlobalMenuDefinition> globalMenus = new ArrayList<GlobalMenuDefinition>();
        for (GlobalMenuConfig config : dao.findGlobalMenuConfigs(userId)) {
            GlobalMenuDefinition globalMenu = GlobalMenuDefinition.idOf(config.getId());
            // Both conditions must hold. For example, saved rows [3 shown, 9 unknown, 1 hidden]
            // give a list with only menu 3.
            if (config.isDisplay() && globalMenu != null) {
                globalMenus.add(globalMenu);
            }
        }
        return globalMenus;
    }

    /**
     * Every global menu in default order, in a new list that the caller may change.
     */
    public List<GlobalMenuDefinition> getDefaultGlobalMenuOrder() {
        // Arrays.asList gives a fixed-size list, so the values are copied into an ArrayList that
        // callers can add to or remove from.
        List<GlobalMenuDefinition> globalMenus = new ArrayList<GlobalMenuDefinition>(Arrays.asList(GlobalMenuDefinition.values()));
        // List.sort is stable, so menus with equal defaultOrder keep their declaration order.
        // Defaults of 2, 0, 1 come out sorted as 0, 1, 2.
        globalMenus.sort(Comparator.comparingInt(GlobalMenuDefinition::defaultOrder));
        return globalMenus;
    }

    public List<SubMenuDefinition> getSubMenuOrder(int userId, int globalMenuId) throws DataAccessException {
        List<SubMenuDefinition> subMenus = new ArrayList<SubMenuDefinition>();
        // Sub menus have no display flag. Every id the DAO returns is kept in the DAO's order,
        // except ids that idOf cannot resolve.
        for (int subMenuId : dao.findSubMenuIds(userId, globalMenuId)) {
            SubMenuDefinition subMenu = SubMenuDefinition.idOf(subMenuId);
            if (subMenu != null) {
                subMenus.add(subMenu);
            }
        }
        return subMenus;
    }

    /**
     * The default sub menus of a global menu; empty for an unknown id or a tab without sub menus.
     */
    public List<SubMenuDefinition> getDefaultSubMenuOrder(int globalMenuId) {
        GlobalMenuDefinition globalMenu = GlobalMenuDefinition.idOf(globalMenuId);
        // Both an unknown tab id and a tab whose defaultSubMenus is null give an empty, changeable
        // list rather than null.
        if (globalMenu == null || globalMenu.defaultSubMenus() == null) {
            return new ArrayList<SubMenuDefinition>();
        }
        // Copied so a caller's changes cannot write through to the array that defaultSubMenus
        // returns.
        return new ArrayList<SubMenuDefinition>(Arrays.asList(globalMenu.defaultSubMenus()));
    }

    public List<GlobalMenuConfig> getGlobalMenuConfigs(int userId) throws DataAccessException {
        return dao.findGlobalMenuConfigs(userId);
    }

    /**
     * One displayed config per global menu, in default order.
     */
    public List<GlobalMenuConfig> getDefaultGlobalMenuConfigs(int userId) {
        List<GlobalMenuConfig> configs = new ArrayList<GlobalMenuConfig>();
        for (GlobalMenuDefinition globalMenu : getDefaultGlobalMenuOrder()) {
            // Each config gets the menu's defaultOrder as its order, not its position in the list.
            // setMenuConfigs, by contrast, stores the list index.
            configs.add(new GlobalMenuConfig(globalMenu.id(), true, globalMenu.defaultOrder()));
        }
        return configs;
    }

    /**
     * Replaces the user's saved config with the list: its order, display flags and sub menus.
     */
    @Transactional
    public void setMenuConfigs(int userId, List<GlobalMenuModel> globalMenus) throws DataAccessException {
        logger.debug(LogMarkerId.INFO, "[setMenuConfigs] Save menu config of User ID : " + userId);
        // Deleting first removes the rows of tabs and sub menus that are no longer listed. The
        // method is @Transactional, so a DataAccessException from any later insert also rolls back
        // this delete.
        dao.deleteMenuConfigs(userId);
        for (int i = 0; i < globalMenus.size(); i++) {
            GlobalMenuModel globalMenu = globalMenus.get(i);
            // The list index becomes the stored order, counting from 0. For example, [B, A] saves
            // B at 0 and A at 1. Hidden tabs keep their position, with display stored as false.
            dao.insertGlobalMenuConfig(userId, globalMenu.getId(), globalMenu.isDisplay(), i);
            // Sub menus are saved for hidden tabs as well. A null list saves none, and each sub
            // menu's order is its index within its tab.
            if (globalMenu.getSubMenus() != null) {
                for (int j = 0; j < globalMenu.getSubMenus().size(); j++) {
                    SubMenuModel subMenu = globalMenu.getSubMenus().get(j);
                    dao.insertSubMenuConfig(userId, globalMenu.getId(), subMenu.getId(), j);
                }
            }
        }
    }

    /**
     * Runs the same delete that setMenuConfigs starts with, but inserts nothing afterwards and is
     * not marked transactional.
     */
    public void clearMenuConfigs(int userId) throws DataAccessException {
        dao.deleteMenuConfigs(userId);
    }
}
