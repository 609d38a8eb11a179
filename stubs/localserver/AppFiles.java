package localserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * Stand-in for the community's app files and its upload server: the app page's download button
 * (a redirect to the SDK's download-manager command), the APKs of the seed's {@code downloadApps}
 * (a small APK-like zip generated per app and kept; none for a withdrawn app) served with Range,
 * their icons, the download manager's finished-download report, the page's picture button (a
 * redirect to the SDK's data-uploader command) and the multipart picture upload. What it received
 * is kept in {@link #finishedReports} and {@link #uploads}.
 */
public final class AppFiles {

	/** One stored upload: its id, its text fields and its picture. */
	public static final class Upload {
		public final int uniqueId;
		public final Map<String, String> fields;
		public final String fileName;
		public final String fileType;
		public final byte[] file;

		Upload(int uniqueId, Map<String, String> fields, Part picture) {
			this.uniqueId = uniqueId;
			this.fields = fields;
			this.fileName = picture.fileName;
			this.fileType = picture.type;
			this.file = picture.content;
		}
	}

	/** One part of a multipart form. */
	static final class Part {
		String name;
		String fileName;
		String type;
		byte[] content;

		String text() {
			return new String(content, StandardCharsets.UTF_8);
		}
	}

	static final String APK_TYPE = "application/vnd.android.package-archive";

	private static final Map<String, byte[]> apks = new ConcurrentHashMap<String, byte[]>();
	/** Each finished-download report's query, oldest first. */
	public static final List<Map<String, String>> finishedReports = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
	private static final AtomicInteger nextUploadId = new AtomicInteger(5001);

	/** A download stopped part way: where, and how it goes on once released. */
	private static final class Hold {
		final int after;
		final CountDownLatch released = new CountDownLatch(1);
		volatile boolean breakOff;

		Hold(int after) {
			this.after = after;
		}
	}

	private static Hold nextHold;
	private static Hold hold;

	private AppFiles() {
	}

	/** The APK file the server keeps for a package. */
	public static byte[] apk(String packageName) {
		return apks.get(packageName);
	}

	/**
	 * The next APK download stops after this many bytes until {@link #releaseHeldDownload}: it
	 * then goes on, or breaks off as when the network fails.
	 */
	public static synchronized void holdNextDownload(int bytes) {
		nextHold = new Hold(bytes);
	}

	public static synchronized void releaseHeldDownload(boolean breakOff) {
		hold.breakOff = breakOff;
		hold.released.countDown();
	}

	static void register(LocalServer server) {
		final Data data = server.data;
		JSONArray apps = data.seed.optJSONArray("downloadApps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			final JSONObject app = apps.optJSONObject(i);
			final String pkg = app.optString("package");
			if (!app.optBoolean("withdrawn")) {
				apks.computeIfAbsent(pkg, k -> makeApk(app));
				server.route("/apk/" + pkg + ".apk", r -> apkReply(apks.get(pkg), r.header("range")));
			}
			server.route("/icon/" + pkg + ".png", r -> new Reply(200, "image/png", icon(pkg)));
		}
		server.route("/_app_download", r -> {
			JSONObject app = app(data, r.query.get("app_id"));
			if (app == null) {
				return Reply.text(404, "text/plain", "no such app");
			}
			String base = "http://" + r.header("host");
			String pkg = app.optString("package");
			return Reply.redirect("ngcore:///download_manager?url="
					+ SessionPages.encode(base + "/apk/" + pkg + ".apk?affcode=" + app.optString("affcode"))
					+ "&appId=" + app.optLong("appId") + "&appName=" + SessionPages.encode(app.optString("name"))
					+ "&iconUrl=" + SessionPages.encode(base + "/icon/" + pkg + ".png"));
		});
		server.route("/_downloadmanager_finished", r -> {
			finishedReports.add(r.query);
			int count = 0;
			synchronized (finishedReports) {
				for (Map<String, String> report : finishedReports) {
					count += report.get("app_id").equals(r.query.get("app_id")) ? 1 : 0;
				}
			}
			return Reply.json(new JSONObject().put("app_id", r.query.get("app_id")).put("downloads", count));
		});
		server.route("/_upload_pic", r -> {
			StringBuilder command = new StringBuilder("ngcore:///data_uploader?type=1&cb=onPicUploaded&upload_url=")
					.append(SessionPages.encode("http://" + r.header("host") + "/_data_upload"));
			for (Map.Entry<String, String> field : r.query.entrySet()) {
				command.append('&').append(SessionPages.encode(field.getKey())).append('=')
						.append(SessionPages.encode(field.getValue()));
			}
			return Reply.redirect(command.toString());
		});
		server.route("/_data_upload", r -> upload(data, r));
	}

	private static JSONObject app(Data data, String appId) {
		JSONArray apps = data.seed.optJSONArray("downloadApps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			if (String.valueOf(apps.optJSONObject(i).optLong("appId")).equals(appId)) {
				return apps.optJSONObject(i);
			}
		}
		return null;
	}

	/** The whole file, or with a Range header {@code bytes=from-[to]} that part of it (206). */
	private static Reply apkReply(byte[] apk, String range) {
		Reply reply;
		if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
			String[] spec = range.substring(6).split("-", -1);
			int from = Integer.parseInt(spec[0].trim());
			int to = spec[1].trim().isEmpty() ? apk.length - 1 : Math.min(Integer.parseInt(spec[1].trim()), apk.length - 1);
			if (from > to) {
				return Reply.text(416, "text/plain", "").with("Content-Range", "bytes */" + apk.length);
			}
			reply = new Reply(206, APK_TYPE, Arrays.copyOfRange(apk, from, to + 1))
					.with("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
		} else {
			reply = new Reply(200, APK_TYPE, apk);
		}
		synchronized (AppFiles.class) {
			if (nextHold != null && nextHold.after < reply.body.length) {
				final Hold h = hold = nextHold;
				final byte[] body = reply.body;
				reply.writer = out -> {
					out.write(body, 0, h.after);
					out.flush();
					try {
						h.released.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if (!h.breakOff) {
						out.write(body, h.after, body.length - h.after);
					}
				};
			}
			nextHold = null;
		}
		return reply.with("Accept-Ranges", "bytes");
	}

	/** A zip laid out as an APK: a manifest naming the package and version, and code of the app's size. */
	private static byte[] makeApk(JSONObject app) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + app.optString("package") + "\" versionCode=\"" + app.optInt("versionCode")
					+ "\" versionName=\"" + app.optString("versionName") + "\"/>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("classes.dex"));
			byte[] code = new byte[app.optInt("size")];
			new Random(app.optString("package").hashCode()).nextBytes(code);
			zip.write(code);
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 48x48 PNG in a colour of the package's own. */
	private static byte[] icon(String pkg) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(pkg.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Stores a picture upload of a seed user and answers with the request's {@code req_id}, a
	 * result code (0 stored, 1 no picture, 2 unknown user), a text and the new upload's id.
	 */
	private static Reply upload(Data data, Request r) throws Exception {
		Map<String, Part> parts = parseMultipart(r);
		Part reqId = parts.get("req_id");
		Part user = parts.get("user_id");
		Part picture = parts.get("pic_file");
		JSONObject reply = new JSONObject().put("req_id", reqId == null ? "" : reqId.text());
		if (user == null || data.user(user.text()) == null) {
			return Reply.json(reply.put("result_code", 2).put("result_text", "用户不存在"));
		}
		if (picture == null || picture.fileName == null || picture.content.length == 0) {
			return Reply.json(reply.put("result_code", 1).put("result_text", "没有图片"));
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Part part : parts.values()) {
			if (part.fileName == null) {
				fields.put(part.name, part.text());
			}
		}
		Upload upload = new Upload(nextUploadId.getAndIncrement(), fields, picture);
		uploads.add(upload);
		return Reply.json(reply.put("result_code", 0).put("result_text", "上传成功").put("unique_id", upload.uniqueId));
	}

	/** The parts of a multipart/form-data body by name (text parts are read as UTF-8). */
	static Map<String, Part> parseMultipart(Request r) throws IOException {
		String type = r.header("content-type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			throw new IOException("not a multipart form: " + type);
		}
		String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] body = r.bodyBytes;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 1 < body.length && body[at + delimiter.length] != '-') {
			int headersStart = at + delimiter.length + 2;
			int headersEnd = indexOf(body, blank, headersStart);
			int next = indexOf(body, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				throw new IOException("broken multipart form");
			}
			Part part = new Part();
			for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8)
					.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					part.name = parameter(line, "name");
					part.fileName = parameter(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.type = line.substring(13).trim();
				}
			}
			part.content = Arrays.copyOfRange(body, headersEnd + blank.length, next - 2);
			parts.put(part.name, part);
			at = next;
		}
		return parts;
	}

	private static String parameter(String header, String name) {
		for (String item : header.split(";")) {
			int eq = item.indexOf('=');
			if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(name)) {
				return item.substring(eq + 1).trim().replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
