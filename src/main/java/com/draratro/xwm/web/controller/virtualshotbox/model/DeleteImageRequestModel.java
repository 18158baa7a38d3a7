package com.draratro.xwm.web.controller.virtualshotbox.model;

/**
 * Request body of an image deletion: the path below the image root, e.g. "/user/a.png".
 */
public class DeleteImageRequestModel {

	private String imagePath;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
