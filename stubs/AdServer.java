// Stand-in for the Brabebex ad server (an ad service, not rebuilt here): GET /ad/{client id}
// answers a small HTML ad, numbered, that names the request it answers and whose close link calls
// the library's JSInterface.close(). Run without a build: java stubs/AdServer.java [port]
// (port 80, which AdProvider's URL implies, needs root); jdk.net.hosts.file=stubs/hosts points
// adserver.example at this machine.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ad/", exchange -> {
            String request = exchange.getRequestURI().toString();
            String client = exchange.getRequestURI().getPath().substring("/ad/".length());
            int status = client.isEmpty() ? 404 : 200;
            String html = status == 404 ? "no such client\n"
                    : "<html><body><!-- GET " + request.replace("--", "") + " -->"
                    + "<a href=\"http://adserver.example/\">Ad " + served.incrementAndGet() + " for " + client + "</a> "
                    + "<a href=\"#\" onclick=\"JSInterface.close(); return false;\">close</a></body></html>\n";
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain" : "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("GET " + request + " " + status);
        });
        server.start();
        System.out.println("Ad server on port " + port);
    }
}
