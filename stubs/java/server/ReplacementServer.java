// Stand-in for the app's four servers (see the class comment below and README.md, "The servers").
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's four servers, which cannot be had: www.app-server.example (activation.php,
 * client_log.php), sync.example (sync.php, dump.php), www.app-vendor.example (getSqlite.php,
 * /app/db/&lt;NAME&gt;) and media.example (/app/media_5_3/{lores,hires}/&lt;id&gt;). One HTTPS server on
 * 127.0.0.1:443 answers them all by request path; stubs/hosts points the four names here and
 * stubs/truststore.jks makes the app trust stubs/server.jks.
 *
 * Everything it stores lies under the data folder given to start():
 * sync/&lt;genid&gt;/profile.properties, units.txt (timestamp;counter;type;unit;duration), tests/&lt;class&gt;_&lt;start&gt;.txt,
 * clientlog/&lt;genid&gt;.txt, dump/&lt;token&gt;.txt, and db/ with the DB zips it offers (filled from stubs/db
 * when it does not exist yet). The licence server always refuses.
 */
public class ReplacementServer {

	private static final int PORT = 443;
	private static final String PASSWORD = "changeit";
	private static final Pattern ANSWERS = Pattern.compile("Answers:(\\d+)");
	private static final Pattern STRIPPED_ID = Pattern.compile("(\\d)(\\d)(\\d\\d)(\\d\\d\\d)");
	private static final String[] PROFILE_KEYS = {"name", "fsklassen", "sprache", "erweiterung", "audio", "dbname",
			"testcount", "questioncounter", "code", "appversion"};
	private static final String REFUSAL = "Der Aktivierungscode ist leider nicht g&uuml;ltig.<br/><br/>Die App bleibt in der Demo-Version.";
	private static final int[] COLOURS = {0x4A90D9, 0x50B36B, 0xE0A03C, 0xC95A5A, 0x8E6CC9};

	private final File dataDir;
	private final File dbDir;
	private HttpsServer https;
	private ExecutorService executor;
	private String sendDump = null;
	private volatile boolean syncError = false;
	private volatile boolean syncCut = false;
	private volatile boolean cutDownloads = false;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private ReplacementServer(File dataDir) {
		this.dataDir = dataDir;
		this.dbDir = new File(dataDir, "db");
	}

