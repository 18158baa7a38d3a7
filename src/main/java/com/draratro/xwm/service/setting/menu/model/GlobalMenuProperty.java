package com.draratro.xwm.service.setting.menu.model;

/**
 * Per-request holder of one global menu's (tab's) id, label key and url for the view model.
 */
public class GlobalMenuProperty {
    private int id;
    private String labelCode;
    private String url;

    public GlobalMenuProperty(int id, String labelCode, String url) {
        this.id = id;
        this.labelCode = labelCode;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public String getUrl() {
        return url;
    }
}
