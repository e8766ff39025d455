/*
 * Stand-in for the two outside servers that atled talks to, on the JDK alone:
 * - the game-data server (xml_setting's ServerURL): POST get.cgi with a body that is not url-encoded,
 *   mode=listtry|listbuy (Shift_JIS lines "local,server,size,md5"), mode=get&file=F&offset=N (F's bytes
 *   from N), mode=file&file=pack/entry&ver=V (the entry's bytes as stored in the .mkp); GET name.dat
 *   (a movie file). It serves a folder: each sub-folder as a pack <name>.mkh + <name>.mkp in the format
 *   that TStorage.PackManager reads, other files as they are.
 * - the licence server (AuthenticationURL): always refuses, "pay=0".
 * Run it by hand with: javac -d target/stubs stubs/*.java && java -cp target/stubs stubs.DataServer [port] [folder]
 * (defaults 18080 and stubs/data)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataServer {
	public static final int Port = 18080;
	public static final String Version = "0100";
	private static final int PackID = 0x6d6b7000;
	private static final int EncryptCode = 0xa7;
	private static final int NameLength = 23;

	private final File folder;

	public DataServer(File folder) {
		this.folder = folder;
	}

	/** Starts the stand-in on 127.0.0.1; a port already served (by an earlier start) is left as it is. */
	public static void start(int port, File folder) throws IOException {
		final DataServer data = new DataServer(folder);
		serve(port, data::handle);
	}

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	/** Serves every request of a port of 127.0.0.1 with the handler, unless the port is served already. */
	static boolean serve(int port, Handler handler) throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return true;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("DataServer on 127.0.0.1:" + (args.length > 0 ? args[0] : Port));
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/auth.cgi")) {
			reply(exchange, "pay=0\n".getBytes("US-ASCII"));
		} else if (path.endsWith("/get.cgi")) {
			Map<String, String> param = new HashMap<>();
			for (String pair : new String(readAll(exchange), "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					param.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			String mode = param.get("mode");
			if ("listtry".equals(mode) || "listbuy".equals(mode)) {
				reply(exchange, list().getBytes(Charset.forName("Shift_JIS")));
			} else if ("get".equals(mode)) {
				byte[] file = serverFile(param.get("file"));
				int offset = Integer.parseInt(param.get("offset"));
				reply(exchange, file == null ? null : Arrays.copyOfRange(file, Math.min(offset, file.length), file.length));
			} else if ("file".equals(mode)) {
				File file = new File(folder, param.get("file"));
				reply(exchange, file.isFile() ? encode(Files.readAllBytes(file.toPath())) : null);
			} else {
				reply(exchange, null);
			}
		} else {
			File file = new File(folder, new File(path).getName());
			reply(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
		}
	}

	static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** "local,server,size,md5" for every file that the folder serves, packs first; movies are fetched when played. */
	private String list() throws Exception {
		StringBuilder list = new StringBuilder();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				byte[][] pack = pack(file, Collections.<String>emptySet());
				list.append(line(file.getName() + ".mkh", file.getName() + "." + Version + ".mkh", pack[0]));
				list.append(line(file.getName() + ".mkp", file.getName() + ".mkp", pack[1]));
			}
		}
		for (File file : files) {
			if (file.isFile() && !file.getName().endsWith(".dat")) {
				list.append(line(file.getName(), file.getName(), Files.readAllBytes(file.toPath())));
			}
		}
		return list.toString();
	}

	private static String line(String local, String server, byte[] data) throws Exception {
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			md5.append(String.format("%02x", b));
		}
		return local + "," + server + "," + data.length + "," + md5 + "\n";
	}

	/** The bytes of a listed server name: a pack's header or body, or a plain file. */
	private byte[] serverFile(String name) throws IOException {
		String[] part = name.split("\\.");
		File dir = new File(folder, part[0]);
		if (dir.isDirectory() && name.endsWith(".mkh")) {
			return pack(dir, Collections.<String>emptySet())[0];
		}
		if (dir.isDirectory() && name.endsWith(".mkp")) {
			return pack(dir, Collections.<String>emptySet())[1];
		}
		File file = new File(folder, new File(name).getName());
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/**
	 * Builds the pack of a folder as {header, body}: the header (id, version, sizes, count) and the
	 * table of entries sorted by name, each its offset, size and name XOR-ed; the body holds each entry
	 * XOR 0xa7. An entry named in notImported is stored as not imported yet: zeros, its first byte 0.
	 */
	public static byte[][] pack(File dir, Collection<String> notImported) throws IOException {
		String[] names = dir.list();
		Arrays.sort(names);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream table = new DataOutputStream(header);
		table.writeInt(PackID);
		table.write(Version.getBytes("US-ASCII"));
		table.writeInt(32 + 32 * names.length);
		table.writeInt(0);
		table.writeInt(names.length);
		table.writeInt(0);
		table.writeInt(0);
		table.writeInt(0);
		for (String name : names) {
			byte[] data = Files.readAllBytes(new File(dir, name).toPath());
			table.writeInt(body.size() ^ 0xa7a7a7a7);
			table.writeInt(data.length ^ 0xa7a7a7a7);
			table.write(name.length() ^ EncryptCode);
			table.write(encode(Arrays.copyOf(name.getBytes("US-ASCII"), NameLength)));
			body.write(notImported.contains(name) ? new byte[data.length] : encode(data));
		}
		return new byte[][] { header.toByteArray(), body.toByteArray() };
	}

	/** Data as a pack stores it: each byte XOR 0xa7. */
	private static byte[] encode(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= EncryptCode;
		}
		return data;
	}
}
