/*
 * Tests the virtual shotbox image endpoints through MockMvc as an admin user: multipart upload,
 * the image list page, serving of user and preset files, and deletion by JSON post. The tests use
 * the real directory on disk. They also rely on the vsb-test name prefix so that the cleanup after
 * each test removes only their own files. Each stored file is checked by reading its actual format
 * and size back with ImageIO rather than trusting its name.
 */
package com.draratro.xwm.web.controller.virtualshotbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.draratro.xwm.WebAppTestBase;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Behind the licence check, as VirtualShotboxControllerTest. User images live in the device's
 * fixed directory.
 */
class VirtualShotboxImageControllerTest extends WebAppTestBase {

	private static final String URL = "/virtual-shotbox/images";
	/**
	 * An absolute path, so the tests read and write the real user image directory, and upload
	 * responses are expected to name files under it.
	 */
	private static final Path USER_DIR = Paths.get("/sony/web_apps/images/virtual-shotbox/user");

	/**
	 * The image list makes the user image directory when it is missing.
	 */
	@BeforeEach
	void listImages() throws Exception {
		// The response is not checked; the call only has to run so that Files.list in
		// deleteTestImages finds the directory.
		mvc.perform(get(URL).with(user(admin())));
	}

	@AfterEach
	void deleteTestImages() throws Exception {
		// The stream from Files.list holds the directory open and must be closed, hence the try;
		// it lists one level only.
		try (var files = Files.list(USER_DIR)) {
			// Casting the method reference to Iterable lets a plain for loop walk the stream, so
			// the IOException from Files.delete propagates unwrapped.
			for (Path file : (Iterable<Path>) files::iterator) {
				// Every name the tests upload starts with this prefix, including the renamed
				// vsb-test_0.jpg and the name holding markup, while other files in the directory
				// are kept.
				if (file.getFileName().toString().startsWith("vsb-test")) {
					Files.delete(file);
				}
			}
		}
	}

	private static byte[] image(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black image with no alpha, in a layout that the bmp, jpeg and png writers of
		// ImageIO accept.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR), format, out);
		return out.toByteArray();
	}

