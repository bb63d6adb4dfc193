/*
 * Builds a multipart/form-data POST by hand. Call addTextParameter and setFileInputStream before
 * send(). send() writes the text fields in the order they were added, then the picture part, then
 * the closing boundary, and reads the whole reply into memory.
 */
package mpp.mpp2010.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts the text parameters and one picture to url as multipart/form-data; send() answers the
 * reply's body.
 */
public class SendImage {
	private static final String BOUNDARY = "----mpp2010boundary";
	private String url;
	private FileInputStream fin;
	/**
	 * LinkedHashMap keeps the order in which fields were added; adding a name again replaces its
	 * value but keeps its first position.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public SendImage(String _url) {
		url = _url;
	}

	public void setFileInputStream(FileInputStream _fin) {
		fin = _fin;
	}

	public void addTextParameter(String name, String value) {
		params.put(name, value);
	}

	public byte[] send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> p : params.entrySet()) {
			// writeBytes writes only the low eight bits of each char, so only Latin-1 names and
			// values arrive unchanged.
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
					+ "\"\r\n\r\n" + p.getValue() + "\r\n");
		}
		// The file part always has the field name uploadedfile and the file name mpp_pic.png,
		// whatever the stream holds.
		out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"mpp_pic.png\""
				+ "\r\nContent-Type: application/octet-stream\r\n\r\n");
		// fin is read to its end and closed here, so each stream serves a single send.
		copy(fin, out);
		fin.close();
		out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		out.close();
		// For an HTTP error status, getInputStream throws IOException instead of returning the
		// error body.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		copy(in, reply);
		in.close();
		conn.disconnect();
		return reply.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
	}
}