	/**
	 * Starts the server on 127.0.0.1:443 with stubs/server.jks (folder stubs/ taken from the system
	 * property stubs.dir, default "stubs" in the working folder).
	 */
	public static ReplacementServer start(File dataDir) throws Exception {
		ReplacementServer s = new ReplacementServer(dataDir);
		File stubs = new File(System.getProperty("stubs.dir", "stubs"));
		if (!s.dbDir.exists()) {
			s.dbDir.mkdirs();
			File[] zips = new File(stubs, "db").listFiles();
			if (zips != null)
				for (File z : zips)
					Files.copy(z.toPath(), new File(s.dbDir, z.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(stubs, "server.jks"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine(); // builds the JDK's TLS tables now, before Robolectric puts Conscrypt first

		s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		s.https.createContext("/", s::handle);
		s.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ReplacementServer");
			t.setDaemon(true);
			return t;
		});
		s.https.setExecutor(s.executor);
		s.https.start();
		return s;
	}

	public void stop() {
		https.stop(0);
		executor.shutdownNow();
	}

	/** While set (not null), every sync reply asks for a dump with SENDDUMP=token. */
	public void setSendDump(String token) {
		sendDump = token;
	}

	/** Test hook: while set, sync.php answers SYNC_RESULT=ERROR and stores nothing. */
	public void setSyncError(boolean on) {
		syncError = on;
	}

	/** Test hook: while set, sync.php stores nothing and its reply breaks off after SYNC_RESULT=OK, before ENDE. */
	public void setSyncCut(boolean on) {
		syncCut = on;
	}

	/** Test hook: while set, /app/db/ announces one byte more than it sends and drops the connection. */
	public void setCutDownloads(boolean on) {
		cutDownloads = on;
	}

	public File getDataDir() {
		return dataDir;
	}

	/** The DB zips offered by getSqlite.php and /app/db/; read on every request. */
	public File getDbDir() {
		return dbDir;
	}

	/** Paths of all requests so far, in arrival order (decoded, e.g. /app/media_5_3/lores/1.2.01-002). */
	public List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	public synchronized Properties getProfile(String genid) throws IOException {
		Properties p = new Properties();
		File f = new File(genidDir(genid), "profile.properties");
		if (f.exists())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	/** Stored units, one "timestamp;counter;type;unit;duration" each. */
	public synchronized List<String> getUnits(String genid) throws IOException {
		return readLines(new File(genidDir(genid), "units.txt"));
	}

	/** Stored test texts (QuestionSet.serialize() as posted), oldest start first. */
	public synchronized List<String> getTests(String genid) throws IOException {
		List<String> tests = new ArrayList<>();
		for (File f : testFiles(genid).values())
			tests.add(read(f));
		return tests;
	}

	/** All posted client logs of this device, in order, or null. */
	public synchronized String getClientLog(String genid) throws IOException {
		File f = new File(new File(dataDir, "clientlog"), safe(genid) + ".txt");
		return f.exists() ? read(f) : null;
	}

	/** The state posted to dump.php under this token, or null. */
	public synchronized String getDump(String token) throws IOException {
		File f = new File(new File(dataDir, "dump"), safe(token) + ".txt");
		return f.exists() ? read(f) : null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(path);
		try {
			if (path.startsWith("/app/media_5_3/lores/") || path.startsWith("/app/media_5_3/hires/")) {
				media(ex, path);
				return;
			}
			if (path.startsWith("/app/db/")) {
				db(ex, path.substring("/app/db/".length()));
				return;
			}
			Map<String, String> form = form(ex);
			switch (path) {
			case "/app/4_7_0/sync.php":
				reply(ex, "text/plain; charset=UTF-8", sync(form).getBytes(StandardCharsets.UTF_8));
				break;
			case "/app/4_7_0/activation.php":
				reply(ex, "text/plain; charset=UTF-8", activation(form).getBytes(StandardCharsets.UTF_8));
				break;
			case "/app/4_7_0/dump.php":
				reply(ex, "text/plain; charset=UTF-8", dump(form).getBytes(StandardCharsets.UTF_8));
				break;
			case "/app/4_7_0/client_log.php":
				reply(ex, "text/plain; charset=UTF-8", clientLog(form).getBytes(StandardCharsets.UTF_8));
				break;
			case "/app/4_7_0/getSqlite.php":
				reply(ex, "text/plain; charset=UTF-8", dbList().getBytes(StandardCharsets.UTF_8));
				break;
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	// ---------- sync.php, activation.php, dump.php, client_log.php ----------

	private synchronized String sync(Map<String, String> form) throws IOException {
		String genid = form.get("genid");
		if (genid == null || syncError)
			return "SYNC_RESULT=ERROR\nENDE\n";
		if (syncCut)
			return "SYNC_RESULT=OK\n";
		Properties p = getProfile(genid);
		for (String key : PROFILE_KEYS) {
			String value = form.get(key);
			if (value == null || ("name".equals(key) && value.isEmpty() && p.containsKey(key)))
				continue; // the server keeps the learner's profile: a fresh install posts an empty name
			if (("testcount".equals(key) || "questioncounter".equals(key)) && p.containsKey(key))
				value = String.valueOf(Math.max(Long.parseLong(p.getProperty(key)), Long.parseLong(value))); // keep the larger count
			p.setProperty(key, value);
		}
		File dir = genidDir(genid);
		dir.mkdirs();
		try (OutputStream out = Files.newOutputStream(new File(dir, "profile.properties").toPath())) {
			p.store(out, "sync.php profile of " + genid);
		}
		storeUnits(genid, form.get("units"));
		storeTests(genid, form.get("tests"));

		StringBuilder sb = new StringBuilder("SYNC_RESULT=OK\n");
		line(sb, "NAME", p.getProperty("name"));
		if (!"[]".equals(p.getProperty("fsklassen")))
			line(sb, "FSKLASSEN", p.getProperty("fsklassen"));
		line(sb, "SPRACHE", p.getProperty("sprache"));
		line(sb, "ERWEITERUNG", p.getProperty("erweiterung"));
		line(sb, "AUDIO", p.getProperty("audio"));
		line(sb, "DB", p.getProperty("dbname"));
		line(sb, "TESTCOUNT", p.getProperty("testcount"));
		line(sb, "ANZAHL", p.getProperty("questioncounter"));
		line(sb, "SENDDUMP", sendDump);

		Matcher m = ANSWERS.matcher(form.getOrDefault("indexcheck", ""));
		int deviceAnswers = m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
		StringBuilder index = new StringBuilder();
		int answers = rebuildIndex(genid, "ERWEITERUNG".equals(p.getProperty("erweiterung")), index);
		if (answers > 0 && answers >= deviceAnswers)
			sb.append("INDEXSTART\n").append(index).append("INDEXSTOP\n");

		List<String> tests = lastTests(genid);
		if (!tests.isEmpty()) {
			sb.append("PPSTART\n");
			for (String t : tests)
				sb.append("PP\n").append(t).append(t.endsWith("\n") ? "" : "\n");
			sb.append("PPSTOP\n");
		}
		return sb.append("ENDE\n").toString();
	}

	/** The licence server: stores the tests the device marks as synced, and always refuses. */
	private synchronized String activation(Map<String, String> form) throws IOException {
		if (form.get("genid") != null)
			storeTests(form.get("genid"), form.get("tests"));
		return "RESULT=INVALIDATE\nMESSAGE=" + REFUSAL + "\nENDE\n";
	}

	private synchronized String dump(Map<String, String> form) throws IOException {
		File dir = new File(dataDir, "dump");
		dir.mkdirs();
		Files.write(new File(dir, safe(form.get("token")) + ".txt").toPath(),
				form.getOrDefault("data", "").getBytes(StandardCharsets.UTF_8));
		return "ENDE\n";
	}

	private synchronized String clientLog(Map<String, String> form) throws IOException {
		File dir = new File(dataDir, "clientlog");
		dir.mkdirs();
		Files.write(new File(dir, safe(form.get("genid")) + ".txt").toPath(),
				form.getOrDefault("clientlog", "").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "RESULT=CONFIRM\nENDE\n";
	}

	/** Appends the posted units that are not stored yet (same timestamp, counter, type and unit). */
	private void storeUnits(String genid, String json) throws IOException {
		if (json == null || json.isEmpty())
			return;
		File f = new File(genidDir(genid), "units.txt");
		List<String> stored = readLines(f);
		List<String> keys = new ArrayList<>();
		for (String u : stored)
			keys.add(u.substring(0, u.lastIndexOf(';')));
		StringBuilder add = new StringBuilder();
		Object list = ((Map<?, ?>) new Json(json).value()).get("unitlist");
		for (Object o : (List<?>) list) {
			if (!(o instanceof Map))
				continue;
			Map<?, ?> u = (Map<?, ?>) o;
			String key = u.get("timestamp") + ";" + u.get("counter") + ";" + u.get("type") + ";" + u.get("unit");
			if (!keys.contains(key)) {
				keys.add(key);
				add.append(key).append(';').append(u.get("duration")).append('\n');
			}
		}
		Files.write(f.toPath(), add.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Stores each posted test as tests/&lt;class&gt;_&lt;start time&gt;.txt, so a test sent again replaces itself. */
	private void storeTests(String genid, String json) throws IOException {
		if (json == null || json.isEmpty())
			return;
		File dir = new File(genidDir(genid), "tests");
		dir.mkdirs();
		for (Object o : (List<?>) new Json(json).value()) {
			if (!(o instanceof Map))
				continue;
			Map<?, ?> t = (Map<?, ?>) o;
			String text = String.valueOf(t.get("test"));
			String[] lines = text.split("\n");
			if (lines.length < 3)
				continue;
			String[] header = lines[1].split(";");
			String start = header.length > 4 ? header[4] : "0";
			Files.write(new File(dir, safe(t.get("licenseclass") + "_" + start) + ".txt").toPath(),
					text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Replays the stored units in (timestamp, counter) order into index lines
	 * "ID;0;target;yyyy-MM-dd HH:mm:ss;history" and returns the number of answers.
	 */
	private int rebuildIndex(String genid, boolean extension, StringBuilder out) throws IOException {
		List<String[]> units = new ArrayList<>();
		for (String u : getUnits(genid))
			units.add(u.split(";", -1));
		units.sort((a, b) -> a[0].equals(b[0]) ? Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1]))
				: Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));
		Map<String, String> history = new LinkedHashMap<>();
		Map<String, Long> last = new HashMap<>();
		int answers = 0;
		for (String[] u : units) {
			long end = Long.parseLong(u[0]) + (u[4].matches("\\d+") ? Long.parseLong(u[4]) : 0);
			// unit = <KatalogNr without '.' and '-'><R|F>..., e.g. 1101001R2301004F
			for (String answer : u[3].split("(?<=[RF])")) {
				if (answer.length() < 2)
					continue;
				Matcher m = STRIPPED_ID.matcher(answer.substring(0, answer.length() - 1));
				if (!m.matches())
					continue;
				String id = m.group(1) + "." + m.group(2) + "." + m.group(3) + "-" + m.group(4);
				history.merge(id, answer.substring(answer.length() - 1), String::concat);
				last.put(id, end);
				answers++;
			}
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Map.Entry<String, String> e : history.entrySet()) {
			int target = extension && e.getKey().startsWith("1") ? 2 : 3;
			out.append(e.getKey()).append(";0;").append(target).append(';')
					.append(fmt.format(new Date(last.get(e.getKey()) * 1000L))).append(';').append(e.getValue()).append('\n');
		}
		return answers;
	}

	/** The last 5 stored tests of each class, oldest start first. */
	private List<String> lastTests(String genid) throws IOException {
		Map<String, List<Map.Entry<Long, File>>> perClass = new HashMap<>();
		for (Map.Entry<Long, File> e : testFiles(genid).entrySet()) {
			String name = e.getValue().getName();
			perClass.computeIfAbsent(name.substring(0, name.lastIndexOf('_')), k -> new ArrayList<>()).add(e);
		}
		TreeMap<Long, File> keep = new TreeMap<>();
		for (List<Map.Entry<Long, File>> l : perClass.values())
			for (Map.Entry<Long, File> e : l.subList(Math.max(0, l.size() - 5), l.size()))
				keep.put(e.getKey(), e.getValue());
		List<String> tests = new ArrayList<>();
		for (File f : keep.values())
			tests.add(read(f));
		return tests;
	}

	/** Stored test files by start time (an order number is added where two share one). */
	private TreeMap<Long, File> testFiles(String genid) {
		TreeMap<Long, File> files = new TreeMap<>();
		File[] list = new File(genidDir(genid), "tests").listFiles();
		if (list == null)
			return files;
		Arrays.sort(list);
		for (File f : list) {
			String n = f.getName().replaceAll("\\.txt$", "");
			String s = n.substring(n.lastIndexOf('_') + 1);
			long key = s.matches("\\d{1,12}") ? Long.parseLong(s) * 1000 : 0;
			while (files.containsKey(key))
				key++;
			files.put(key, f);
		}
		return files;
	}

	// ---------- getSqlite.php and /app/db/<NAME> ----------

	private String dbList() {
		StringBuilder sb = new StringBuilder();
		File[] zips = dbDir.listFiles((d, n) -> n.toLowerCase().endsWith(".zip"));
		if (zips != null) {
			Arrays.sort(zips);
			for (File z : zips)
				sb.append(z.getName()).append('\n');
		}
		return sb.toString();
	}

	private void db(HttpExchange ex, String name) throws IOException {
		File[] zips = dbDir.listFiles((d, n) -> n.equalsIgnoreCase(name) || n.equalsIgnoreCase(name + ".zip"));
		if (zips == null || zips.length == 0) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] zip = Files.readAllBytes(zips[0].toPath());
		if (cutDownloads) {
			ex.sendResponseHeaders(200, zip.length + 1);
			ex.getResponseBody().write(zip); // close() then ends the connection one byte short
			return;
		}
		reply(ex, "application/zip", zip);
	}

	// ---------- media ----------

	/** A solid-colour PNG for any id, scrambled like JPEG_Encrypt_InputStream expects: byte i XOR (0x35 + 59 i). */
	private void media(HttpExchange ex, String path) throws IOException {
		String id = path.substring(path.lastIndexOf('/') + 1);
		boolean hires = path.startsWith("/app/media_5_3/hires/");
		byte[] b = png(hires ? 640 : 160, hires ? 480 : 120, COLOURS[Math.floorMod(id.hashCode(), COLOURS.length)]);
		for (int i = 0; i < b.length; i++)
			b[i] ^= (byte) (0x35 + 59 * i);
		reply(ex, "application/octet-stream", b);
	}

	private static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++) {
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			for (int y = 0; y < h; y++)
				z.write(row);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 2, 0, 0, 0}); // 8 bit RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---------- helpers ----------

	/** Every reply has an exact Content-Length and no Content-Encoding. */
	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void line(StringBuilder sb, String key, String value) {
		if (value != null && value.length() > 0)
			sb.append(key).append('=').append(value).append('\n');
	}

	private File genidDir(String genid) {
		return new File(new File(dataDir, "sync"), safe(genid));
	}

	private static String safe(String name) {
		return String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> readLines(File f) throws IOException {
		List<String> lines = new ArrayList<>();
		if (f.exists())
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (l.length() > 0)
					lines.add(l);
		return lines;
	}

	/** A small JSON reader for what the app posts: objects, arrays, strings, numbers (kept as text), literals. */
	private static class Json {
		private final String s;
		private int i = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					skip();
					String k = (String) value();
					skip();
					i++; // ':'
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c == '\\') {
						c = s.charAt(i++);
						switch (c) {
						case 'n': c = '\n'; break;
						case 'r': c = '\r'; break;
						case 't': c = '\t'; break;
						case 'b': c = '\b'; break;
						case 'f': c = '\f'; break;
						case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
						default: break; // \" \\ \/
						}
					}
					sb.append(c);
				}
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(start, i);
			return t.equals("null") ? null : t;
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}

	/** For a manual run: java server.ReplacementServer [dataDir], stopped with Ctrl-C. */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/stubs-data"));
		System.out.println("ReplacementServer on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
