package com.cj.qhyb;

import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in (stubs/server.py) on a free port with a fresh database and points
 * Sys_Config.web_root / api_url at it; the process is killed after. It also gives the JVM two things of
 * Android's: URL.getContent() of an image is its stream (AsyncImageLoad reads it so), and the StrictMode
 * policies a screen sets (BrandInfo's penaltyDeath) end with the test instead of outliving it.
 */
public class ServerRule extends ExternalResource {

	static {
		// A second setContentHandlerFactory call in the same JVM throws Error. That Error is
		// ignored, since a factory is already in place.
		try {
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	public String url;
	/** An address where nothing answers: pointing Sys_Config.api_url at it makes every request fail. */
	public static final String UNREACHABLE = "http://127.0.0.1:1/";
	private Process process;
	private File dir;

	@Override
	protected void before() throws Throwable {
		int port;
		// Port 0 asks the OS for a free port. The socket is closed so that server.py can bind the
		// same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		dir = Files.createTempDirectory("qhyb-server").toFile();
		process = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port), "--db",
				new File(dir, "qhyb.db").getPath()).directory(new File(System.getProperty("user.dir")))
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Polls every 50 ms for up to 20 s until the port accepts. A process that has already died
		// fails at once, with its log attached.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("stubs/server.py did not start: " + log());
				}
				Thread.sleep(50);
			}
		}
		url = "http://127.0.0.1:" + port + "/";
		Sys_Config.web_root = url;
		Sys_Config.api_url = url;
	}

	@Override
	protected void after() {
		// Resets StrictMode, so a penalty a screen set, such as penaltyDeath, does not reach the
		// next test.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		process.destroyForcibly();
		try {
			process.waitFor();
			// Reverse order lists files before their directories, so each directory is empty when
			// it is deleted.
			try (Stream<File> files = Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())) {
				files.forEach(File::delete);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Posts form fields (key, value, key, value...) to an endpoint such as "mobile_active/register/"; returns the reply. */
	public String post(String path, String... keyValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// keyValues must have an even length; an odd one throws ArrayIndexOutOfBoundsException.
		// For a repeated key, the last value wins.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return new String(MyHttpService.dopost(url + path, params), StandardCharsets.UTF_8);
	}

	/** What the server printed so far: its request log, "SMS to <mobile>: <code>" and "PUSH to <getui id>: <payload>" lines. */
	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "server.log").toPath()), StandardCharsets.UTF_8);
	}
}
