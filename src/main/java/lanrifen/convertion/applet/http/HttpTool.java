/*
 * Fetches a URL's body as bytes and parses a semicolon and hash separated list from it.
 * downloadList builds on downloadBytes, and both report every failure by returning null rather
 * than throwing.
 */
package lanrifen.convertion.applet.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HttpTool {

	public byte[] downloadBytes(String url) {

		byte[] b = null;

		try {
			URL ur = new URL(url);
			InputStream is = ur.openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Reads one byte at a time until read() returns -1 at end of stream, copying each byte
			// into the growable buffer.
			for (int oneChar; (oneChar = is.read()) != -1;) {

				bos.write(oneChar);
			}

			is.close();
			b = bos.toByteArray();
		} catch (Exception e) {
			// Any failure, such as a malformed URL or an I/O error, is printed and becomes a null
			// result.
			e.printStackTrace();
			return null;
		}

		return b;
	}

	/**
	 * Parses "a#1;b#2" into {{"a","1"},{"b","2"}}. Returns null when the download fails, the
	 * body is blank or an entry has no value after '#'.
	 */
	public String[][] downloadList(String url) {

		System.out.println(" downloadList (url) " + url);

		String array[][] = null;
		byte[] b = downloadBytes(url);

		if (b == null)
			return null;

		// The bytes are decoded with the platform default charset.
		String txt = new String(b);
		if (txt.trim().length() == 0)
			return null;

		// A trailing ';' adds no row, because split drops trailing empty strings; "a#1;" gives one
		// row.
		String tmp1[] = txt.split(";");
		array = new String[tmp1.length][2];

		for (int i = 0; i < tmp1.length; i++) {
			String[] tmp2 = tmp1[i].split("#");
			if (tmp2.length < 2)
				return null;
			array[i][0] = tmp2[0];
			array[i][1] = tmp2[1];
		}

		return array;
	}

}
