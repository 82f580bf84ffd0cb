/*
 * Stand-in for the publisher's content download server, which can't be had here. It zips a content
 * folder into assets.zip (each folder's entry before the files in it), splits the zip into parts
 * of PART_SIZE bytes served as assets.zip.001, assets.zip.002, ... and serves assets_checksum.txt,
 * the MD5 of each part, one a line in part order. Any path prefix is accepted (it carries the
 * versionCode); other names get 404. The app reaches it when http.proxyHost/http.proxyPort point
 * at it. Run on its own: java contentserver.ContentServer <content folder> <port>
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

	public static final int PART_SIZE = 1024;

	private final List<byte[]> parts = new ArrayList<byte[]>();
	private final StringBuilder checksums = new StringBuilder();
	private final HttpServer server;

	public ContentServer(File content, int port) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			addFolder(out, content, "");
		}
		byte[] bytes = zip.toByteArray();
		for (int from = 0; from < bytes.length; from += PART_SIZE) {
			byte[] part = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PART_SIZE));
			parts.add(part);
			checksums.append(md5(part)).append('\n');
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, child, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(child.toPath()));
				out.closeEntry();
			}
		}
	}

	public static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		if (name.equals("assets_checksum.txt")) {
			body = checksums.toString().getBytes(StandardCharsets.US_ASCII);
		} else if (name.matches("assets\\.zip\\.\\d{3}")) {
			int index = Integer.parseInt(name.substring(name.length() - 3)) - 1;
			body = index >= 0 && index < parts.size() ? parts.get(index) : null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on 127.0.0.1:" + server.getPort());
	}
}
