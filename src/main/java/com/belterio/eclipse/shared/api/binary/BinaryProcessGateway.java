package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioDeadException;
import com.belterio.eclipse.shared.api.services.ConfigService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.ui.PlatformUI;

/**
 * Uses a binary as a process for sending requests and receiving responses.
 * Requests are sent via standard input, and responses are received via standard output.
 * <p>
 * Requests are sent via the {@link #writeRequest(String)} method, and responses are read via the {@link #readRawResponse()} method.
 * <p>
 * In addition, this class is also responsible for starting the binary process, according to the command passed to {@link #init(List)}.
 */
public class BinaryProcessGateway {

    private Process process = null;
    private BufferedReader reader = null;

    /**
     * Starts the binary process and setting up reading from the process's standard output.
     *
     * @param cmd the command to be passed to {@link ProcessBuilder#ProcessBuilder(List)}.
     * @throws IOException if an error occurred when starting the process.
     */
    public void init(List<String> cmd) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        // Proxy variables must be set before start(), because the child copies the environment
        // only at launch.
        setProxyEnvironmentVariables(processBuilder.environment());
        process = processBuilder.start();
        reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Copies the workbench proxy settings into the child's environment. Both upper- and lower-case
     * names are set because tools differ in which one they read.
     */
    private void setProxyEnvironmentVariables(Map<String, String> environment) {
    	final IProxyService ps = PlatformUI.getWorkbench().getService(IProxyService.class);

    	List<String> httpEnvVars = Arrays.asList("HTTP_PROXY", "http_proxy");
    	List<String> httpsEnvVars = Arrays.asList("HTTPS_PROXY", "https_proxy");
    	List<String> noProxyEnvVars = Arrays.asList("NO_PROXY", "no_proxy");

    	if (ps.isProxiesEnabled()) {
    		setProxyEnvVariables(environment, ps.getProxyData(IProxyData.HTTP_PROXY_TYPE), "http", httpEnvVars);
    		setProxyEnvVariables(environment, ps.getProxyData(IProxyData.HTTPS_PROXY_TYPE), "http", httpsEnvVars);

    		String[] nonProxiedHosts = ps.getNonProxiedHosts();
    		if (nonProxiedHosts.length > 0) {
				setNoProxyEnvVariables(environment, noProxyEnvVars, String.join(",", nonProxiedHosts));
			}
    	} else {
    		// With proxies disabled, any inherited proxy variables are removed so the binary does
    		// not use them, and a custom cloud URL is put in NO_PROXY.
    		unSetProxyEnvVariables(environment, httpEnvVars);
    		unSetProxyEnvVariables(environment, httpsEnvVars);

    		String customCloudUrl = ConfigService.CONFIG.getCloudUrl();
    		if (customCloudUrl != null && !customCloudUrl.isBlank()) {
				setNoProxyEnvVariables(environment, noProxyEnvVars, customCloudUrl);
			}
		}
    }

    private void setProxyEnvVariables(Map<String, String> environment, IProxyData proxyData, String protocol, List<String> envVars) {
    	if (proxyData.getHost() != null) {
			String cred = "";
			if (proxyData.isRequiresAuthentication()) {
				cred = String.format("%s:%s@", proxyData.getUserId(), proxyData.getPassword());
			}

			String address =  String.format("%s%s:%s", cred, proxyData.getHost(), proxyData.getPort());
			String proxyAddress = String.format("%s://%s", protocol, address);

			envVars.stream().forEach(var -> environment.put(var, proxyAddress));
		}
	}

    private void unSetProxyEnvVariables(Map<String, String> environment, List<String> envVars) {
		envVars.stream().forEach(environment::remove);
	}

	private void setNoProxyEnvVariables(Map<String, String> environment, List<String> envVars, String noProxy) {
		envVars.stream().forEach(var -> environment.put(var, noProxy));
	}

	/**
	 * Returns one line of stdout without its terminator, or null at end of stream. Any read
	 * failure, including a call before init, becomes BelteRioDeadException.
	 */
	public String readRawResponse() throws BelteRioDeadException {
        try {
            return this.reader.readLine();
        }
        catch (Exception e) {
            throw new BelteRioDeadException("End of stream reached");
        }
    }

    /**
     * Bytes are written as given, with no newline added, so the caller supplies the framing. The
     * flush pushes the request to the binary at once. IOException is rethrown unchecked.
     */
    public void writeRequest(String requestRawData) {
        try {
            this.process.getOutputStream().write(requestRawData.getBytes(StandardCharsets.UTF_8));
            this.process.getOutputStream().flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * True before init and after the process has exited.
     */
    public boolean isDead() {
        if (this.process == null) {
            return true;
        }

        if (this.process.isAlive()) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Does nothing before init.
     */
    public void destroy() {
        if (this.process != null) {
            this.process.destroy();
        }
    }

    /**
     * Requires init to have run first.
     */
    public long pid() {
        return this.process.pid();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
