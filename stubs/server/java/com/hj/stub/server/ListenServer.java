// Stand-in for the listening service that the app calls (听力服务替身); it answers from the data files here only — the real service is not rebuilt.
package com.hj.stub.server;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * 本地听力服务替身，绑定 127.0.0.1:80（HTTP）和 443（HTTPS）。
 * 只按路径路由（忽略Host），数据来自类路径下的 /stub-data/；测试用 start()/reset()/override() 等控制状态。
 */
public class ListenServer implements HttpHandler {
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final int PAGE_SIZE = 10;
	private static ListenServer instance;

	private HttpServer server;
	private HttpsServer tls;
	private List<Map<String, Object>> programs, items, history, apps, accounts;
	private Map<String, Object> update;
	private final Map<String, Set<String>> subs = new HashMap<String, Set<String>>();
	private final List<Map<String, String>> stats = new ArrayList<Map<String, String>>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, Object[]> overrides = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
	private Integer updateVer;
	private byte[] png, mp3;
	private final Random random = new Random();

	public static synchronized ListenServer start() {
		if (instance != null)
			return instance;
		final ListenServer s = new ListenServer();
		s.reset();
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			// Binds only loopback on the fixed ports 80 and 443 rather than a free port; opening
			// these low ports can need extra rights, and a failure surfaces as
			// UncheckedIOException.
			s.server = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
			// 443 端口的 HTTPS 用手机所信任的密钥库（javax.net.ssl.trustStore，由构建生成）
			s.tls = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
			s.tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in server cannot bind 127.0.0.1", e);
		}
		ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "listen-stub"));
		// 在守护线程里启动，分发线程继承守护属性，JVM可以正常退出
		for (HttpServer h : new HttpServer[] { s.server, s.tls }) {
			h.createContext("/", s);
			h.setExecutor(pool);
			Thread starter = daemon(h::start, "listen-stub-start");
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		instance = s;
		return s;
	}

	private static SSLContext tlsContext() throws IOException {
		// The file named by javax.net.ssl.trustStore is loaded as a PKCS12 key store and its keys
		// serve the HTTPS side, so that same file must hold the private key the server presents.
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException("stand-in TLS key", e);
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public static void main(String[] args) throws InterruptedException {
		ListenServer s = start();
		System.out.println("Listening-service stand-in listening on http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		programs = (List<Map<String, Object>>) load("programs.json");
		items = (List<Map<String, Object>>) load("items.json");
		history = (List<Map<String, Object>>) load("history.json");
		apps = (List<Map<String, Object>>) load("apps.json");
		accounts = (List<Map<String, Object>>) load("accounts.json");
		update = (Map<String, Object>) load("update.json");
		png = bytes("blank.png");
		mp3 = bytes("sample.mp3");
		subs.clear();
		for (Map<String, Object> a : accounts) {
			Set<String> set = new LinkedHashSet<String>();
			if (a.get("Subscriptions") instanceof List)
				for (Object o : (List<Object>) a.get("Subscriptions"))
					set.add(String.valueOf(o));
			subs.put(str(a, "UserID"), set);
		}
		stats.clear();
		smsCodes.clear();
		overrides.clear();
		updateVer = null;
	}

	public synchronized void setUpdateVersion(int ver) {
		updateVer = ver;
	}

	public synchronized List<Map<String, String>> getStatPosts() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		stats.forEach(m -> copy.add(new LinkedHashMap<String, String>(m)));
		return copy;
	}

	public synchronized String getSmsCode(String userId) {
		return smsCodes.get(userId);
	}

	/** name：op值、asmx方法名或文件名（如 login.ashx）；reset() 前一直以此状态码和正文作答 */
	public synchronized void override(String name, int status, String body) {
		overrides.put(name, new Object[] { status, body });
	}

	public synchronized List<String> getSubscriptions(String userId) {
		List<String> l = new ArrayList<String>(subsOf(userId));
		l.sort(Comparator.comparingLong(ListenServer::num));
		return l;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			Object[] r;
			synchronized (this) {
				r = route(ex.getRequestURI().getPath(), p, ex instanceof HttpsExchange);
			}
			byte[] body = r[2] instanceof byte[] ? (byte[]) r[2] : String.valueOf(r[2]).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (String) r[1]);
			ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				ex.getResponseBody().write(body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** 返回 {状态码, Content-Type, 正文(String或byte[])} */
	private Object[] route(String path, Map<String, String> p, boolean secure) {
		String name;
		if (path.equals("/listen/api/Mobile.ashx") || path.equals("/listen/api/Mobile.ashx/"))
			name = p.getOrDefault("op", "");
		else if (path.startsWith("/listen/api/Mobile.asmx/"))
			name = path.substring("/listen/api/Mobile.asmx/".length());
		else if (path.startsWith("/media/") && path.endsWith(".mp3"))
			return new Object[] { 200, "audio/mpeg", mp3 };
		else if (path.startsWith("/logo/") || path.startsWith("/icon/"))
			return new Object[] { 200, "image/png", png };
		else if (path.matches("/app/api/(mobile_Update|client_Utility|mobile_Utility)\\.ashx")
				|| path.matches("/service/android/(login|register|verify_mobile)\\.ashx"))
			name = path.substring(path.lastIndexOf('/') + 1);
		else
			return new Object[] { 404, TEXT, "not found" };
		// 登录和更新检查只经 HTTPS 作答
		if (!secure && (name.equals("login.ashx") || name.equals("mobile_Update.ashx")))
			return new Object[] { 403, TEXT, "HTTPS only" };
		Object[] o = overrides.get(name);
		if (o != null)
			return new Object[] { o[0], TEXT, o[1] == null ? "" : o[1] };
		String body = answer(name, p);
		return body == null ? new Object[] { 404, TEXT, "unknown operation: " + name } : new Object[] { 200, TEXT, body };
	}

	private String answer(String name, Map<String, String> p) {
		// Pages hold a fixed PAGE_SIZE of 10: page 3 gives entries 20 to 29 of the sorted list, a
		// page past the end gives an empty list, and a missing, zero or negative page counts as 1.
		int page = Math.max(1, toInt(p.get("page"), 1));
		switch (name) {
		case "GetListenList":
			return json(page(sortBy(filter(items, p, "ListenLevel"), "ReleaseDate", false), page));
		case "GetMenuList":
			return json(page(sortBy(filter(programs, p, "Level"), "ID", true), page));
		case "GetMenuListenList2":
			return json(page(sortBy(where(items, "CateID", p.get("menuid")), "ReleaseDate", "true".equalsIgnoreCase(p.get("isASC"))), page));
		case "GetListen":
			return json(where(items, "ID", p.get("ID")));
		case "SearchListenList": {
			String k = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
			return json(page(sortBy(select(filter(items, p, "ListenLevel"), m -> !k.isEmpty()
					&& (str(m, "cTitle") + "\n" + str(m, "sTitle")).toLowerCase(Locale.ROOT).contains(k)), "ReleaseDate", false), page));
		}
		case "GetMyMenuList":
			return json(sortBy(select(programs, m -> subsOf(p.get("UserID")).contains(str(m, "ID"))), "ID", true));
		case "GetUserListenList":
			return json(page(sortBy(where(history, "UserID", p.get("UserID")), "DateAdded", false), page));
		case "MenuIsSub":
			return String.valueOf(subsOf(p.get("userID")).contains(p.get("menuID")));
		case "SubMenu":
			return String.valueOf(!where(programs, "ID", p.get("menuID")).isEmpty()
					&& subs.computeIfAbsent(p.getOrDefault("userID", ""), k -> new LinkedHashSet<String>()).add(p.get("menuID")));
		case "DisSubMenu":
			return String.valueOf(subsOf(p.get("userID")).remove(p.getOrDefault("menuID", "")));
		case "mobile_Update.ashx": {
			Map<String, Object> m = new LinkedHashMap<String, Object>(update);
			// setUpdateVersion() replaces only ver in a copy, so update.json's other fields are
			// still sent unchanged, and reset() drops the forced version.
			m.put("ver", updateVer != null ? updateVer : update.get("ver"));
			return json(m);
		}
		case "client_Utility.ashx":
			// Statistics posts are only stored for getStatPosts() and are always answered with 1.
			stats.add(new LinkedHashMap<String, String>(p));
			return "1";
		case "mobile_Utility.ashx":
			return "get_more_app".equals(p.get("action")) ? json(apps) : "[]";
		case "login.ashx": {
			Map<String, Object> a = account(p.get("UserName"));
			return a != null && md5_16(str(a, "Password")).equalsIgnoreCase(p.getOrDefault("Pwd", "")) ? str(a, "UserID") : "0";
		}
		case "register.ashx":
			return register(p);
		case "verify_mobile.ashx":
			return p.getOrDefault("Code", "").trim().equals(smsCodes.get(p.get("UserID"))) ? "1" : "验证码错误";
		default:
			return null;
		}
	}

	private String register(Map<String, String> p) {
		String user = p.getOrDefault("UserName", "").trim(), pwd = p.getOrDefault("Password", "");
		if (user.isEmpty() || pwd.isEmpty())
			return "用户名或密码为空";
		if (account(user) != null)
			return "用户名已存在";
		// Ids start above 1000: with accounts holding 1003 and 1007 the new user gets 1008, and
		// with none above 1000 it gets 1001; accounts added here are lost on reset().
		long max = 1000;
		for (Map<String, Object> a : accounts)
			max = Math.max(max, num(str(a, "UserID")));
		String id = String.valueOf(max + 1);
		accounts.add(new LinkedHashMap<String, Object>(Map.of("UserName", user, "Password", pwd, "UserID", id)));
		subs.put(id, new LinkedHashSet<String>());
		if ("register_by_mobile".equals(p.get("Action"))) {
			// The six-digit code is only printed to standard output, never sent; tests read it
			// back with getSmsCode() to answer verify_mobile.ashx.
			String code = Integer.toString(100000 + random.nextInt(900000));
			smsCodes.put(id, code);
			System.out.println("[stand-in SMS] to " + p.getOrDefault("Mobile", "") + ": " + code);
		}
		return id;
	}

	private Set<String> subsOf(String userId) {
		return subs.getOrDefault(userId, new LinkedHashSet<String>());
	}

	private Map<String, Object> account(String user) {
		for (Map<String, Object> a : accounts)
			if (user != null && str(a, "UserName").equalsIgnoreCase(user.trim()))
				return a;
		return null;
	}

	private static List<Map<String, Object>> where(List<Map<String, Object>> src, String key, String value) {
		return select(src, m -> str(m, key).equals(value));
	}

	private static List<Map<String, Object>> select(List<Map<String, Object>> src, Predicate<Map<String, Object>> f) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : src)
			if (f.test(m))
				l.add(m);
		return l;
	}

	/** 按 Lang（all或空=全部）和等级（<=0或无法解析=全部）筛选 */
	private static List<Map<String, Object>> filter(List<Map<String, Object>> src, Map<String, String> p, String levelKey) {
		String lang = p.getOrDefault("Lang", "").trim();
		int level = toInt(p.get("level"), 0);
		return select(src, m -> (lang.isEmpty() || lang.equalsIgnoreCase("all") || lang.equalsIgnoreCase(str(m, "Lang")))
				&& (level <= 0 || num(str(m, levelKey)) == level));
	}

	/** 按字段中的数字排序（ID、/Date(ms)/ 等） */
	private static List<Map<String, Object>> sortBy(List<Map<String, Object>> l, String key, boolean asc) {
		Comparator<Map<String, Object>> c = Comparator.comparingLong(m -> num(str(m, key)));
		l.sort(asc ? c : c.reversed());
		return l;
	}

	private static <T> List<T> page(List<T> l, int page) {
		int from = (page - 1) * PAGE_SIZE;
		return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + PAGE_SIZE));
	}

	private static String str(Map<String, Object> m, String key) {
		return m.get(key) == null ? "" : String.valueOf(m.get(key));
	}

	/** 取字符串中的数字，如 "/Date(1767427200000)/" → 1767427200000；没有数字时为0 */
	private static long num(String s) {
		String d = s.replaceAll("[^0-9-]", "");
		return d.matches("-?\\d{1,18}") ? Long.parseLong(d) : 0;
	}

	private static int toInt(String s, int def) {
		return s != null && s.trim().matches("-?\\d{1,9}") ? Integer.parseInt(s.trim()) : def;
	}

	static String md5_16(String s) {
		try {
			// Keeps the middle 16 of the 32 hex digits (chars 8 to 23) of the MD5, hashing the
			// string's bytes in the platform default charset.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes()))).substring(8, 24);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 合并查询串和表单正文（UTF-8，正文优先）；参数名不区分大小写 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0 && (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")))
			parseForm(new String(body, StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String s, Map<String, String> p) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] bytes(String file) {
		try (InputStream in = ListenServer.class.getResourceAsStream("/stub-data/" + file)) {
			if (in == null)
				throw new IllegalStateException("stand-in data missing on class path: /stub-data/" + file);
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Object load(String file) {
		Json j = new Json(new String(bytes(file), StandardCharsets.UTF_8));
		Object o = j.value();
		if (j.ws() < j.s.length())
			throw new IllegalStateException("bad JSON in " + file + ": trailing text at " + j.i);
		return o;
	}

	@SuppressWarnings("unchecked")
	static String json(Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<Object>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		String s = String.valueOf(o);
		sb.append('"');
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r"
					: c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	/** 递归下降解析：对象→LinkedHashMap，数组→ArrayList，整数→Long，小数→Double */
	private static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			char c = ws() < s.length() ? s.charAt(i) : 0;
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (skip('{') && skip('}'))
					return m;
				do {
					String k = string();
					expect(':');
					m.put(k, value());
				} while (skip(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				if (skip('[') && skip(']'))
					return l;
				do
					l.add(value());
				while (skip(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (Object lit : new Object[] { true, false, null })
				if (s.startsWith(String.valueOf(lit), i)) {
					i += String.valueOf(lit).length();
					return lit;
				}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(st, i); // 空串时 Double.valueOf 抛出 NumberFormatException
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';)
				if (c != '\\')
					sb.append(c);
				else if ((c = s.charAt(i++)) == 'u')
					sb.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
				else
					sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			return sb.toString();
		}

		int ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			return i;
		}

		/** 跳过空白后若下一个字符是c则吃掉它 */
		boolean skip(char c) {
			boolean hit = ws() < s.length() && s.charAt(i) == c;
			i += hit ? 1 : 0;
			return hit;
		}

		void expect(char c) {
			if (!skip(c))
				throw new IllegalStateException("bad JSON at " + i + ": expected '" + c + "'");
		}
	}
}
