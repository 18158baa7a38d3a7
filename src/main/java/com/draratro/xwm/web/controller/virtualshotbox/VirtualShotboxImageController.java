package com.draratro.xwm.web.controller.virtualshotbox;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;
import com.draratro.xwm.web.controller.common.exception.UnsupportedFileException;
import com.draratro.xwm.web.controller.virtualshotbox.model.DeleteImageRequestModel;
import com.draratro.xwm.web.controller.virtualshotbox.model.FileMeta;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for image that used in virtual shot box
 */
@Controller
@RequestMapping(VirtualShotboxImageController.VSB_URL_IMAGE)
@PreAuthorize("isAuthenticated()")
public class VirtualShotboxImageController {

	/**
	 * Logger
	 */
	public static CustomLogger logger = new CustomLogger(VirtualShotboxImageController.class);

	/**
	 * URL path of virtual shot box image
	 */
	public static final String VSB_URL_IMAGE = "/virtual-shotbox/images";

	/**
	 * Path matcher
	 */
	@Autowired
	private AntPathMatcher matcher;

	/**
	 * Directory path of preset image files (relative path)
	 */
	private static final String PRESET_IMAGE_PATH =
			 "/resources/images/virtual-shotbox/preset";

	/**
	 * Directory name of user image files
	 */
	private static final String USER_IMAGE_DIR_NAME = "/user";

	/**
	 * Directory path of user image files
	 */
	private static final String USER_IMAGE_PATH =
			 "/sony/web_apps/images/virtual-shotbox" + USER_IMAGE_DIR_NAME;

	/**
	 * Directory path of Clipstore thumbnail
	 */
	private static final String CLIPSTORE_IMAGE_PATH = "/sony/CSThumbnail";

	/**
	 * Create HTML string that set to preset-list
	 */
	private static final String IMAGE_LIST_HTML_PRESET = "<div class=\"preset\">";

	/**
	 * Create HTML string that set to user-list
	 */
	private static final String IMAGE_LIST_HTML_USER = "<div class=\"user\">";

	/**
	 * Create HTML string that use at to-close div
	 */
	private static final String IMAGE_LIST_HTML_TAB_SUFFIX = "</div>";

	/**
	 * Create HTML string that use to-prefix image selecting list
	 */
	private static final String IMAGE_LIST_HTML_IMAGE_PREFIX = "<div class=\"vsb-image\"><img src=\"." + VSB_URL_IMAGE;

	/**
	 * Create HTML string that use to-prefix a preset image
	 */
	private static final String IMAGE_LIST_HTML_IMAGE_PREFIX_PRESET = "<div class=\"vsb-image\"><img src=\"." + VSB_URL_IMAGE + "/preset/";

	/**
	 * Create HTML string that use to-prefix a user image
	 */
	private static final String IMAGE_LIST_HTML_IMAGE_PREFIX_USER = "<div class=\"vsb-image\"><img src=\"." + VSB_URL_IMAGE + "/user/";

	/**
	 * Create HTML string that use at to-close <img /> and <div>
	 */
	private static final String IMAGE_LIST_HTML_IMAGE_SUFFIX = "\" /></div>";

	/**
	 * Prefix for MIME type of image file
	 */
	private static final String MIME_TYPE_PREFIX = "image/";

	/**
	 * BMP file type
	 */
	private static final String FILE_TYPE_BMP = "bmp";

	/**
	 * Converted PNG file type
	 */
	private static final String FILE_TYPE_PNG = "png";

	/**
	 * A length of image MIME type prefix
	 */
	private static final int MIME_TYPE_PREFIX_LENGTH = MIME_TYPE_PREFIX.length();
	
	/**
	 * Regex pattern of file name
	 */
	private static final String REGEX_FILENAME = "^[a-zA-Z0-9\\-_]*\\.[^\\.]*$";
	/**
	 * The name must have exactly one dot. Only ASCII letters, digits, "-" and "_" may come before
	 * it, and anything but a dot after it. Both sides may be empty, so ".png" and "a." match.
	 */
	private static final Pattern PATTERN_FILENAME = Pattern.compile(REGEX_FILENAME);

