/*
 * Builds the argument lists used to launch the binary: the path from BinaryVersionFetcher followed
 * by fixed client flags and optional flags taken from ConfigService and the running Eclipse
 * product. generateRunCommand only returns the list for a caller to start, while reportUninstall
 * starts a process itself with the uninstall flag placed right after the path. Configuration is
 * read on every call, so values changed between calls appear in the next command.
 */
package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioDeadException;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryVersionFetcher;
import com.belterio.eclipse.shared.api.services.ConfigService;
import com.belterio.eclipse.shared.api.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Constants;

public class BinaryRun {

    public static final String UNINSTALLING_FLAG = "--uninstalling";

    private final BinaryVersionFetcher binaryFetcher;

    public BinaryRun(BinaryVersionFetcher binaryFetcher) {
        this.binaryFetcher = binaryFetcher;
    }

    /**
     * The path comes first, then the constant parameters; with only log level "debug" configured
     * and no product metadata the result is [path, --client, eclipse, --no-lsp, true, --log-level,
     * debug].
     */
    public List<String> generateRunCommand(Map<String, Object> settings) {
        List<String> cmd = new ArrayList<>();

        String binaryPath = binaryFetcher.fetchBinary();
        cmd.add(binaryPath);
        cmd.addAll(getBinaryConstantParameters());

        return cmd;
    }

    /**
     * Starts a separate process with --uninstalling right after the path and returns without
     * waiting for it. A start failure becomes BelteRioDeadException carrying the path.
     */
    public Process reportUninstall(Map<String, Object> settings) throws BelteRioDeadException {
        String binaryPath = binaryFetcher.fetchBinary();
        ArrayList<String> cmds = new ArrayList<>(Arrays.asList(binaryPath, UNINSTALLING_FLAG));
        cmds.addAll(getBinaryConstantParameters());

        ProcessBuilder processBuilder = new ProcessBuilder(cmds);
        try {
            return processBuilder.start();
        } catch (IOException e) {
            throw new BelteRioDeadException(e, binaryPath);
        }
    }

    /**
     * Flags are added as name/value pairs in a fixed order, and each optional pair is left out
     * when its value is null or empty, or blank for the cloud URL.
     */
    private ArrayList<String> getBinaryConstantParameters() {
		ArrayList<String> args = new ArrayList<>();

		args.add("--client");
		args.add("eclipse");

		args.add("--no-lsp");
		args.add("true");

		String logFilePath = ConfigService.CONFIG.getLogFilePath();
		if (logFilePath != null && !logFilePath.isEmpty()) {
			args.add("--log-file-path");
			args.add(logFilePath);
		}

		String logLevel = ConfigService.CONFIG.getLogLevel();
		if (logLevel != null && !logLevel.isEmpty()) {
			args.add("--log-level");
			args.add(logLevel);
		}

		String ignoreSSLErrors = ConfigService.CONFIG.getIgnoreSSLErrors();
		// Only the exact string "true" adds the flag; "TRUE" or "yes" leave it out.
		if (ignoreSSLErrors != null && ignoreSSLErrors.equals("true")) {
			args.add("--tls_config");
			args.add("true");
		}

		String cloudUrl = ConfigService.CONFIG.getCloudUrl();
		if (cloudUrl != null && !cloudUrl.isBlank()) {
			args.add("--cloud2_url");
			// The cloud URL goes through Utils.cmdSanitize before it is placed on the command
			// line.
			args.add(Utils.cmdSanitize(cloudUrl));
		}

		String bundleName = null;
		String bundleVersion = null;
		String pluginVersion = null;
		// A failure at any step stops the remaining lookups: values assigned before it are kept
		// and later ones stay null, and a missing product leaves all three null.
		try {
			IProduct product = Platform.getProduct();
			bundleVersion = product.getDefiningBundle().getVersion().toString();
			bundleName = product.getDefiningBundle().getHeaders().get(Constants.BUNDLE_NAME);
			pluginVersion = ConfigService.CONFIG.getPluginVersion();
		} catch (Throwable ignored) {
			// Do nothing, the unknown metadata is left out.
		}

		// Send whichever client metadata is known
		if (!(bundleName == null && bundleVersion == null && pluginVersion == null)) {
			// The flag is followed by one key=value argument per known value, so with only the
			// plugin version known it is followed by a single pluginVersion= argument.
			args.add("--client-metadata");
			if (bundleVersion != null)
				args.add("eclipseVersion" + "=" + bundleVersion);
			if (bundleName != null)
				args.add("eclipseBundle" + "=" + bundleName);
			if (pluginVersion != null)
				args.add("pluginVersion" + "=" + pluginVersion);
		}

		return args;
	}
}
