// Stand-in, for runs on this machine, for the three outside services that Search and AI call:
// the public nutrition API (api.data.go.kr), the Google Images engine of the image search (serpapi.com)
// and Google's Gemini API. Its answers are computed from the request, stubs/nutrition.tsv and the
// pictures in stubs/images/. Start it from the project's root: java stubs/OutsideServices.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class OutsideServices {
    static Path images = Path.of("stubs", "images");
    static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // None of the handlers here checks an API key, so any key or none is accepted, whereas the
        // three real services reject requests without a valid key.
        server.createContext("/openapi/tn_pubr_public_nutri_process_info_api", ex -> send(ex, "application/json", nutrition(query(ex).get("foodNm"))));
        server.createContext("/search.json", ex -> send(ex, "application/json", search(query(ex).get("q"))));
        server.createContext("/images/", ex -> send(ex, "image/jpeg", Files.readAllBytes(images.resolve(Path.of(ex.getRequestURI().getPath()).getFileName()))));
        server.createContext("/v1beta/models/", ex -> send(ex, "application/json", gemini(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.start();
        System.out.println("outside services stand-in on http://localhost:" + port);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // items whose foodNm holds the name; no match: a header and no body, as the real API answers
    static byte[] nutrition(String name) throws IOException {
        List<String> rows = Files.readAllLines(Path.of("stubs", "nutrition.tsv"));
        String[] fields = rows.get(0).split("\t");
        List<String> items = new ArrayList<>();
        for (String row : rows.subList(1, rows.size())) {
            String[] values = row.split("\t");
            if (!values[0].contains(name)) continue;
            List<String> item = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) item.add("\"" + fields[i] + "\":\"" + values[i] + "\"");
            items.add("{" + String.join(",", item) + "}");
        }
        String json = items.isEmpty()
                ? "{\"response\":{\"header\":{\"resultCode\":\"03\",\"resultMsg\":\"NODATA_ERROR\"}}}"
                : "{\"response\":{\"header\":{\"resultCode\":\"00\",\"resultMsg\":\"NORMAL_SERVICE\"},\"body\":{\"items\":["
                        + String.join(",", items) + "],\"totalCount\":\"" + items.size() + "\"}}}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    static List<Path> pictures() throws IOException {
        try (Stream<Path> files = Files.list(images)) {
            return files.sorted().toList();
        }
    }

    static String base(Path picture) {
        return picture.getFileName().toString().replaceFirst("\\.jpg$", "");
    }

    // pictures whose file name holds the search words
    static byte[] search(String q) throws IOException {
        List<String> results = new ArrayList<>();
        for (Path picture : pictures()) {
            if (!base(picture).contains(q)) continue;
            String file = URLEncoder.encode(picture.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
            results.add("{\"original\":\"http://localhost:" + port + "/images/" + file + "\"}");
        }
        // Only images_results is returned, while SerpApi also sends search metadata and further
        // fields for each image.
        return ("{\"images_results\":[" + String.join(",", results) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    // names the stub picture whose bytes equal the inline image of the request, else "no"
    static byte[] gemini(String request) throws IOException {
        Matcher data = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        byte[] image = data.find() ? Base64.getDecoder().decode(data.group(1).replace("\\u003d", "=").replace("\\/", "/")) : new byte[0];
        String name = "no";
        for (Path picture : pictures()) {
            if (Arrays.equals(image, Files.readAllBytes(picture))) name = base(picture);
        }
        String text = "```json\\n{\\\"name\\\": \\\"" + name + "\\\"}\\n```";
        // Only candidates with one text part are sent back, while the real generateContent
        // response also carries fields such as finishReason and usageMetadata.
        return ("{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"" + text + "\"}],\"role\":\"model\"}}]}").getBytes(StandardCharsets.UTF_8);
    }
}
