// Stand-in for Bing's suggestion service (osjson.aspx), which can't be reached here. It answers
// GET /osjson.aspx?query=...&market=... with ["query", [words]]: the words of a word list that
// begin with the decoded query, ignoring case.
// Run: java stubs/suggest/SuggestServer.java PORT [WORD_LIST], WORD_LIST defaulting to
// stubs/suggest/words.txt; then start the app with -Dbing.api.url=http://localhost:PORT/osjson.aspx
package suggest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class SuggestServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/suggest/words.txt");
        System.out.println("Suggestions on http://localhost:" + server.getAddress().getPort() + "/osjson.aspx");
    }

    /**
     * Starts the service on the port (0 for any free one) with the words of the file.
     */
    public static HttpServer start(int port, String wordList) throws IOException {
        final List<String> words = Files.readAllLines(Paths.get(wordList), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/osjson.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = "";
                String rawQuery = exchange.getRequestURI().getRawQuery();
                for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                    if (pair.startsWith("query=")) {
                        query = URLDecoder.decode(pair.substring("query=".length()), "UTF-8");
                    }
                }
                StringBuilder json = new StringBuilder("[").append(quote(query)).append(",[");
                String prefix = query.toLowerCase(Locale.ROOT);
                String separator = "";
                for (String word : words) {
                    if (!word.isEmpty() && word.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        json.append(separator).append(quote(word));
                        separator = ",";
                    }
                }
                byte[] body = json.append("]]").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
