/*
 * Checks HttpTool's two readers against file: URLs made from temporary files, so no server is
 * needed: byte downloads must be exact, empty or null, and list downloads must split pairs or give
 * null when blank.
 */
package lanrifen.convertion.applet.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String urlOf(String body) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), body.getBytes("UTF-8"));
		return f.toURI().toString();
	}

	@Test
	public void downloadBytesGivesTheWholeBodyOrNull() throws Exception {
		HttpTool tool = new HttpTool();
		// The non-ASCII character encodes to two bytes, which must come back unchanged.
		assertArrayEquals("x\u00ffy".getBytes("UTF-8"), tool.downloadBytes(urlOf("x\u00ffy")));
		assertArrayEquals(new byte[0], tool.downloadBytes(urlOf("")));
		// A file that does not exist must give null rather than an empty array.
		assertNull(tool.downloadBytes(new File(tmp.getRoot(), "missing").toURI().toString()));
	}

	@Test
	public void downloadListSplitsPairsOrGivesNullOnBlank() throws Exception {
		HttpTool tool = new HttpTool();
		assertArrayEquals(new String[][] { { "a", "1" }, { "b", "2" } },
				tool.downloadList(urlOf("a#1;b#2")));
		assertNull(tool.downloadList(urlOf(" \n")));
	}

}
