/*
 * Fixed catalogue of the eight top-level menu tabs, each with a numeric id, a default position, a
 * URL segment, a message key for its label and an optional array of SubMenuDefinition entries. A
 * static map built when the enum is first loaded lets idOf turn a stored id back into its
 * constant. Only VIDEO and COLOR_ADJUST carry sub menus; every other tab passes null.
 */
package com.draratro.xwm.service.setting.menu.model;

import java.util.HashMap;
import java.util.Map;

public enum GlobalMenuDefinition {
    // Definition of the all of global menu (tab)
    USER_SETUP(1, 1
            , "user-setup"
            , "globalmenu.user-setup"
            , null),
    VIDEO(2, 2
            , "video"
            , "globalmenu.video"
            , new SubMenuDefinition[]{
                    SubMenuDefinition.TRANSITION
                    , SubMenuDefinition.KEY
                    , SubMenuDefinition.CLIP_STORE
                    , SubMenuDefinition.DME
                    , SubMenuDefinition.COLOR_BKGD
                    , SubMenuDefinition.SIDE_FLAGS
                    , SubMenuDefinition.OTHERS}),
    EFFECT_REGISTER(3, 3
                    , "effect-register"
                    , "globalmenu.effect-register"
                    , null
    ),
    COLOR_ADJUST(4, 4
                    , "color-adjust"
                    , "globalmenu.color-adjust"
                    , new SubMenuDefinition[]{
                    SubMenuDefinition.CCR
                    , SubMenuDefinition.VIDEO_PROCESS
                    , SubMenuDefinition.INPUT_CCR
                    , SubMenuDefinition.BUS_CCR}
    ),
    STATUS_MONITOR(5, 5
                    , "status-monitor"
                    , "globalmenu.status-monitor"
                    , null
    ),
    VIRTUAL_SHOTBOX(6, 6
                    , "virtual-shotbox"
                    , "globalmenu.virtual-shotbox"
                    , null),
    MAINTENANCE(7, 7
            , "maintenance"
            , "globalmenu.maintenance"
            , null),
    SYSTEM_SETUP(8, 8
                , "system-setup"
                , "globalmenu.system-setup"
                , null
    );

    /**
     * Unique key used by idOf; GlobalMenuController passes it as the global menu id, for example 2
     * for VIDEO.
     */
    private int id;
    private int defaultOrder;
    /**
     * Matches the request path segment under /vm, so "video" pairs with the /vm/video handler.
     */
    private String url;
    private String labelCode;
    private SubMenuDefinition[] defaultSubMenus;

    GlobalMenuDefinition(int id, int defaultOrder, String url
            , String labelCode, SubMenuDefinition[] defaultSubMenus) {
        this.id = id;
        this.defaultOrder = defaultOrder;
        this.url = url;
        this.labelCode = labelCode;
        this.defaultSubMenus = defaultSubMenus;
    }

    public int id() {
        return id;
    }

    public int defaultOrder() {
        return defaultOrder;
    }

    public String url() {
        return url;
    }

    public String labelCode() {
        return labelCode;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the constant for
     * every caller.
     */
    public SubMenuDefinition[] defaultSubMenus() {
        return defaultSubMenus;
    }

    private static final Map<Integer, GlobalMenuDefinition> idToEnum;
    static {
        idToEnum = new HashMap<Integer, GlobalMenuDefinition>() {{
            for (GlobalMenuDefinition globalMenu : GlobalMenuDefinition.values()) {
                put(globalMenu.id(), globalMenu);
            }
        }};
    }

    /**
     * Returns null for an id with no constant: idOf(2) gives VIDEO, idOf(9) gives null.
     */
    public static GlobalMenuDefinition idOf(int id) {
        return idToEnum.get(id);
    }
}
