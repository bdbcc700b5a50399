/*
 * Integration tests cover the text and photo search endpoints against a fake HTTP server. That
 * server is started once in the static DynamicPropertySource method, and its URL is registered
 * under the three property names before the Spring context starts. Its handlers record what they
 * received in the static fields asked and seen, and the tests inspect those fields. The tests also
 * read the ramen and books tables through JdbcTemplate and DBRamen, to check that repeated
 * searches come from the database and that books rows are added only for a logged-in user.
 */
package tellarix.app.slurp_server;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import tellarix.app.slurp_server.db.DBRamen;
import tellarix.app.slurp_server.db.DBToken;
import tellarix.app.slurp_server.db.DBUser;

// The three outside services are answered by a small server in the test: the nutrition API knows the names
// that start with 라면 (noodles) or 과자 (a snack), the image search finds no picture for names ending in 없음
// and a broken one for names ending in 깨짐, and Gemini names the ramen written in the photo's bytes.
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/slurp_test")
@AutoConfigureMockMvc
class SearchTests {
    /**
     * asked collects every foodNm the nutrition handler received, across all tests. It is a
     * CopyOnWriteArrayList because the server's dispatcher thread writes it while the test thread
     * reads it.
     */
    static List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * seen holds the image bytes decoded from the most recent Gemini request.
     */
    static byte[] seen;
    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    DBRamen ramen;
    @Autowired
    DBUser user;
    @Autowired
    DBToken token;
    /**
     * The 라면 prefix makes the fake nutrition API answer with the 면류 category, and the nanoTime
     * suffix keeps each test's rows apart.
     */
    String name = "라면" + System.nanoTime();

    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        // The length passed is the UTF-8 byte count, not the character count, so Korean text is
        // sent whole.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the operating system pick a free port, which is then read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/openapi/tn_pubr_public_nutri_process_info_api", ex -> {
            // Everything up to the last foodNm= is cut away, so foodNm must be the final
            // parameter. For example, a=1&foodNm=x gives x.
            String food = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceAll(".*foodNm=", ""), StandardCharsets.UTF_8);
            asked.add(food);
            // An unknown name gives a null type, and the answer then carries a header and no body.
            String type = food.startsWith("라면") ? "면류" : food.startsWith("과자") ? "과자" : null;
            answer(ex, "{\"response\":{\"header\":{}" + (type == null ? "" : ",\"body\":{\"items\":[{\"foodNm\":\"" + food + "\",\"foodLv3Nm\":\"" + type + "\"}]}") + "}}");
        });
        server.createContext("/search.json", ex -> {
            // The regex drops everything up to q= and everything from the first & after it. For
            // example, q=abc&engine=x gives abc.
            String q = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceAll(".*q=|&.*", ""), StandardCharsets.UTF_8);
            // Names ending in 깨짐 get a URL on this same server whose body is text, not a picture.
            answer(ex, q.endsWith("없음") ? "{}" : "{\"images_results\":[{\"original\":\"" + (q.endsWith("깨짐") ? url + "/broken.jpg" : "http://localhost:9/found.jpg") + "\"}]}");
        });
        server.createContext("/broken.jpg", ex -> answer(ex, "그림 아님"));
        server.createContext("/v1beta/models/", ex -> {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The image is taken from parts[1], which matches the order AI builds: the prompt text
            // first, then the image.
            String data = JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("contents").get(0).getAsJsonObject()
                    .getAsJsonArray("parts").get(1).getAsJsonObject().getAsJsonObject("inline_data").get("data").getAsString();
            seen = Base64.getDecoder().decode(data);
            String photo = new String(seen, StandardCharsets.UTF_8);
            // The name sits inside a fenced JSON block within the text. It is the photo's bytes
            // read as UTF-8 when they start with 라면, and "no" otherwise.
            answer(ex, "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"```json\\n{\\\"name\\\": \\\"" + (photo.startsWith("라면") ? photo : "no") + "\\\"}\\n```\"}]}}]}");
        });
        server.start();
        // All three properties point at the same server, and they are registered before the
        // context reads them.
        for (String key : new String[] {"GEMINI_API_URL", "Api_Url", "search_url"}) registry.add(key, () -> url);
    }

    MockHttpServletResponse search(String path, String... params) throws Exception {
        var req = post(path);
        for (int i = 0; i < params.length; i += 2) req.param(params[i], params[i + 1]);
        return mvc.perform(req).andReturn().getResponse();
    }

    String photo(String photo, String tokenV) throws Exception {
        byte[] bytes = photo.getBytes(StandardCharsets.UTF_8);
        MockHttpServletResponse res = search("/search/image", "image", Base64.getEncoder().encodeToString(bytes), "token", tokenV);
        // Gemini must have received exactly the bytes that were uploaded.
        assertArrayEquals(bytes, seen);
        assertEquals(200, res.getStatus());
        return res.getContentAsString(StandardCharsets.UTF_8);
    }

    int booksOf(String ramenName) {
        // Counts the books rows joined to the ramen with this name.
        return jdbc.queryForObject("SELECT COUNT(*) FROM books JOIN ramen ON books.ramen_id = ramen.id WHERE ramen.names=?", Integer.class, ramenName);
    }

    String login() {
        user.setUser(name, "pw", "e@x.kr");
        // The user is created and the token minted straight through the database beans, skipping
        // the HTTP signup.
        return token.create(user.getID(name));
    }

    @Test
    void textSearchAnswersProductAndPictureThenUsesDatabase() throws Exception {
        String first = search("/search/text", "text", name).getContentAsString(StandardCharsets.UTF_8);
        // The product JSON is embedded inside a string in the answer, which is why the quotes
        // appear escaped.
        assertTrue(first.contains("\\\"foodNm\\\":\\\"" + name + "\\\""));
        assertTrue(first.contains("{ \"img\":\"http://localhost:9/found.jpg\" }"));
        // An identical second answer, with the API asked only once, shows the repeat was served
        // from the database.
        assertEquals(first, search("/search/text", "text", name).getContentAsString(StandardCharsets.UTF_8));
        assertEquals(1, Collections.frequency(asked, name));
    }

    @Test
    void textSearchAnswersProductWhenPictureIsMissingOrBroken() throws Exception {
        MockHttpServletResponse missing = search("/search/text", "text", name + "없음");
        assertEquals(200, missing.getStatus());
        assertTrue(missing.getContentAsString(StandardCharsets.UTF_8).contains("\\\"foodNm\\\":\\\"" + name + "없음\\\""));
        // the folder where Search stores the pictures it finds
        File stored = new File("/home/appuser/start/resources/web/slurp/ROOT/WEB-INF/classes/image", name + "깨짐.jpg");
        // The folder is created first, so a missing file afterwards can only mean the broken
        // picture was not stored.
        stored.getParentFile().mkdirs();
        assertEquals(200, search("/search/text", "text", name + "깨짐").getStatus());
        assertFalse(stored.exists());
    }

    @Test
    void textSearchOfUnknownOrNotNoodlesAnswersError() throws Exception {
        for (String text : new String[] {"없는" + name, "과자" + name}) {
            // An unknown name with no body and a known non-noodle category must give the same
            // error, and the API must still have been asked for each.
            assertEquals("[ { \"error\":\"그런 라면의 정보가 없습니다\" } ]", search("/search/text", "text", text).getContentAsString(StandardCharsets.UTF_8));
            assertTrue(asked.contains(text));
        }
    }

    @Test
    void photoSearchAsGuestNamesRamenWithoutBooks() throws Exception {
        // With the token "guest", the ramen is recorded but no books row is added.
        String answer = photo(name, "guest");
        assertTrue(answer.contains("{\"name\": \"" + name + "\"}"));
        assertTrue(answer.contains("\\\"foodLv3Nm\\\":\\\"면류\\\""));
        assertTrue(ramen.isRamen(name));
        assertEquals(0, booksOf(name));
    }

    @Test
    void photoSearchAddsRamenToUsersBooksOnce() throws Exception {
        String tokenV = login();
        photo(name, tokenV);
        // The second photo of the same ramen must not add a second books row.
        photo(name, tokenV);
        assertEquals(1, booksOf(name));
        assertTrue(search("/service/books/get", "token", tokenV, "sort", "name").getContentAsString(StandardCharsets.UTF_8).contains("rame/" + name + ".jpg"));
    }

    @Test
    void photoWithoutRamenAnswersErrorForUser() throws Exception {
        // The photo's text does not start with 라면, so Gemini answers "no" and the user gets the
        // error.
        assertEquals("[ { \"error\":\"그런 라면의 정보가 없습니다\" } ]", photo("빈 접시", login()));
    }
}
