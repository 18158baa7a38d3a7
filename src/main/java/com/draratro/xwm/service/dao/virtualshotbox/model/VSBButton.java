/*
 * Holds one button of a bank. That is its id, enabled flag, label, font size as text, width,
 * height, image, key code and the ordered commands it runs.
 */
package com.draratro.xwm.service.dao.virtualshotbox.model;

import java.util.ArrayList;
import java.util.List;

public class VSBButton {

	private int buttonId;
	private boolean enable;
	private String label;
	private String fontSize;
	private int width;
	private int height;
	private String image;
	private int keyCode;
	/**
	 * Starts empty, so addCommand works at once. getCommands returns this live list, and
	 * setCommands replaces it by reference.
	 */
	private List<VSBCommand> commands = new ArrayList<VSBCommand>();

	public VSBButton() {
	}

	/**
	 * Sets only five fields. height and keyCode stay 0, image stays null and commands stays an
	 * empty list until their setters are called.
	 */
	public VSBButton(int buttonId, boolean enable, String label, String fontSize, int width) {
		this.buttonId = buttonId;
		this.enable = enable;
		this.label = label;
		this.fontSize = fontSize;
		this.width = width;
	}

	/**
	 * Delegates to the five-argument constructor, then adds the image. height and keyCode are
	 * still left at 0.
	 */
	public VSBButton(int buttonId, boolean enable, String label, String fontSize, int width, String image) {
		this(buttonId, enable, label, fontSize, width);
		this.image = image;
	}

	public int getButtonId() {
		return buttonId;
	}

	public void setButtonId(int buttonId) {
		this.buttonId = buttonId;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public List<VSBCommand> getCommands() {
		return commands;
	}

	public void setCommands(List<VSBCommand> commands) {
		this.commands = commands;
	}

	public void addCommand(VSBCommand command) {
		commands.add(command);
	}
}
