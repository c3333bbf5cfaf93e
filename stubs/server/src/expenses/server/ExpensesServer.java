/*
 * Stand-in for the expense app's server (stubs/server): a small working replacement written from the app's
 * calls in Util, on the JDK's own HTTP server. It is not part of the app.
 *
 * Run from the project folder:  java stubs/server/src/expenses/server/ExpensesServer.java PORT DATADIR
 * Point the app at it with the preference "server" = http://127.0.0.1:PORT (it listens on the loopback only).
 *
 * Protocol. Parameters go in the query string, URL-encoded UTF-8. Answers are text/plain UTF-8: the first line
 * is a status word (ERROR is followed by a text on the same line), then key=value lines. The downloads and the
 * HTML page answer with the file or page itself.
 * A device is the app's installation id (device=D). Every call but authenticate carries email=E&device=D and
 * answers DENIED when E has no account or D is not a confirmed device of it, DISABLED when the account is disabled.
 *
 *  GET  /mobile/authenticate.php?email=E&device=D&token=T[&code=C]              (T is the push token, may be empty)
 *         INVALID   E is not an e-mail address                                   -> app code 7
 *         DISABLED  the account is disabled                                      -> app code 1
 *         CODE      D is new for E: a one-time code was appended to DATADIR/outbox.txt; the app sends it
 *                   back as code=C. A wrong C answers CODE again; the code stays valid until used -> app code 2
 *         TRIAL     E had no account: a trial account (type free, sku TRIAL, 3 reports) was opened and
 *                   D confirmed                                                  -> app code 5
 *         OK        D is confirmed for E (now or before)                        -> app code 0
 *         TRIAL and OK carry accounttype (corporate | individual | free, free being a trial account),
 *         accountid, systemname, corporateaccountname, sku, trials (reports left, decimal) and
 *         hasCustomFields (true when the account has a uidef.xml).
 *  GET  /mobile/payment.php?email&device&receipts=N    pays for one report of N receipts
 *         OK trials=<left>   (corporate accounts are not counted)
 *         TRIAL_EXPIRED      a free account has no reports left
 *         INDIVIDUAL_EXPIRED an individual account has no reports left
 *  POST /mobile/report_new.php?email&device&receipts=N[&homecurrency&costcenter&costcenter_label&forward
 *         &privacyLevel&consentDate]                   -> OK report=<id>   (the fields are kept with the report)
 *  POST /mobile/upload.php?email&device&report=ID&name=FILE, body = the file's bytes   -> OK | ERROR text
 *  POST /mobile/report_done.php?email&device&report=ID -> OK, or ERROR text when a receipt lacks its .JPG or
 *         the number of receipts (.DAT files) is not N
 *  GET  /mobile/history.php?email&device  -> OK, then <id>=<title> per finished report, newest first
 *         | DEACTIVATED (the account's history=false)
 *  GET  /mobile/customfields.php?email&device&file=uidef.xml|uidata.xml[&tag=T] -> the account's file as
 *         application/xml; 404 when the account has none, 403 on DENIED/DISABLED (T names the field asked for)
 *  POST /mobile/purchase.php?email&device&sku=S        -> OK trials=<left> | ERROR text
 *         records the purchase in purchases.txt and adds one report
 *  GET  /user/authenticate_mobile.php?specialkey=K&email=E[&setspecial=TAG]  -> an HTML page with the account;
 *         with setspecial it records TAG as the account's integration (customization wizard)
 *
 * Data folder: outbox.txt, accounts/<email>/{account.properties, devices.properties, payments.txt,
 * purchases.txt, uidef.xml, uidata.xml, reports/<id>/{report.properties, receipts/<files>}}.
 * When DATADIR/accounts does not exist it is seeded from stubs/server/accounts.example (relative to the
 * working folder). Requests are served one at a time.
 */
