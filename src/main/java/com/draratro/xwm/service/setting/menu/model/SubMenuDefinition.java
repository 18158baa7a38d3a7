/*
 * Fixed catalogue of every sub menu, each with a numeric id, a label message key, and optionally a
 * JavaScript module name plus lists of script, style and template paths for the page that shows
 * it. Only KEY and CCR fill in the module and file lists; every other entry leaves all four null.
 * GlobalMenuDefinition groups these constants under its tabs, and idOf maps a stored id back to
 * its constant through a map built once at class load.
 */
package com.draratro.xwm.service.setting.menu.model;

import java.util.HashMap;
import java.util.Map;

public enum SubMenuDefinition {
    // Definition of all of Sub menu
    TRANSITION(21
            , "submenu.video.transition"
            , null
            , null
            , null
            , null),
    /**
     * Each array holds a single path: one script JSP, one stylesheet and one template.
     */
    KEY(22
            , "submenu.video.key"
            , "KeyerModule"
            , new String[]{"/WEB-INF/views/virtual-menu/video/keyer-scripts.jsp"}
            , new String[]{"/resources/styles/xwm/video/keyer.css"}
            , new String[]{"/resources/templates/video/keyer.jsp"}),
    CLIP_STORE(23
            , "submenu.video.clip-store"
            , null
            , null
            , null
            , null),
    DME(24
            , "submenu.video.dme"
            , null
            , null
            , null
            , null),
    COLOR_BKGD(25
            , "submenu.video.color-bkgd"
            , null
            , null
            , null
            , null),
    SIDE_FLAGS(26
            , "submenu.video.side-flags"
            , null
            , null
            , null
            , null),
    OTHERS(27
            , "submenu.video.others"
            , null
            , null
            , null
            , null),

    CCR(41
            , "submenu.color-adjust.ccr"
            , "CcrModule"
            , new String[]{"/WEB-INF/views/virtual-menu/color-adjust/ccr-scripts.jsp"}
            , new String[]{"/resources/styles/xwm/color-adjust/ccr.css"}
            , new String[]{"/resources/templates/color-adjust/ccr.jsp"}),
    VIDEO_PROCESS(42
            , "submenu.color-adjust.video-process"
            , null
            , null
            , null
            , null),
    INPUT_CCR(43
            , "submenu.color-adjust.input-ccr"
            , null
            , null
            , null
            , null),
    BUS_CCR(44
            , "submenu.color-adjust.bus-ccr"
            , null
            , null
            , null
            , null);

    private int id;
    private String labelCode;
    private String jsModule;
    private String[] scriptFiles;
    private String[] styleFiles;
    private String[] templateFiles;

    SubMenuDefinition(int id
                , String labelCode
                , String jsModule
                , String[] scriptFiles
                , String[] styleFiles
                , String[] templateFiles) {
        this.id = id;
        this.labelCode = labelCode;
        this.jsModule = jsModule;
        this.scriptFiles = scriptFiles;
        this.styleFiles = styleFiles;
        this.templateFiles = templateFiles;
    }

    public int id() {
        return id;
    }

    public String labelCode() {
        return labelCode;
    }

    public String jsModule() {
        return jsModule;
    }

    /**
     * The file getters return the stored arrays, not copies, and give null for entries without
     * assets.
     */
    public String[] scriptFiles() {
        return scriptFiles;
    }

    public String[] styleFiles() {
        return styleFiles;
    }

    public String[] templateFiles() {
        return templateFiles;
    }

    private static final Map<Integer, SubMenuDefinition> idToEnum;
    static {
        // Built once when the enum loads; ids must stay unique, because a repeated id would leave
        // only the later constant reachable through idOf.
        idToEnum = new HashMap<Integer, SubMenuDefinition>() {{
            for (SubMenuDefinition subMenu : SubMenuDefinition.values()) {
                put(subMenu.id(), subMenu);
            }
        }};
    }

    /**
     * idOf(41) gives CCR; an id with no constant, such as 30, gives null.
     */
    public static SubMenuDefinition idOf(int id) {
        return idToEnum.get(id);
    }
}
