/*
 * Works from memory. Each upload is parsed from the raw multipart body and kept in a list, and its
 * index becomes the out/<n>/ segment of the URLs it answers. Every big-k request renders its image
 * again from the kept upload. Uploads are only ever added while the server runs. An unknown path
 * or index gives 404, and an exception while uploading or rendering gives 400 with the exception's
 * text.
 */
package processserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the image-processing server behind NetProcess, which cannot be had here: the JDK's
 * own HTTP server and ImageIO, on loopback. Both pages take SendImage's multipart upload (the
 * picture, width and height) and make nine variants of the picture, eight steps of brightness
 * and, last, the picture unprocessed.
 * uploadfile2.php answers the url of a PNG mosaic of the nine, each width x height, in a 3x3 grid;
 * its name holds big-0, and big-k (k 1 to 9) serves variant k at the picture's own size.
 * uploadfile.php answers nine urls, one a line, big-0 to big-8, each variant at width x height.
 * Start: java stubs/processserver/ProcessServer.java [port]
 */
public class ProcessServer {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern VARIANT = Pattern.compile(".*/out/(\\d+)/big-(\\d+)\\.png");

	private final HttpServer server;
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

	private static class Upload {
		BufferedImage picture; // as RGB
		int width, height;
		boolean mosaic;
	}

	public static void main(String[] args) throws IOException {
		ProcessServer s = new ProcessServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Processing server stand-in: -Dmpp.server=" + s.base());
	}

	public ProcessServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address for the setting mpp.server. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/~user/mpp/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		try {
			Matcher m = VARIANT.matcher(path);
			if (path.endsWith("/uploadfile2.php") || path.endsWith("/uploadfile.php")) {
				body = upload(ex, path).getBytes(StandardCharsets.UTF_8);
			} else if (m.matches() && Integer.parseInt(m.group(1)) < uploads.size()) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(picture(uploads.get(Integer.parseInt(m.group(1))), Integer.parseInt(m.group(2))), "png", png);
				body = png.toByteArray();
			} else {
				status = 404;
				body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Keeps the upload and answers the url(s) of its pictures. */
	private String upload(HttpExchange ex, String path) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String data = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		Upload up = new Upload();
		for (int at = data.indexOf(boundary), next; at >= 0 && (next = data.indexOf(boundary, at + 1)) > 0; at = next) {
			String part = data.substring(at + boundary.length() + 2, next - 2);
			int head = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(part.substring(0, head));
			if (part.substring(0, head).contains("filename="))
				up.picture = ImageIO.read(new ByteArrayInputStream(part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1)));
			else if (name.find())
				fields.put(name.group(1), part.substring(head + 4));
		}
		if (up.picture == null)
			throw new IOException("no picture in the upload");
		up.picture = scale(up.picture, up.picture.getWidth(), up.picture.getHeight());
		up.width = Integer.parseInt(fields.get("width"));
		up.height = Integer.parseInt(fields.get("height"));
		up.mosaic = path.endsWith("/uploadfile2.php");
		uploads.add(up);
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1)
				+ "out/" + (uploads.size() - 1) + "/big-";
		if (up.mosaic)
			return url + "0.png";
		StringBuilder urls = new StringBuilder();
		for (int k = 0; k < 9; k++)
			urls.append(url).append(k).append(".png\n");
		return urls.toString();
	}

	/** big-k of an upload: see the class comment. */
	private static BufferedImage picture(Upload up, int k) {
		if (!up.mosaic)
			return scale(variant(up.picture, k), up.width, up.height);
		if (k > 0)
			return variant(up.picture, k - 1);
		BufferedImage mosaic = new BufferedImage(3 * up.width, 3 * up.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = mosaic.createGraphics();
		for (int i = 0; i < 9; i++)
			g.drawImage(variant(up.picture, i), (i % 3) * up.width, (i / 3) * up.height, up.width, up.height, null);
		g.dispose();
		return mosaic;
	}

	/** Variant i (0 to 8): brightness 0.3 + 0.2 i for i below 8, and 8 the picture unprocessed. */
	private static BufferedImage variant(BufferedImage picture, int i) {
		if (i < 0 || i > 8)
			throw new IllegalArgumentException("no variant " + i);
		return i == 8 ? picture : new RescaleOp(0.3f + 0.2f * i, 0, null).filter(picture, null);
	}

	private static BufferedImage scale(BufferedImage picture, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(picture, 0, 0, w, h, null);
		g.dispose();
		return out;
	}
}
