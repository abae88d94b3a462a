// Stand-in for the news feed server (not reachable here): serves each feed as the JSON that
// BackgroundService.GetFeedJSON reads, built on each request from the RSS 2.0 file <feed>.rss in
// the folder given on the command line; other files of that folder (the items' images) are
// served as they are. Run without a build: java stubs/FeedServer.java stubs/feeds [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File rss = new File(dir, name + ".rss");
            File file = new File(dir, name);
            try {
                if (!name.isEmpty() && !name.contains("/") && rss.isFile())
                    send(exchange, 200, "application/json", toJson(rss).getBytes(StandardCharsets.UTF_8));
                else if (!name.isEmpty() && !name.contains("/") && !name.endsWith(".rss") && file.isFile())
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, "text/plain", "no such feed\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("Feed server on port " + port + ", serving " + dir);
    }

    static String toJson(File rss) throws Exception {
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rss).getElementsByTagName("item");
        StringBuilder json = new StringBuilder("{\"feed\":[");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String date = text(item, "pubDate");
            String pubdate = date == null ? "0"
                    : Long.toString(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond());
            NodeList enclosure = item.getElementsByTagName("enclosure");
            String img = enclosure.getLength() > 0 ? ((Element) enclosure.item(0)).getAttribute("url") : null;
            json.append(i > 0 ? "," : "").append("{\"title\":").append(quote(text(item, "title")))
                    .append(",\"link\":").append(quote(text(item, "link")))
                    .append(",\"pubdate\":").append(quote(pubdate));
            if (img != null)
                json.append(",\"img\":").append(quote(img));
            if (text(item, "description") != null)
                json.append(",\"summary\":").append(quote(text(item, "description")));
            if (text(item, "category") != null)
                json.append(",\"tag\":").append(quote(text(item, "category")));
            json.append("}");
        }
        return json.append("]}").toString();
    }

    static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
