// Stand-in for the web application that serves DownloadRun its templates, which this project does
// not hold. Run: java stubs/TemplateServer.java <port> <folder>. Bound to localhost. A GET whose
// query has tipoTemplate=NAME answers <folder>/NAME, or "KO" when there is no such file. Each
// request line is printed.
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class TemplateServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " " + exchange.getProtocol());
			String name = "";
			String query = exchange.getRequestURI().getQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("tipoTemplate=")) {
					name = param.substring("tipoTemplate=".length());
				}
			}
			File file = new File(folder, name);
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "KO".getBytes();
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("TemplateServer on http://localhost:" + args[0] + "/ serving " + folder);
	}

}