	/**
	 * Get image list
	 *
	 * @param request
	 *            HTTP request
	 *
	 * @return HTML string contains image list
	 *
	 * @throws BaseApplicationException
	 */
	@RequestMapping(method = RequestMethod.GET)
	public @ResponseBody
	String getImageList(HttpServletRequest request) throws BaseApplicationException {

		logger.info(LogMarkerId.USER_INPUT, "[getImageList] Access to \"" + VSB_URL_IMAGE + "\". Get usable image list");

		StringBuilder sb = new StringBuilder();

		// Create HTML of preset image list
		sb.append(IMAGE_LIST_HTML_PRESET); // Create preset-tab div
		File[] presetFiles = getPresetImageFiles(request);
		if (presetFiles != null) {
			for (File presetFile : presetFiles) {
				// The relative src points back to getPresetImage, which serves the file by this
				// name.
				sb.append(IMAGE_LIST_HTML_IMAGE_PREFIX_PRESET).append(presetFile.getName()).append(IMAGE_LIST_HTML_IMAGE_SUFFIX);
			}
		}
		sb.append(IMAGE_LIST_HTML_TAB_SUFFIX);

		// Create HTML of user image list
		sb.append(IMAGE_LIST_HTML_USER); // Create user-tab div
		File[] userFiles = null;
		try {
			// When the user directory is missing it is created, and the user list is then empty
			// for this call.
			userFiles = getUserImageFiles();
		} catch (IOException e) {
			logger.error(LogMarkerId.INFO, "[getImageList] Failed to create user image directory");
			e.printStackTrace();
			throw new UnknownException(-1828651009);
		}
		if (userFiles != null) {
			for (File userFile : userFiles) {
				// These src values are served by getUserImage. The name is escaped, since the name
				// pattern lets quotes and markup into the extension.
				sb.append(IMAGE_LIST_HTML_IMAGE_PREFIX_USER).append(HtmlUtils.htmlEscape(userFile.getName())).append(IMAGE_LIST_HTML_IMAGE_SUFFIX);
			}
		}
		sb.append(IMAGE_LIST_HTML_TAB_SUFFIX);

		return sb.toString();
	}

