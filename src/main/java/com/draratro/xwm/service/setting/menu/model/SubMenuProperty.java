/*
 * Mutable carrier for one sub menu's id, label key, JavaScript module and script, style and
 * template paths, filled by GlobalMenuController from a SubMenuDefinition and handed to the view
 * inside the subMenuConfig list. Any of the string and array values may be null.
 */
package com.draratro.xwm.service.setting.menu.model;

public class SubMenuProperty {
    private int id;
    private String labelCode;
    private String jsModule;
    private String[] scriptFiles;
    private String[] styleFiles;
    private String[] templateFiles;

    /**
     * Arrays are stored as given, so a property built from an enum constant shares that constant's
     * arrays.
     */
    public SubMenuProperty(int id, String labelCode, String jsModule, String[] scriptFiles
            , String[] styleFiles, String[] templateFiles) {
        this.id = id;
        this.labelCode = labelCode;
        this.jsModule = jsModule;
        this.scriptFiles = scriptFiles;
        this.styleFiles = styleFiles;
        this.templateFiles = templateFiles;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public void setLabelCode(String labelCode) {
        this.labelCode = labelCode;
    }

    public String getJsModule() {
        return jsModule;
    }

    public void setJsModule(String jsModule) {
        this.jsModule = jsModule;
    }

    public String[] getScriptFiles() {
        return scriptFiles;
    }

    public void setScriptFiles(String[] scriptFiles) {
        this.scriptFiles = scriptFiles;
    }

    public String[] getStyleFiles() {
        return styleFiles;
    }

    public void setStyleFiles(String[] styleFiles) {
        this.styleFiles = styleFiles;
    }

    public String[] getTemplateFiles() {
        return templateFiles;
    }

    public void setTemplateFiles(String[] templateFiles) {
        this.templateFiles = templateFiles;
    }
}
