/*
 * Integration tests drive the signup, login, user-edit, profile-picture, image and books endpoints
 * through MockMvc and check the text or bytes of each answer. Tests that need books rows write
 * them through DBRamen, DBBooks and DBToken. Each test builds its user or ramen name from
 * System.nanoTime, so runs do not collide with rows left behind earlier. The login helper pulls
 * the token out of the JSON answer, and a failed login gives null.
 */
package tellarix.app.slurp_server;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import tellarix.app.slurp_server.db.DBBooks;
import tellarix.app.slurp_server.db.DBRamen;
import tellarix.app.slurp_server.db.DBToken;

/**
 * The datasource points at the slurp_test schema on a local MariaDB, so the tests need that server
 * running. The rows they write are not removed here.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/slurp_test")
@AutoConfigureMockMvc
class AccountTests {
    @Autowired
    MockMvc mvc;
    @Autowired
    DBRamen ramen;
    @Autowired
    DBBooks books;
    @Autowired
    DBToken token;
    /**
     * JUnit creates a new instance for each test method, so every test gets its own name.
     */
    String name = "면" + System.nanoTime();

    /**
     * The parameters are read as name and value pairs: ("a","1","b","2") sets a=1 and b=2, and an
     * odd count throws ArrayIndexOutOfBoundsException. The body is decoded as UTF-8 so the Korean
     * messages compare correctly.
     */
    String call(MockHttpServletRequestBuilder req, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) req.param(params[i], params[i + 1]);
        return mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    String signup(String username, String pass, String repass) throws Exception {
        return call(post("/service/signup"), "email", "e@x.kr", "username", username, "pass", pass, "repass", repass);
    }

    String login(String username, String password) throws Exception {
        String answer = call(post("/service/login"), "username", username, "password", password);
        // An answer without a token key gives null, which the tests use as the sign of a failed
        // login.
        return (String) new GsonJsonParser().parseMap(answer).get("token");
    }

    byte[] bytes(MockHttpServletRequestBuilder req) throws Exception {
        return mvc.perform(req).andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void pagesRender() throws Exception {
        assertTrue(call(get("/")).contains("id=\"download\""));
        assertTrue(call(get("/signup")).contains("action=\"/service/signup\""));
    }

    @Test
    void signupAnswersEachCase() throws Exception {
        assertTrue(signup(name, "pw", "pw").contains("가입 성공!"));
        // The second signup reuses the name, so it must hit the duplicate-name answer.
        assertTrue(signup(name, "pw", "pw").contains("이미 존재하는 닉네임 입니다"));
        // The name is fresh here, so the only failing check left is the password mismatch.
        assertTrue(signup(name + "x", "pw", "other").contains("비번이 다릅니다"));
    }

    @Test
    void loginGivesTokenThatBooksAccept() throws Exception {
        signup(name, "pw", "pw");
        String tokenV = login(name, "pw");
        assertEquals(30, tokenV.length());
        // A new user has no books, so the list holds only the count entry with value "0".
        assertTrue(call(post("/service/books/get"), "token", tokenV, "sort", "date").contains("\"count\": \"0\""));
        assertNull(login(name, "wrong"));
        assertTrue(call(post("/service/login"), "username", name, "password", "wrong").contains("아이디 또는 비밀번호가 틀렸습니다"));
    }

    @Test
    void editUserChangesNameAndPassword() throws Exception {
        signup(name, "pw", "pw");
        String tokenV = login(name, "pw");
        // A wrong current password must leave the account unchanged, and the next line confirms
        // this by logging in with the old name.
        assertEquals("비번이 틀렸습니다", call(post("/service/edit/user"), "username", name + "n", "password", "bad", "newPassword", "pw2", "token", tokenV));
        assertNotNull(login(name, "pw"));
        assertEquals("변경 완료", call(post("/service/edit/user"), "username", name + "n", "password", "pw", "newPassword", "pw2", "token", tokenV));
        // A successful edit changes both the name and the password, so the new name with the old
        // password fails.
        assertNull(login(name + "n", "pw"));
        assertNotNull(login(name + "n", "pw2"));
    }

    @Test
    void profilePictureIsStoredAndServed() throws Exception {
        signup(name, "pw", "pw");
        // The bytes open with the PNG signature's first bytes and then arbitrary values, so the
        // check proves the file is stored and served byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String url = call(post("/service/edit/profile"), "body", Base64.getEncoder().encodeToString(png), "token", login(name, "pw"));
        assertTrue(url.contains("/image/profile/" + name + ".png"));
        assertArrayEquals(png, bytes(get("/image/profile/{name}.png", name)));
        byte[] fallback = new ClassPathResource("image/profile/default.png").getContentAsByteArray();
        // A name with no stored picture must be answered with the classpath default.png.
        assertArrayEquals(fallback, bytes(get("/image/profile/{name}.png", name + "none")));
    }

    @Test
    void ramenPictureIsServedFromClasspath() throws Exception {
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 7};
        // The file is written into the classpath image folder found through getFile, which works
        // only when resources sit on the file system and not inside a jar.
        Files.write(new File(new ClassPathResource("image/").getFile(), name + ".jpg").toPath(), jpg);
        assertArrayEquals(jpg, bytes(get("/image/rame/{name}.jpg", name)));
    }

    @Test
    void booksListByNameAndDateAndNewest() throws Exception {
        signup(name, "pw", "pw");
        String tokenV = login(name, "pw");
        // 가 sorts before 나, and 나 is stored second, so sorting by name and sorting by date give
        // opposite orders.
        for (String ramenName : new String[] {"가" + name, "나" + name}) {
            ramen.setRamen(ramenName, Map.of("foodNm", ramenName));
            books.setBooks(token.getID(tokenV), ramenName);
        }
        String byName = call(post("/service/books/get"), "token", tokenV, "sort", "name");
        assertTrue(byName.indexOf("rame/가" + name) < byName.indexOf("rame/나" + name));
        // The count entry closes the list.
        assertTrue(byName.endsWith("{ \"count\": \"2\" } ]"));
        String byDate = call(post("/service/books/get"), "token", tokenV, "sort", "date");
        assertTrue(byDate.indexOf("rame/나" + name) < byDate.indexOf("rame/가" + name));
        // books/new needs no token and lists the most recently stored ramen first.
        assertTrue(call(post("/service/books/new")).startsWith("[{\"url\":\"https://media.example/image/rame/나" + name + ".jpg\"}"));
    }
}