	/**
	 * Delete image file
	 *
	 * @param principal
	 *            Security information
	 * @param locale
	 *            locale
	 * @param request
	 *            Image path
	 *
	 * @throws BaseApplicationException
	 */
	@RequestMapping(
			value = "/delete",
			method = RequestMethod.POST,
			headers = "Accept=application/xml, application/json")
	public @ResponseBody
	DeleteImageRequestModel deleteImage(
			Principal principal,
			Locale locale,
			@RequestBody DeleteImageRequestModel request) throws BaseApplicationException {

		logger.info(LogMarkerId.USER_INPUT, "[deleteImage] Access to \"" + VSB_URL_IMAGE + "/delete\". Delete Image : "
				+ request.getImagePath());

		String relativePath = request.getImagePath();

		// Paths outside "/user" delete nothing and are echoed back unchanged, so preset images
		// cannot be removed here.
		if (relativePath.startsWith(USER_IMAGE_DIR_NAME)) {
			// Remove the user image file
			String userFilePath = USER_IMAGE_PATH + relativePath.substring(USER_IMAGE_DIR_NAME.length());
			// "/user/a.png" maps to USER_IMAGE_PATH + "/a.png", and the check below rejects forms
			// such as "/user/../x".
			Path filePath = new File(userFilePath).toPath();
			// Refuse paths that leave the user image directory
			if (!filePath.normalize().startsWith(Paths.get(USER_IMAGE_PATH))) {
				logger.warn(LogMarkerId.USER_INPUT, "[deleteImage] File \"" + userFilePath + "\" is outside of user image directory");
				return request;
			}
			try {
				// A missing file is only logged. Any other failure, such as a non-empty directory,
				// becomes UnknownException.
				if (Files.deleteIfExists(filePath)) {
					logger.info(LogMarkerId.USER_INPUT, "[deleteImage] Succeeded to delete file " + userFilePath);
				} else {
					logger.warn(LogMarkerId.USER_INPUT, "[deleteImage] File \"" + userFilePath + "\" does not exist");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new UnknownException(-1828585473);
			}
		}

		// The request body is returned whether or not a file was deleted.
		return request;
	}

	/**
	 * Get preset images
	 *
	 * @param request
	 *            HTTP request
	 *
	 * @return image file byte array
	 */
	@RequestMapping(value = "/preset/**", method = RequestMethod.GET)
	public @ResponseBody
	byte[] getPresetImage(HttpServletRequest request) {

		String pathStr = getPathStr(request);

		logger.info(LogMarkerId.USER_INPUT, "[getPresetImage] Access to \"" + VSB_URL_IMAGE + "/preset" + pathStr + "\". Get Preset image : " + pathStr);

		try {
			// getRealPath returns null when the resource has no file-system location.
			// String.valueOf turns that into the text "null" instead of throwing.
			String presetDir = String.valueOf(request.getSession().getServletContext().getRealPath(PRESET_IMAGE_PATH));
			String fullPath = presetDir + pathStr;
			File file = new File(fullPath);

			if (!isInsideDirectory(file, presetDir)) {
				logger.warn(LogMarkerId.USER_INPUT, "[getPresetImage] File \"" + pathStr + "\" is outside of preset image directory");
				return null;
			}
			// A missing or unreadable file gives an empty response body, not an error status.
			if (file.canRead()) {
				return Files.readAllBytes(file.toPath());
			} else {
				logger.warn(LogMarkerId.USER_INPUT, "[getPresetImage] File \"" + pathStr + "\" does not exist or is not readable.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get user image
	 *
	 * @param request
	 *            HTTP request
	 *
	 * @return image file byte array
	 */
	@RequestMapping(value = "/user/**", method = RequestMethod.GET)
	public @ResponseBody
	byte[] getUserImage(HttpServletRequest request) {

		String pathStr = getPathStr(request);

		logger.info(LogMarkerId.USER_INPUT, "[getUserImage] Access to \"" + VSB_URL_IMAGE + "/user" + pathStr + "\". Get User image : " + pathStr);

		try {
			String fullPath = USER_IMAGE_PATH + pathStr;
			File file = new File(fullPath);

			if (!isInsideDirectory(file, USER_IMAGE_PATH)) {
				logger.warn(LogMarkerId.USER_INPUT, "[getUserImage] File \"" + pathStr + "\" is outside of user image directory");
				return null;
			}
			if (file.canRead()) {
				return Files.readAllBytes(file.toPath());
			} else {
				logger.warn(LogMarkerId.USER_INPUT, "[getUserImage] File \"" + pathStr + "\" does not exist or is not readable.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get Clipstore image
	 *
	 * @param request
	 *            HTTP request
	 *
	 * @return image file byte array
	 */
	@RequestMapping(value = "/clipstore/**", method = RequestMethod.GET)
	public @ResponseBody
	byte[] getClipstoreImage(HttpServletRequest request) {

		String pathStr = getPathStr(request);

		logger.info(LogMarkerId.USER_INPUT, "[getUserImage] Access to \"" + VSB_URL_IMAGE + "/clipstore" + pathStr + "\". Get ClipStore image : " + pathStr);

		try {
			String fullPath = CLIPSTORE_IMAGE_PATH + pathStr;
			File file = new File(fullPath);

			if (!isInsideDirectory(file, CLIPSTORE_IMAGE_PATH)) {
				logger.warn(LogMarkerId.USER_INPUT, "[getUserImage] File \"" + pathStr + "\" is outside of Clipstore image directory");
				return null;
			}
			if (file.canRead()) {
				return Files.readAllBytes(file.toPath());
			} else {
				logger.warn(LogMarkerId.USER_INPUT, "[getUserImage] File \"" + pathStr + "\" does not exist or is not readable.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get preset image file list
	 *
	 * @param request
	 *            HTTP request
	 *
	 * @return preset image file list
	 */
	private File[] getPresetImageFiles(HttpServletRequest request) {

		String presetPath = request.getSession().getServletContext().getRealPath(PRESET_IMAGE_PATH);

		File dir = new File(presetPath);
		File[] files = null;
		if (dir.isDirectory()) {
			// Arrays.sort orders File objects by pathname, so the listing order is by file name
			// within the directory.
			files = dir.listFiles();
			if (files != null) {
				Arrays.sort(files);
			}
		} else {
			files = null;
		}
		return files;
	}

	/**
	 * Get user image file list
	 *
	 * @return user image file list
	 * @throws IOException
	 */
	private File[] getUserImageFiles() throws IOException {

		File dir = new File(USER_IMAGE_PATH);
		File[] files = null;
		if (dir.isDirectory()) {
			files = dir.listFiles();
			if (files != null) {
				Arrays.sort(files);
			}
		} else {
			logger.info(LogMarkerId.USER_INPUT, "[getUserImageFiles] Directory \"" + USER_IMAGE_PATH
					+ "\" does not exist. Make directory.");
			// This also creates missing parent directories. An existing non-directory at this path
			// makes it throw, which the caller reports as UnknownException.
			Files.createDirectories(dir.toPath());
			files = null;
		}
		return files;
	}

	/**
	 * Image resize
	 *
	 * @param bufImage
	 *            image buffer
	 * @return resized image
	 */
	private BufferedImage resizeImage(BufferedImage bufImage) {

		int destWidth = 0;
		int destHeight = 0;
		int h = bufImage.getHeight();
		int w = bufImage.getWidth();

		// No resize, if image size is smaller than 400x200 (WxH)
		if (h < 200 && w < 400) {
			return bufImage;
		}

		// Resize, if the image size is larger than 400x200 (WxH)
		if (h*2 > w) {
			destHeight = 200;
			destWidth = (int) (w * (200/(double)h));

		} else {
			destHeight = (int) (h * (400/(double)w));
			destWidth = 400;
		}

		// A custom type, such as grey with alpha, can't be constructed, so it is drawn as RGB or ARGB.
		int destType = bufImage.getType() != BufferedImage.TYPE_CUSTOM ? bufImage.getType()
				: bufImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage destImg = new BufferedImage(destWidth, destHeight, destType);
		destImg.getGraphics().drawImage(bufImage.getScaledInstance(destWidth, destHeight, Image.SCALE_SMOOTH), 0, 0, destWidth, destHeight, null);

		return destImg;
	}

	/**
	 * Get new file path of user image file
	 *
	 * @param srcFileName
	 * 	            file name
	 * @return user image file path that not duplicated the same filepath.
	 */
	private String getNewUserFilePath(String srcFileName) {

		// Callers pass only names that passed validateFilename, so the lastIndexOf(".") calls
		// below always find a dot.
		String filePath = USER_IMAGE_PATH + "/" + srcFileName;
		int i = 0;
		String ext = "";
		String baseFileName = filePath.substring(0, filePath.lastIndexOf("."));
		String fileExt = filePath.substring(filePath.lastIndexOf("."));
		// If "a.png" exists, this tries "a_0.png", then "a_1.png" and so on, and returns the first
		// free path. The loop ends only when a free name is found.
		while (true) {
			Path path = Paths.get(baseFileName + ext + fileExt);
			if (!Files.exists(path)) {
				filePath = baseFileName + ext + fileExt;
				break;
			}
			ext = "_" + i;
			i++;
		}
		return filePath;
	}

	/**
	 * Validate filename is acceptable
	 *
	 * @param fileName
	 * 	            file name
	 * @return if true, the validation is successful, if false then fail
	 */
	private boolean validateFilename(String fileName) {

		if (fileName != null && PATTERN_FILENAME.matcher(fileName).matches()) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
	/**
	 * Upload image file
	 *
	 * @param request
	 *            Multipart file request
	 *
	 * @return Multipart file information
	 *
	 * @throws BaseApplicationException
	 */
	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	public @ResponseBody
	FileMeta uploadImage(MultipartHttpServletRequest request) throws BaseApplicationException {

		logger.info(LogMarkerId.USER_INPUT, "[uploadImage] Access to \"" + VSB_URL_IMAGE + "/upload\". Upload image.");

		FileMeta fileMeta = null;
		// Only the first file part of the request is processed.
		Iterator<String> itr = request.getFileNames();
		MultipartFile mpf = request.getFile(itr.next());
		String fileName = null;
		try {
			// The container decoded the multipart file name as ISO-8859-1. Re-encoding with that
			// charset recovers the raw bytes, which are then read as UTF-8. Validation below runs
			// on this decoded name.
			fileName = new String(mpf.getOriginalFilename().getBytes("iso-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}

		logger.debug(LogMarkerId.INFO, "[uploadImage]" + " File Name : " + fileName + ", Type : " + mpf.getContentType()
				+ ", Size : " + (mpf.getSize() / 1024) + " KB");

		// Permit only image type
		if (!mpf.getContentType().startsWith(MIME_TYPE_PREFIX)) {
			logger.warn(LogMarkerId.USER_INPUT, "[uploadImage] This file is not image file.");
			throw new UnsupportedFileException(-1828585424, mpf.getContentType());
		}

		if (!validateFilename(fileName)) {
			logger.warn(LogMarkerId.USER_INPUT, "[uploadImage] This filename is not supported.");
			throw new UnsupportedFileException(-1828585424, mpf.getContentType());
		}

		// Convert multipart file to data
		if (!mpf.isEmpty()) {
			try {
				BufferedImage uploadFile;
				try (InputStream in = mpf.getInputStream()) {
					uploadFile = ImageIO.read(in);
				}
				if (uploadFile == null) {
					throw new UnsupportedFileException(-1828585424, mpf.getContentType());
				}
				uploadFile = resizeImage(uploadFile);

				// MIME_TYPE_PREFIX_LENGTH is 6, so "image/jpeg" gives "jpeg".
				String fileType = mpf.getContentType().substring(MIME_TYPE_PREFIX_LENGTH);
				String filePath;
				// If image file type is BMP or ImageIO can't write this image file, convert to PNG
				if (fileType.equals(FILE_TYPE_BMP) || !Arrays.asList(ImageIO.getWriterFormatNames()).contains(fileType)) {
					fileType = FILE_TYPE_PNG;
					// The dot is kept and the extension replaced, so "photo.bmp" becomes
					// "photo.png".
					filePath = getNewUserFilePath(fileName.substring(0, fileName.lastIndexOf(".") + 1) + FILE_TYPE_PNG);
				} else {
					filePath = getNewUserFilePath(fileName);
				}
				if (ImageIO.write(uploadFile, fileType, new File(filePath))) {
					fileMeta = new FileMeta();
					fileMeta.setFileName(filePath);
					// The returned name is the full server path after any "_n" suffix was added.
					fileMeta.setFileSize(Files.size(Paths.get(filePath)));
					fileMeta.setFileType(Files.probeContentType(Paths.get(filePath)));
				} else {
					logger.warn(LogMarkerId.INFO, "[uploadImage] Failed to write uploaded file to file system");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new UnknownException(-1828519937);
			}
		}
		return fileMeta;
	}

	/**
	 * Normalization only removes "." and ".." by text and does not follow symbolic links.
	 * Path.startsWith compares whole name elements, so "/sony/CSThumbnailX/a.png" is not inside
	 * "/sony/CSThumbnail", and "/sony/CSThumbnail/../x" is refused.
	 */
	private boolean isInsideDirectory(File file, String baseDir) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith(base);
	}

	private String getPathStr(HttpServletRequest request) {
		String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		String bestMatchingPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		return "/" + matcher.extractPathWithinPattern(bestMatchingPattern, path);
	}
}