	/**
	 * A grey PNG with alpha, which ImageIO reads back as a BufferedImage of TYPE_CUSTOM.
	 */
	private static byte[] greyAlphaPng(int width, int height) throws Exception {
		// Gray colour space with an alpha band that is not premultiplied, one byte per band,
		// giving two bands per pixel.
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, null), "png", out);
		return out.toByteArray();
	}

	private MockHttpServletRequestBuilder upload(String fileName, String contentType, byte[] bytes) {
		// The part is named file, and the content type is whatever the test passes, so a
		// mismatched type such as image/png on text bytes can be sent.
		return multipart(URL + "/upload").file(new MockMultipartFile("file", fileName, contentType, bytes)).with(user(admin()));
	}

	private static String formatOf(Path file) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			// next() throws when no reader recognises the bytes, which fails the test if the
			// stored file is not a readable image.
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// Yields for example png 400x150: the reader's lower-cased format name and the first
			// frame's size.
			return reader.getFormatName().toLowerCase() + " " + reader.getWidth(0) + "x" + reader.getHeight(0);
		}
	}

	/**
	 * The steps build on each other: later requests list, serve and delete files that earlier
	 * uploads stored, so their order matters.
	 */
	@Test
	void uploadedImagesAreResizedStoredListedServedAndDeleted() throws Exception {
		// The 800x300 BMP is expected back as a PNG of 400x150, halved on both sides so the 8:3
		// ratio holds.
		mvc.perform(upload("vsb-test.bmp", "image/bmp", image(800, 300, "bmp")))
				.andExpect(jsonPath("$.fileName").value(USER_DIR + "/vsb-test.png"));
		assertEquals("png 400x150", formatOf(USER_DIR.resolve("vsb-test.png")));
		mvc.perform(upload("vsb-test.jpg", "image/jpeg", image(100, 50, "jpeg")));
		// The first upload took vsb-test.jpg, so the same name again must land as vsb-test_0.jpg
		// instead of overwriting it.
		mvc.perform(upload("vsb-test.jpg", "image/jpeg", image(100, 50, "jpeg")))
				.andExpect(jsonPath("$.fileName").value(USER_DIR + "/vsb-test_0.jpg"));
		assertEquals("jpeg 100x50", formatOf(USER_DIR.resolve("vsb-test_0.jpg")));
		mvc.perform(upload("vsb-test-grey.png", "image/png", greyAlphaPng(800, 300)));
		// The grey image with alpha goes through the same halving to 400x150 and stays PNG.
		assertEquals("png 400x150", formatOf(USER_DIR.resolve("vsb-test-grey.png")));
		// A name carrying a quote and a tag; the list below expects it stored and shown escaped.
		mvc.perform(upload("vsb-test.png\"><b>", "image/png", image(10, 10, "png")));

		// The page must contain a preset, both user files and the odd name HTML-escaped inside its
		// quoted attribute, with no raw <b> anywhere in the body.
		mvc.perform(get(URL).with(user(admin())))
				.andExpect(content().string(containsString("images/preset/preset_3.png")))
				.andExpect(content().string(containsString("images/user/vsb-test.png\"")))
				.andExpect(content().string(containsString("images/user/vsb-test.png&quot;&gt;&lt;b&gt;\"")))
				.andExpect(content().string(not(containsString("<b>"))));
		mvc.perform(get(URL + "/user/vsb-test.png").with(user(admin())))
				.andExpect(content().bytes(Files.readAllBytes(USER_DIR.resolve("vsb-test.png"))));
		byte[] preset = mvc.perform(get(URL + "/preset/preset_3.png").with(user(admin()))).andReturn().getResponse().getContentAsByteArray();
		// The preset is compared with the webapp resource file, a path relative to the working
		// directory the tests run in.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/resources/images/virtual-shotbox/preset/preset_3.png")), preset);
		// A file that does not exist is expected to give an empty body; the status is not checked.
		mvc.perform(get(URL + "/clipstore/none.png").with(user(admin()))).andExpect(content().bytes(new byte[0]));

		mvc.perform(json(post(URL + "/delete"), admin(), "{\"imagePath\":\"/user/vsb-test.png\"}"))
				.andExpect(jsonPath("$.imagePath", endsWith("vsb-test.png")));
		assertFalse(Files.exists(USER_DIR.resolve("vsb-test.png")));
	}

	@Test
	void nonImagesBadNamesAndPathsOutsideTheUserDirectoryAreRefused() throws Exception {
		// Text content, a double extension, a parent-directory name and image/png over non-image
		// bytes must each be refused with the same error code.
		expectError(upload("vsb-test.txt", "text/plain", "text".getBytes()), -1828585424);
		expectError(upload("vsb-test.tar.png", "image/png", image(10, 10, "png")), -1828585424);
		expectError(upload("../vsb-test.png", "image/png", image(10, 10, "png")), -1828585424);
		expectError(upload("vsb-test.png", "image/png", "not an image".getBytes()), -1828585424);

		// Placed in the parent of USER_DIR, which a /user/.. path would reach.
		File outside = new File(USER_DIR.getParent().toFile(), "vsb-test-outside.png");
		Files.write(outside.toPath(), image(10, 10, "png"));
		try {
			// No reply is checked for these two posts; the test only requires that both files
			// still exist afterwards.
			mvc.perform(json(post(URL + "/delete"), admin(), "{\"imagePath\":\"/user/../vsb-test-outside.png\"}"));
			mvc.perform(json(post(URL + "/delete"), admin(), "{\"imagePath\":\"/preset/preset_3.png\"}"));
			assertTrue(outside.exists());
			assertTrue(new File("src/main/webapp/resources/images/virtual-shotbox/preset/preset_3.png").exists());
		} finally {
			// Runs even when an assertion fails, since this file lies outside the directory that
			// the cleanup after each test walks.
			outside.delete();
		}
	}
}
