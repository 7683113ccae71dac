// Stand-in for a remote help site (an Eclipse help server, "infocenter") that answers the plug-in's
// importable query: GET /help/importable?id=ID returns the file DIR/ID.xml (an archive element as
// ConfigurationSerializer.configToXML writes it), and 404 for an id it has not.
// Run: java stubs/RemoteHelpSite.java PORT DIR   (on 127.0.0.1; PORT 0 takes a free port; the port is printed)
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RemoteHelpSite {
	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/help/importable", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			Path file = query == null || !query.startsWith("id=") ? null
					: dir.resolve(URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8) + ".xml").normalize();
			byte[] body = file != null && file.startsWith(dir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}
}
