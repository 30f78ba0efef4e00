/*
 * Stand-in for the forum's web service, which can't be had here: a small working server, in
 * memory, on the JDK alone. It serves what ForumCore and PostShowActivity call:
 *   POST /3G/forumtt4.php         thread lists: a forum number, "lt", "lp", "k_<word>", "u_<name>", "a_<name>"
 *   POST /3G/threadtt_page.php    one page of a thread's posts
 *   POST /3G/new_thread_pic.php   a new thread, multipart, with an optional picture (userfile)
 *   POST /3G/new_reply_pic.php    a reply, multipart, with an optional picture and score
 *   GET  /forum/<uploadfp>        a stored picture
 * Dates are Unix seconds; pages are 0-based, 20 to a page. Sign-in is not rebuilt: passwords
 * are not checked.
 *
 * Alone: java stubs/ForumServer.java <port>   (serves on 127.0.0.1 and prints its base URL)
 * In tests: ForumServer.start(0), then WujiForum.ttUrl = base() + "/3G/".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {
	static final int PAGE = 20;

	static class Post {
		int pid, userid, dateline, score, step;
		String username, content, uploadfp = "";
	}

	static class Topic {
		int tid, views, sumscore, lastpid;
		String fid, title;
		List<Post> posts = new ArrayList<>();
	}

	private final HttpServer http;
	private final List<Topic> threads = new ArrayList<>();
	private final Map<String, Integer> userids = new HashMap<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private int lastTid, lastPid;

	private ForumServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static ForumServer start(int port) throws IOException {
		return new ForumServer(port);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])).base());
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Stores a thread and its first post; answers its tid, or 0 when the title or content is empty. */
	public synchronized int newThread(String username, String fid, String title, String content, String filename, byte[] pic) {
		if (title.isEmpty() || content.isEmpty())
			return 0;
		Topic t = new Topic();
		t.tid = ++lastTid;
		t.fid = fid;
		t.title = title;
		threads.add(t);
		addPost(t, username, content, filename, pic);
		return t.tid;
	}

	/** Stores a reply; answers its pid, or 0 for an unknown thread or empty content. */
	public synchronized int newReply(String username, int tid, String content, boolean scored, int score, String filename, byte[] pic) {
		Topic t = thread(tid);
		if (t == null || content.isEmpty())
			return 0;
		Post p = addPost(t, username, content, filename, pic);
		if (scored) {
			p.score = score;
			t.sumscore += score;
		}
		return p.pid;
	}

	private Post addPost(Topic t, String username, String content, String filename, byte[] pic) {
		Post p = new Post();
		p.pid = ++lastPid;
		p.username = username;
		p.userid = userids.computeIfAbsent(username, name -> userids.size() + 1);
		p.content = content;
		p.dateline = (int) (System.currentTimeMillis() / 1000);
		p.step = t.posts.size() + 1;
		if (pic != null) {
			p.uploadfp = "upload/" + p.pid + "_" + filename;
			pictures.put(p.uploadfp, pic);
		}
		t.posts.add(p);
		t.lastpid = p.pid;
		return p;
	}

	private Topic thread(int tid) {
		for (Topic t : threads)
			if (t.tid == tid)
				return t;
		return null;
	}

	private synchronized String threadList(String fid, int page) {
		Predicate<Topic> keep;
		Comparator<Topic> order = Comparator.comparingInt(t -> -t.lastpid);
		if (fid.equals("lt") || fid.equals("lp")) {
			keep = t -> true;
			if (fid.equals("lt"))
				order = Comparator.comparingInt(t -> -t.tid);
		} else if (fid.startsWith("k_")) {
			keep = t -> t.title.contains(fid.substring(2));
		} else if (fid.startsWith("u_")) {
			keep = t -> t.posts.get(0).username.equals(fid.substring(2));
		} else if (fid.startsWith("a_")) {
			keep = t -> t.posts.stream().skip(1).anyMatch(p -> p.username.equals(fid.substring(2)));
		} else {
			keep = t -> t.fid.equals(fid);
		}
		List<String> items = new ArrayList<>();
		threads.stream().filter(keep).sorted(order).skip((long) page * PAGE).limit(PAGE).forEach(t -> {
			Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
			items.add(json("threadid", t.tid, "title", t.title, "postusername", first.username,
					"lastposter", last.username, "lastpost", last.dateline, "dateline", first.dateline,
					"replycount", t.posts.size() - 1, "views", t.views, "sumscore", t.sumscore, "elite", 0));
		});
		return "[" + String.join(",", items) + "]";
	}

	private synchronized String postList(int tid, int page, int order, int nopic, int uid) {
		Topic t = thread(tid);
		if (t == null)
			return "[]";
		t.views++;
		List<Post> posts = new ArrayList<>(t.posts);
		if (order == 1)
			Collections.reverse(posts);
		List<String> items = new ArrayList<>();
		posts.stream().filter(p -> uid == 0 || p.userid == uid).skip((long) page * PAGE).limit(PAGE).forEach(p -> {
			String content = p.content.replace("\n", "<br/>");
			if (!p.uploadfp.isEmpty() && nopic != 1)
				content += "<br/><img src=\"../forum/" + p.uploadfp + "\"/>";
			String quote = "[quote=" + p.username + "]" + p.content + "[/quote]\n";
			items.add(json("postid", p.pid, "content", content, "username", p.username, "userid", p.userid,
					"dateline", p.dateline, "uploadfp", p.uploadfp, "score", p.score, "step", p.step,
					"quote", quote.replace('\n', '~')));
		});
		return "[" + String.join(",", items) + "]";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] answer;
		int status = 200;
		try {
			if (path.startsWith("/forum/")) {
				synchronized (this) {
					answer = pictures.get(path.substring("/forum/".length()));
				}
				if (answer == null) {
					status = 404;
					answer = new byte[0];
				}
			} else {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				Map<String, byte[]> form = new HashMap<>();
				Map<String, String> files = new HashMap<>();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data"))
					multipart(type, ex.getRequestBody().readAllBytes(), form, files);
				String json;
				switch (path) {
				case "/3G/forumtt4.php":
					json = threadList(q.get("fid"), Integer.parseInt(q.get("page")));
					break;
				case "/3G/threadtt_page.php":
					json = postList(Integer.parseInt(q.get("tid")), Integer.parseInt(q.get("page")),
							Integer.parseInt(q.get("order")), Integer.parseInt(q.get("nopic")),
							Integer.parseInt(q.get("uid")));
					break;
				case "/3G/new_thread_pic.php": {
					String title = text(form, "title", true), content = text(form, "content", true);
					int tid = newThread(text(form, "username", true), text(form, "fid", false), title, content,
							files.get("userfile"), form.get("userfile"));
					json = json("tid", tid, "message", tid > 0 ? "发表成功" : title.isEmpty() ? "标题不能为空" : "内容不能为空");
					break;
				}
				case "/3G/new_reply_pic.php": {
					int tid = Integer.parseInt(text(form, "tid", false));
					String content = text(form, "content", true);
					int pid = newReply(text(form, "username", true), tid, content, text(form, "scored", false).equals("1"),
							Integer.parseInt(text(form, "score", false)), files.get("userfile"), form.get("userfile"));
					json = json("pid", pid, "message", pid > 0 ? "回复成功" : content.isEmpty() ? "内容不能为空" : "主题不存在");
					break;
				}
				default:
					status = 404;
					json = "";
				}
				answer = json.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** A text field of the form; the app URL-encodes username, title and content. */
	private static String text(Map<String, byte[]> form, String name, boolean encoded) {
		String value = new String(form.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8);
		return encoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value;
	}

	/** Splits a multipart/form-data body into fields; a part with a filename also goes into files. */
	private static void multipart(String type, byte[] body, Map<String, byte[]> form, Map<String, String> files) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
		// ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\""), filename = Pattern.compile("filename=\"([^\"]*)\"");
		for (String part : all.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			Matcher n = name.matcher(headers), f = filename.matcher(headers);
			if (!n.find())
				continue;
			// The first of two same-named fields is kept.
			form.putIfAbsent(n.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			if (f.find())
				files.put(n.group(1), f.group(1));
		}
	}

	/** A JSON object from name, value pairs: numbers stay numbers, the rest become strings. */
	private static String json(Object... pairs) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			s.append(i == 0 ? "" : ",").append(string(pairs[i].toString())).append(':');
			s.append(pairs[i + 1] instanceof Number ? pairs[i + 1].toString() : string(pairs[i + 1].toString()));
		}
		return s.append('}').toString();
	}

	private static String string(String value) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : value.toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}
}
