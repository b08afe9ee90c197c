// The caller's part of DownloadRun: a small window, as the applet's "download document" screen.
// Run: java -cp "target/classes:target/dependency/*" example/DownloadExample.java
//      <downloadFileUrl> <jsessionid> <dir> <tipoTemplate> <number> [key=value ...]
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import lanrifen.convertion.applet.thread.DownloadRun;

/**
 * Builds one DownloadRun from the command line and wires it to a four-row window; fewer than five
 * arguments throw ArrayIndexOutOfBoundsException at args[0] before any window opens.
 */
public class DownloadExample {

	public static void main(String[] args) {
		HashMap<String, String> mapaXMLTags = new HashMap<String, String>();
		// Arguments from the sixth on become template tags, and the split limit of 2 keeps later
		// equals signs in the value, so "a=b=c" maps a to "b=c", while an argument with no "="
		// throws on pair[1].
		for (int i = 5; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			mapaXMLTags.put(pair[0], pair[1]);
		}
		JLabel lblPrintMessage = new JLabel(" ");
		JProgressBar pbGlobal = new JProgressBar();
		JButton btnDownload = new JButton("Descargar");
		JButton btnCancel = new JButton("Cancelar");

		DownloadRun downloadRun = new DownloadRun();
		downloadRun.setDownloadFileUrl(args[0]);
		downloadRun.setJsessionid(args[1]);
		downloadRun.setDir(args[2]);
		downloadRun.setTipoTemplate(args[3]);
		downloadRun.setNumber(args[4]);
		downloadRun.setMapaXMLTags(mapaXMLTags);
		downloadRun.setLblPrintMessage(lblPrintMessage);
		// This label is given to the run but never added to the frame.
		downloadRun.setLblGlobalMon(new JLabel());
		downloadRun.setPbGlobal(pbGlobal);
		downloadRun.setBtnDownload(btnDownload);
		downloadRun.setBtnCancel(btnCancel);

		btnDownload.addActionListener(e -> {
			// A thread starts only once, so clicks after the first are ignored instead of throwing
			// IllegalThreadStateException.
			if (downloadRun.getState() == Thread.State.NEW) {
				downloadRun.start();
			}
		});
		btnCancel.addActionListener(e -> downloadRun.setCancel(true));

		JFrame frame = new JFrame("Descargar documento");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new GridLayout(0, 1));
		frame.add(lblPrintMessage);
		frame.add(pbGlobal);
		frame.add(btnDownload);
		frame.add(btnCancel);
		frame.setSize(520, 200);
		frame.setVisible(true);
	}

}
