package com.draratro.xwm.service.setting.license;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.setting.license.model.LicenseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Runs the device's licence tool: "product-id" prints the product id, "list" prints one licence a
 * line as "code active|inactive", "activate code key" exits with 1 when the key is refused,
 * "deactivate code". Any other exit, or a tool that can not run, is an IOException.
 */
@Service
public class LicenseManager {

	private static CustomLogger logger = new CustomLogger(LicenseManager.class);

	private static final int EXIT_VALUE_SUCCESS = 0;
	private static final int EXIT_VALUE_KEY_REFUSED = 1;
	private static final int[] EXIT_VALUES_SUCCESS = { EXIT_VALUE_SUCCESS };
	private static final int[] EXIT_VALUES_ACTIVATE = { EXIT_VALUE_SUCCESS, EXIT_VALUE_KEY_REFUSED };
	private static final String STATE_ACTIVE = "active";

	@Value("${license.tool.path}")
	private String toolPath;

	public String getProductId() throws ExecuteException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		execute(out, EXIT_VALUES_SUCCESS, "product-id");
		return out.toString().trim();
	}

	public List<LicenseInfo> getAllLicenseInfo() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		execute(out, EXIT_VALUES_SUCCESS, "list");
		List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
		for (String line : out.toString().split("\n")) {
			String[] token = line.trim().split("\\s+");
			if (token.length == 2) {
				licenses.add(new LicenseInfo(token[0], STATE_ACTIVE.equals(token[1])));
			}
		}
		return licenses;
	}

	/**
	 * @return false when the tool refuses the key
	 */
	public boolean activateLicense(String code, String key) throws IOException {
		return execute(new ByteArrayOutputStream(), EXIT_VALUES_ACTIVATE, "activate", code, key) == EXIT_VALUE_SUCCESS;
	}

	public void deactivateLicense(String code) throws IOException {
		execute(new ByteArrayOutputStream(), EXIT_VALUES_SUCCESS, "deactivate", code);
	}

	/**
	 * @return the tool's exit value, one of exitValues; any other exit is an ExecuteException
	 */
	private int execute(ByteArrayOutputStream out, int[] exitValues, String... arguments) throws IOException {
		CommandLine command = new CommandLine(toolPath);
		for (String argument : arguments) {
			command.addArgument(argument, false);
		}
		logger.info(LogMarkerId.OUTPUT, "[execute] Run license tool : " + arguments[0]);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(out));
		executor.setExitValues(exitValues);
		return executor.execute(command);
	}
}
