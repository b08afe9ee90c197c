/*
 * Drives DownloadRun against an in-process HTTP server on a free localhost port that answers every
 * request with the current body and records each query string. Tests cover merging a generated
 * Word template, a full run writing the merged file, the error codes shown in the label,
 * cancelling before start, and reading text from DOM elements. run() is called directly on the
 * test thread, so the label and button fields can be checked as soon as it returns.
 */
package lanrifen.convertion.applet.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

public class DownloadRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private byte[] body;
	private List<String> queries = new ArrayList<String>();
	private JLabel label = new JLabel();
	private JButton btnDownload = new JButton();
	private JButton btnCancel = new JButton();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// A length of -1 tells HttpServer there is no body, which is how an empty array is
			// answered.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/doc";
	}

	private DownloadRun downloadRun(String number) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("nombre", "Ana");
		map.put("monto", "5");
		DownloadRun run = new DownloadRun();
		run.setDownloadFileUrl(url());
		run.setJsessionid("s1");
		run.setDir(new File(tmp.getRoot(), "d").getPath());
		run.setTipoTemplate("a.docx");
		run.setNumber(number);
		run.setMapaXMLTags(map);
		run.setLblPrintMessage(label);
		run.setBtnDownload(btnDownload);
		run.setBtnCancel(btnCancel);
		return run;
	}

	private byte[] template() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// Each field sits in its own paragraph; the second shares its run with other text.
		doc.createParagraph().createRun().setText("«nombre»");
		doc.createParagraph().createRun().setText("Total: «monto»");
		File f = tmp.newFile("template.docx");
		FileOutputStream out = new FileOutputStream(f);
		doc.write(out);
		out.close();
		return Files.readAllBytes(f.toPath());
	}

	private List<String> texts(File docx) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (XWPFParagraph p : new XWPFDocument(new FileInputStream(docx)).getParagraphs()) {
			texts.add(p.getText());
		}
		return texts;
	}

	@Test
	public void mergeReplacesWholeFieldRunsOnly() throws Exception {
		template();
		File out = new File(tmp.getRoot(), "out.docx");
		DownloadRun run = downloadRun("7");
		assertTrue(run.mergeAndConvertionToWord(tmp.getRoot() + "/template.docx", out.getPath()));
		// Only a run equal to a whole field is replaced: "«nombre»" becomes "Ana" while "Total:
		// «monto»" stays, although monto is in the map.
		assertEquals(Arrays.asList("Ana", "Total: «monto»"), texts(out));
		assertFalse(run.mergeAndConvertionToWord(tmp.getRoot() + "/missing.docx", out.getPath()));
	}

	@Test
	public void runDownloadsTheTemplateAndWritesTheMergedFile() throws Exception {
		body = template();
		downloadRun("7").run();
		// One request, carrying the session and template name as query parameters.
		assertEquals(Arrays.asList("jsessionid=s1&tipoTemplate=a.docx"), queries);
		// The expected name is the directory path, a backslash, the number and .docx; the second
		// case checks that a dot in the directory does not change that name.
		assertEquals(Arrays.asList("Ana", "Total: «monto»"), texts(new File(tmp.getRoot(), "d\\7.docx")));

		DownloadRun dotted = downloadRun("8");
		dotted.setDir(new File(tmp.getRoot(), "d.e").getPath());
		dotted.run();
		assertEquals(Arrays.asList("Ana", "Total: «monto»"), texts(new File(tmp.getRoot(), "d.e\\8.docx")));
	}

	@Test
	public void runShowsEachErrorAndKeepsTheButtons() throws Exception {
		body = "KO".getBytes();
		downloadRun("7").run();
		// A "KO" body gives code 2, a number with a path step gives code 3 and writes nothing, and
		// a stopped server gives code 1; each message carries the template name in brackets.
		assertTrue(label.getText().contains(":2:[a.docx]"));

		body = "data".getBytes();
		downloadRun("../x").run();
		assertTrue(label.getText().contains(":3:[a.docx]"));
		assertEquals(0, tmp.getRoot().list().length);

		server.stop(0);
		downloadRun("7").run();
		assertTrue(label.getText().contains(":1:[a.docx]"));
		assertTrue(btnDownload.isEnabled() && btnCancel.isEnabled());
	}

	@Test
	public void cancelBeforeStartDownloadsNothing() {
		DownloadRun run = downloadRun("7");
		run.setCancel(true);
		run.run();
		// With cancel set first, no request is sent and the label keeps its initial empty text.
		assertTrue(queries.isEmpty());
		assertEquals("", label.getText());
	}

	@Test
	public void characterDataComesFromTheFirstChildOnly() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element text = doc.createElement("a");
		text.appendChild(doc.createTextNode("uno"));
		Element nested = doc.createElement("b");
		nested.appendChild(doc.createElement("c"));
		// Only the first child counts: a text child gives its data, an element child gives an
		// empty string.
		assertEquals("uno", DownloadRun.getCharacterDataFromElement(text));
		assertEquals("", DownloadRun.getCharacterDataFromElement(nested));
	}

}
