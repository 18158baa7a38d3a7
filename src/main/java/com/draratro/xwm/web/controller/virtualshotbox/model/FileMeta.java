/*
 * Describes one stored upload: the file name, its size as a long and its type as text. The fields
 * start as null, 0 and null until the setters are called.
 */
package com.draratro.xwm.web.controller.virtualshotbox.model;

/**
 * The stored file of an image upload.
 */
public class FileMeta {

	private String fileName;
	private long fileSize;
	private String fileType;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
