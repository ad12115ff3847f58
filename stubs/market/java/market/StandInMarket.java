// Stand-in for the market, which can't be had here: on loopback it answers GET /details?id=<package>
// over TLS with a details page, and serves the pack icons of its catalogue over plain http.
// The catalogue is one icon file per package name in icons/; market.p12 is its self-signed
// certificate (password "mercato") and trust.p12 the trust store that the client is given.
package market;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInMarket implements Closeable {
	private static final char[] PASSWORD = "mercato".toCharArray();

	private final File icons;
	private final ServerSocket pages;
	private final ServerSocket iconServer;

	/** Opens both servers on loopback ports chosen by the system; dir holds market.p12 and icons/. */
	public StandInMarket(File dir) throws Exception {
		icons = new File(dir, "icons");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "market.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		pages = tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
		iconServer = new ServerSocket(0, 50, loopback);
		serve(pages, true);
		serve(iconServer, false);
	}

	public int getPort() {
		return pages.getLocalPort();
	}

	private void serve(ServerSocket server, boolean details) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> answer(socket, details));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException closed) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void answer(Socket socket, boolean details) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String[] request = String.valueOf(reader.readLine()).split(" ");
			String line = reader.readLine();
			while (line != null && !line.isEmpty()) {
				line = reader.readLine();
			}
			// The client ends its request with spare blank lines: they are read too, so that
			// closing after the answer does not reset the connection.
			while (reader.ready()) {
				reader.read();
			}
			String path = request.length > 1 ? request[1] : "/";
			OutputStream out = s.getOutputStream();
			if (details && path.startsWith("/details?")) {
				send(out, "200 OK", "text/html; charset=utf-8", page(packageOf(path)));
			} else if (!details && path.startsWith("/icons/") && icon(path.substring(7)).isFile()) {
				send(out, "200 OK", "image/png", Files.readAllBytes(icon(path.substring(7)).toPath()));
			} else {
				send(out, "404 Not Found", "text/plain", new byte[0]);
			}
			out.flush();
		} catch (IOException ignored) {
		}
	}

	private String packageOf(String path) throws IOException {
		for (String parameter : path.substring(path.indexOf('?') + 1).split("&")) {
			if (parameter.startsWith("id=")) {
				return URLDecoder.decode(parameter.substring(3), "UTF-8");
			}
		}
		return "";
	}

	private File icon(String packageName) {
		return new File(icons, packageName.replace("/", "") + ".png");
	}

	private byte[] page(String packageName) {
		StringBuilder html = new StringBuilder("<html><head><title>").append(packageName)
				.append("</title></head>\n<body>\n");
		if (!packageName.isEmpty() && icon(packageName).isFile()) {
			html.append("<div class=\"doc-banner-icon\"><img src=\"https://localhost:")
					.append(iconServer.getLocalPort()).append("/icons/").append(packageName)
					.append("=w124\"></div>\n");
		}
		html.append("</body>\n</html>\n");
		return html.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Writes one whole answer: status line, headers and body, and the connection ends after it. */
	private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
	}

	@Override
	public void close() throws IOException {
		pages.close();
		iconServer.close();
	}
}
