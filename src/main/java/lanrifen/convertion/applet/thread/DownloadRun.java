/*
 * Worker thread that downloads a Word template over HTTP and writes it into a local directory. It
 * then replaces placeholder text with values from a tag map, saves the merged copy under a name
 * built from number, and opens it with the desktop handler. The caller sets the URLs, session id,
 * template name, number, directory, tag map, label and buttons through the setters before start(),
 * as run() reads them directly. run() drives these steps in order, mergeAndConvertionToWord does
 * the substitution and returns success, and every outcome is shown in lblPrintMessage.
 */
package lanrifen.convertion.applet.thread;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lanrifen.convertion.applet.http.HttpTool;

public class DownloadRun extends Thread {
	/**
	 * Maps a placeholder name to its replacement text; keys and values are cast to String during
	 * the merge.
	 */
	private HashMap mapaXMLTags;
	private String downloadFileUrl = null;
	private String sendStatusUrl = null;
	private String jsessionid = null;
	private JProgressBar pbGlobal = null;
	private JLabel lblGlobalMon = null;
	private JLabel lblPrintMessage = null;
	private String dir = null;
	private JButton btnDownload = null;
	private JButton btnCancel = null;
	/**
	 * Read only once, at the start of run(); setting it later does not stop work already under
	 * way.
	 */
	private boolean cancel = false;
	private String tipoTemplate = "";
	private String tipoDocumento = "NuevoWord.docx";
	private String size = "";
	private String xmlWordMege;
	private String number;

	public void run() {

		HttpTool httpTool = new HttpTool();
		String pathCurrentFile = "";
		// Cancellation takes effect only before any network request is made.
		if (isCancel()) {
			return;
		}

		try {

			System.out.println(" tipoTemplate " + tipoTemplate);
			System.out.println(" size " + size);
			System.out.println(" File download " + downloadFileUrl
					+ "?jsessionid=" + jsessionid + "&tipoTemplate="
					+ tipoTemplate);
			// The query string is built by concatenation, e.g.
			// ".../get?jsessionid=abc&tipoTemplate=a.docx".
			byte[] b = httpTool.downloadBytes(downloadFileUrl + "?jsessionid="
					+ jsessionid + "&tipoTemplate=" + tipoTemplate);

			if (b == null) {
				lblPrintMessage
						.setText("No fue posible descargar documento:1:["
								+ tipoTemplate + "] reinicie proceso.");
				return;
			} else if (b.length == 2) {
				String str = new String(b);
				if (str.equals("KO")) {
					lblPrintMessage
							.setText("No fue posible descargar documento:2:["
									+ tipoTemplate + "] reinicie proceso.");
					return;
				}
			}

			// Both names become file names inside dir, so they are checked before anything is
			// written; a rejection ends in the catch below with code 3.
			checkFileName(tipoTemplate);
			checkFileName(number);

			System.out.println(getDir() + "\\" + tipoTemplate);
			pathCurrentFile = getDir() + "\\" + tipoTemplate;

			System.out.println(" pathCurrentFile " + pathCurrentFile);
			// The output keeps the text between the first and second dot of the template name as
			// its extension. With dir "C:\tmp", template "a.docx" and number "7", it is
			// "C:\tmp\7.docx".
			String[] vals = tipoTemplate.split("\\.");
			String pathWordFile = getDir() + "\\" + number + "." + vals[1];

			System.out.println(" pathWordFile " + pathWordFile);
			// grabo una imagen .docx en el disco
			File templateWordFile = new File(pathCurrentFile);

			FileOutputStream fos = new FileOutputStream(templateWordFile);
			fos.write(b);
			fos.close();

			// generar word un xml segun matriz de doctags

			if (!mergeAndConvertionToWord(pathCurrentFile, pathWordFile)) {
				throw new IOException("No se pudo generar " + pathWordFile);
			}

			// OPEN FILE
			Desktop desktop = null;
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
			}

			File docFile = new File(pathWordFile);
			desktop.open(docFile);
		} catch (Exception e) {
			e.printStackTrace();
			lblPrintMessage
					.setText("No fue posible descargar el documento:3:["
							+ tipoTemplate + "] reinicie proceso.");
			return;
		}