package expenses.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class ExpensesServer {

	static final int NEW_TRIAL_REPORTS = 3;
	static final String ACCOUNT = "account.properties";
	static final String DEVICES = "devices.properties";
	static final String REPORT = "report.properties";
	static final Pattern EMAIL = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+");
	static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*");

	private final File dataDir;
	private final File accountsDir;
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/server/src/expenses/server/ExpensesServer.java PORT DATADIR");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Expenses server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", data in " + args[1]);
	}

	/** Seeds DATADIR when new and serves on the port (0 = a free one); stop it with stop(0). */
	public static HttpServer start(int port, File dataDir) throws IOException {
		ExpensesServer s = new ExpensesServer(dataDir);
		s.seed(new File("stubs/server/accounts.example"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", s::handle);
		server.start();
		return server;
	}

	ExpensesServer(File dataDir) {
		this.dataDir = dataDir;
		this.accountsDir = new File(dataDir, "accounts");
	}

	/** A refusal common to the calls after authentication: DENIED or DISABLED. */
	static class Refused extends Exception {
		Refused(String status) {
			super(status);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			if (path.equals("/mobile/customfields.php")) {
				customFields(ex, q);
				return;
			}
			if (path.equals("/user/authenticate_mobile.php")) {
				send(ex, 200, "text/html; charset=utf-8", page(q).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String answer;
			try {
				switch (path) {
				case "/mobile/authenticate.php": answer = authenticate(q); break;
				case "/mobile/payment.php": answer = payment(q); break;
				case "/mobile/report_new.php": answer = reportNew(q); break;
				case "/mobile/upload.php": answer = upload(q, body); break;
				case "/mobile/report_done.php": answer = reportDone(q); break;
				case "/mobile/history.php": answer = history(q); break;
				case "/mobile/purchase.php": answer = purchase(q); break;
				default:
					send(ex, 404, "text/plain; charset=utf-8", ("ERROR no page " + path + "\n").getBytes(StandardCharsets.UTF_8));
					return;
				}
			} catch (Refused r) {
				answer = r.getMessage() + "\n";
			}
			send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", ("ERROR " + e + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	String authenticate(Map<String, String> q) throws IOException {
		String email = email(q);
		String device = q.getOrDefault("device", "");
		if (!EMAIL.matcher(email).matches())
			return "INVALID\n";
		File dir = new File(accountsDir, email);
		Properties devices = new Properties();
		if (!dir.isDirectory()) {
			Properties account = new Properties();
			account.setProperty("type", "free");
			account.setProperty("sku", "TRIAL");
			account.setProperty("reports", String.valueOf(NEW_TRIAL_REPORTS));
			dir.mkdirs();
			store(account, new File(dir, ACCOUNT));
			devices.setProperty(device, "confirmed");
			devices.setProperty(device + ".token", q.getOrDefault("token", ""));
			store(devices, new File(dir, DEVICES));
			return accountAnswer("TRIAL", dir, account);
		}
		Properties account = load(new File(dir, ACCOUNT));
		if (account.getProperty("disabled", "false").equals("true"))
			return "DISABLED\n";
		devices = load(new File(dir, DEVICES));
		devices.setProperty(device + ".token", q.getOrDefault("token", ""));
		String state = devices.getProperty(device, "");
		if (!state.equals("confirmed")) {
			if (state.startsWith("pending:") && state.substring(8).equals(q.getOrDefault("code", "").trim())) {
				devices.setProperty(device, "confirmed");
			}
			else {
				if (!state.startsWith("pending:")) {
					String code = String.format("%06d", random.nextInt(1000000));
					devices.setProperty(device, "pending:" + code);
					append(new File(dataDir, "outbox.txt"), stamp("yyyy-MM-dd HH:mm:ss") + " to=" + email + " code=" + code);
				}
				store(devices, new File(dir, DEVICES));
				return "CODE\n";
			}
		}
		store(devices, new File(dir, DEVICES));
		return accountAnswer("OK", dir, account);
	}

	static String accountAnswer(String status, File dir, Properties account) {
		return status + "\n"
				+ "accounttype=" + account.getProperty("type", "") + "\n"
				+ "accountid=" + account.getProperty("accountid", "") + "\n"
				+ "systemname=" + account.getProperty("systemname", "") + "\n"
				+ "corporateaccountname=" + account.getProperty("corporateaccountname", "") + "\n"
				+ "sku=" + account.getProperty("sku", "") + "\n"
				+ "trials=" + reports(account) + "\n"
				+ "hasCustomFields=" + new File(dir, "uidef.xml").isFile() + "\n";
	}

	/** The account folder of a call after authentication. */
	File account(Map<String, String> q) throws Refused, IOException {
		String email = email(q);
		File dir = new File(accountsDir, email);
		if (!EMAIL.matcher(email).matches() || !dir.isDirectory())
			throw new Refused("DENIED");
		if (!"confirmed".equals(load(new File(dir, DEVICES)).getProperty(q.getOrDefault("device", ""))))
			throw new Refused("DENIED");
		if (load(new File(dir, ACCOUNT)).getProperty("disabled", "false").equals("true"))
			throw new Refused("DISABLED");
		return dir;
	}

	String payment(Map<String, String> q) throws Refused, IOException {
		File dir = account(q);
		Properties account = load(new File(dir, ACCOUNT));
		String type = account.getProperty("type", "");
		if (!type.equals("corporate")) {
			int left = reports(account);
			if (left <= 0)
				return type.equals("individual") ? "INDIVIDUAL_EXPIRED\n" : "TRIAL_EXPIRED\n";
			account.setProperty("reports", String.valueOf(left - 1));
			store(account, new File(dir, ACCOUNT));
		}
		append(new File(dir, "payments.txt"), stamp("yyyy-MM-dd HH:mm:ss") + " receipts=" + q.getOrDefault("receipts", "")
				+ " left=" + reports(account));
		return "OK\ntrials=" + reports(account) + "\n";
	}

	String reportNew(Map<String, String> q) throws Refused, IOException {
		File dir = account(q);
		String id = "R" + stamp("yyyyMMddHHmmss");
		File report = new File(dir, "reports/" + id);
		for (int n = 2; report.exists(); n++)
			report = new File(dir, "reports/" + id + "-" + n);
		new File(report, "receipts").mkdirs();
		Properties fields = new Properties();
		for (Map.Entry<String, String> e : q.entrySet())
			if (!e.getKey().equals("email") && !e.getKey().equals("device"))
				fields.setProperty(e.getKey(), e.getValue());
		fields.setProperty("created", String.valueOf(System.currentTimeMillis()));
		fields.setProperty("complete", "false");
		store(fields, new File(report, REPORT));
		return "OK\nreport=" + report.getName() + "\n";
	}

	File report(File dir, Map<String, String> q) {
		String id = q.getOrDefault("report", "");
		File report = new File(dir, "reports/" + id);
		return NAME.matcher(id).matches() && new File(report, REPORT).isFile() ? report : null;
	}

	String upload(Map<String, String> q, byte[] body) throws Refused, IOException {
		File report = report(account(q), q);
		String name = q.getOrDefault("name", "");
		if (report == null)
			return "ERROR no such report\n";
		if (!NAME.matcher(name).matches())
			return "ERROR bad file name " + name + "\n";
		Files.write(new File(report, "receipts/" + name).toPath(), body);
		return "OK\n";
	}

	String reportDone(Map<String, String> q) throws Refused, IOException {
		File report = report(account(q), q);
		if (report == null)
			return "ERROR no such report\n";
		Properties fields = load(new File(report, REPORT));
		int receipts = 0;
		for (String name : receiptFiles(report)) {
			if (!name.endsWith(".DAT"))
				continue;
			if (!new File(report, "receipts/" + name.substring(0, name.length() - 4) + ".JPG").isFile())
				return "ERROR receipt " + name + " has no image\n";
			receipts++;
		}
		if (!String.valueOf(receipts).equals(fields.getProperty("receipts")))
			return "ERROR " + receipts + " of " + fields.getProperty("receipts") + " receipts arrived\n";
		fields.setProperty("complete", "true");
		store(fields, new File(report, REPORT));
		return "OK\n";
	}

	String history(Map<String, String> q) throws Refused, IOException {
		File dir = account(q);
		if (load(new File(dir, ACCOUNT)).getProperty("history", "true").equals("false"))
			return "DEACTIVATED\n";
		String[] ids = new File(dir, "reports").list();
		if (ids == null)
			ids = new String[0];
		Arrays.sort(ids);
		StringBuilder answer = new StringBuilder("OK\n");
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
		for (int i = ids.length - 1; i >= 0; i--) {
			File report = new File(dir, "reports/" + ids[i]);
			Properties fields = load(new File(report, REPORT));
			if (!fields.getProperty("complete", "false").equals("true"))
				continue;
			int receipts = 0;
			for (String name : receiptFiles(report))
				if (name.endsWith(".DAT"))
					receipts++;
			String title = format.format(new Date(Long.parseLong(fields.getProperty("created", "0"))))
					+ ", " + receipts + (receipts == 1 ? " receipt" : " receipts");
			if (fields.getProperty("costcenter_label", "").length() > 0)
				title += " (" + fields.getProperty("costcenter_label") + ")";
			answer.append(ids[i]).append('=').append(title).append('\n');
		}
		return answer.toString();
	}

	String purchase(Map<String, String> q) throws Refused, IOException {
		File dir = account(q);
		String sku = q.getOrDefault("sku", "");
		if (sku.isEmpty())
			return "ERROR no product named\n";
		Properties account = load(new File(dir, ACCOUNT));
		account.setProperty("reports", String.valueOf(reports(account) + 1));
		store(account, new File(dir, ACCOUNT));
		append(new File(dir, "purchases.txt"), stamp("yyyy-MM-dd HH:mm:ss") + " sku=" + sku);
		return "OK\ntrials=" + reports(account) + "\n";
	}

	void customFields(HttpExchange ex, Map<String, String> q) throws IOException {
		File dir;
		try {
			dir = account(q);
		} catch (Refused r) {
			send(ex, 403, "text/plain; charset=utf-8", (r.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String file = q.getOrDefault("file", "");
		File f = new File(dir, file);
		if ((!file.equals("uidef.xml") && !file.equals("uidata.xml")) || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", ("ERROR no " + file + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/xml", Files.readAllBytes(f.toPath()));
	}

	String page(Map<String, String> q) throws IOException {
		String email = email(q);
		File dir = new File(accountsDir, email);
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Account setup</title></head><body>\n");
		if (!EMAIL.matcher(email).matches() || !dir.isDirectory()) {
			html.append("<p>There is no account for ").append(escape(email)).append(".</p>\n");
		}
		else {
			Properties account = load(new File(dir, ACCOUNT));
			String tag = q.getOrDefault("setspecial", "");
			if (tag.length() > 0) {
				account.setProperty("integration", tag);
				store(account, new File(dir, ACCOUNT));
				html.append("<p>The integration is now ").append(escape(tag)).append(".</p>\n");
			}
			html.append("<h1>").append(escape(email)).append("</h1>\n<table>\n");
			String[] keys = { "type", "corporateaccountname", "accountid", "systemname", "integration", "reports" };
			for (String key : keys)
				html.append("<tr><th>").append(key).append("</th><td>").append(escape(account.getProperty(key, ""))).append("</td></tr>\n");
			html.append("</table>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	/** Copies the example accounts into DATADIR/accounts when that folder does not exist yet. */
	void seed(File example) throws IOException {
		if (accountsDir.exists())
			return;
		accountsDir.mkdirs();
		if (!example.isFile()) {
			System.err.println("ExpensesServer: no " + example + ", starting with no accounts");
			return;
		}
		File dir = null;
		Properties account = null;
		for (String line : Files.readAllLines(example.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				if (dir != null)
					seedAccount(dir, account, example.getParentFile());
				dir = new File(accountsDir, line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT));
				account = new Properties();
			}
			else if (account != null && line.indexOf('=') > 0) {
				account.setProperty(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		if (dir != null)
			seedAccount(dir, account, example.getParentFile());
	}

	static void seedAccount(File dir, Properties account, File exampleDir) throws IOException {
		dir.mkdirs();
		for (String file : new String[] { "uidef", "uidata" }) {
			String source = (String) account.remove(file);
			if (source != null)
				Files.copy(new File(exampleDir, source).toPath(), new File(dir, file + ".xml").toPath());
		}
		store(account, new File(dir, ACCOUNT));
		store(new Properties(), new File(dir, DEVICES));
	}

	static List<String> receiptFiles(File report) {
		String[] names = new File(report, "receipts").list();
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	static int reports(Properties account) {
		return Integer.parseInt(account.getProperty("reports", "0"));
	}

	static String email(Map<String, String> q) {
		return q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
	}

	static String stamp(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static Properties load(File file) throws IOException {
		Properties p = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}

	static void store(Properties p, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
	}

	static void append(File file, String line) throws IOException {
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