		// The buttons are disabled only on success; every error path returns before this point.
		lblPrintMessage.setText(" Finalizo el proceso ");
		btnDownload.setEnabled(false);
		btnCancel.setEnabled(false);

	}

	/**
	 * Rejects null, empty, "." and "..", and any name holding '/', '\' or ':'; "a.docx" passes,
	 * "..\x" fails.
	 */
	private static void checkFileName(String name) throws IOException {
		if (name == null || name.length() == 0 || name.equals(".")
				|| name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
			throw new IOException("Nombre de archivo no valido: " + name);
		}
	}

	/**
	 * Returns the first child's data when that child is character data (text, CDATA or comment),
	 * otherwise ""; only the first child is read, so text split over several children is cut
	 * short.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	/**
	 * Loads the template with Apache POI and walks every text element of every run in each body
	 * paragraph. An element whose whole text equals «key» is replaced by that key's value.
	 * Matching is exact, so a placeholder split across runs or mixed with other text stays as it
	 * is. Returns true only once the merged document has been written; any exception is printed
	 * and yields false.
	 */
	@SuppressWarnings("resource")
	public boolean mergeAndConvertionToWord(String pathLocalTemplateFile,
			String pathLocalWordFile) {

		System.out.println("  mergeAndConvertionToWord ..... ");

		boolean ret = false;

		try {

			InputStream fs = new FileInputStream(pathLocalTemplateFile);
			XWPFDocument document = new XWPFDocument(fs);

			for (int i = 0; i < document.getParagraphs().size(); i++) {

				XWPFParagraph paragraph = document.getParagraphs().get(i);

				CTP ctp = paragraph.getCTP();
				for (int j = 0; j < ctp.getRArray().length; ++j) {
					CTR run = paragraph.getCTP().getRArray()[j];
					for (int k = 0; k < run.getTArray().length; ++k) {
						CTText text = run.getTArray()[k];

						// Each map entry is compared with the current text, so after a replacement
						// the remaining keys are compared against the new value.
						Iterator iterator = mapaXMLTags.keySet().iterator();
						while (iterator.hasNext()) {

							String key = (String) iterator.next();
							System.out.println("key " + key);
							String value = (String) mapaXMLTags.get(key);
							System.out.println("value " + value);
							System.out.println(key + ":" + value);
							// With map {name=Value}, an element "«name»" becomes "Value", while
							// "Dear «name»" is left unchanged.
							if (text.getStringValue().equals("«" + key + "»")) {
								text.setStringValue(value);
							}
						}
					}
				}
			}

			// The result goes to a separate path, so the downloaded template file stays as it was
			// written.
			document.write(new FileOutputStream(pathLocalWordFile));
			ret = true;

		} catch (Exception e) {
			e.printStackTrace();

		} 

		return ret;
	}

	public String getDownloadFileUrl() {
		return downloadFileUrl;
	}

	public void setDownloadFileUrl(String downloadFileUrl) {
		this.downloadFileUrl = downloadFileUrl;
	}

	public String getJsessionid() {
		return jsessionid;
	}

	public void setJsessionid(String jsessionid) {
		this.jsessionid = jsessionid;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public JProgressBar getPbGlobal() {
		return pbGlobal;
	}

	public void setPbGlobal(JProgressBar pbGlobal) {
		this.pbGlobal = pbGlobal;
	}

	public JButton getBtnDownload() {
		return btnDownload;
	}

	public void setBtnDownload(JButton btnDownload) {
		this.btnDownload = btnDownload;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public JButton getBtnCancel() {
		return btnCancel;
	}

	public void setBtnCancel(JButton btnCancel) {
		this.btnCancel = btnCancel;
	}

	public JLabel getLblGlobalMon() {
		return lblGlobalMon;
	}

	public void setLblGlobalMon(JLabel lblGlobalMon) {
		this.lblGlobalMon = lblGlobalMon;
	}

	public String getSendStatusUrl() {
		return sendStatusUrl;
	}

	public void setSendStatusUrl(String sendStatusUrl) {
		this.sendStatusUrl = sendStatusUrl;
	}

	/**
	 * lblPrintMessage must be set before this is called.
	 */
	public void clearMsgPrintMessage() {
		lblPrintMessage.setText("");
	}

	public JLabel getLblPrintMessage() {
		return lblPrintMessage;
	}

	public void setLblPrintMessage(JLabel lblPrintMessage) {
		this.lblPrintMessage = lblPrintMessage;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTipoTemplate() {
		return tipoTemplate;
	}

	public void setTipoTemplate(String tipoTemplate) {
		this.tipoTemplate = tipoTemplate;
	}

	public String getTipoDocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	public String getXmlWordMege() {
		return xmlWordMege;
	}

	public void setXmlWordMege(String xmlWordMege) {
		this.xmlWordMege = xmlWordMege;
	}

	public HashMap getMapaXMLTags() {
		return mapaXMLTags;
	}

	/**
	 * The map is kept by reference, so entries the caller changes before the merge runs are seen
	 * by it.
	 */
	public void setMapaXMLTags(HashMap mapaXMLTags) {
		this.mapaXMLTags = mapaXMLTags;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * number becomes the output file's base name; it must pass checkFileName, or run() reports
	 * code 3.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

}
