/*
 * Handles login and signup. /login checks the username and password pair and, on success, issues a
 * new token inside a hand-built JSON object with a Korean message. /signup reads form fields from
 * the raw request and answers with an HTML button fragment that shows the outcome.
 */
package tellarix.app.slurp_server.service;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tellarix.app.slurp_server.db.DBToken;
import tellarix.app.slurp_server.db.DBUser;

@RestController
@RequestMapping("/service")
public class Login {
    private DBUser user;
    private DBToken token;
    @Autowired
    public Login(DBUser user, DBToken token){
        this.user = user;
        this.token = token;
    }
    @PostMapping("/login")
    public ResponseEntity<String> login(
        @RequestParam(value = "username", required = true) String username
        ,@RequestParam(value = "password", required = true) String password
    ){
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");
        String result;

        if(user.isUser(username, password)){
            // Each successful login inserts a fresh token row and leaves earlier ones in place, so
            // several tokens can map to one user id.
            result = "{ \"mess\":\"로그인 성공\", \"token\":\"" + token.create(user.getID(username)) + "\" }";
        }else{
            result = "{ \"mess\":\"아이디 또는 비밀번호가 틀렸습니다\" }";
        }
        return new ResponseEntity<>(result, head, HttpStatus.OK);
    }
    @PostMapping("/signup")
    public ResponseEntity<String> signup(
        HttpServletRequest req
    ){
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "text/html; charset=UTF-8");

        // getParameter returns null for an absent field, so a missing pass makes the equals call
        // below throw.
        String email = req.getParameter("email");
        String pass = req.getParameter("pass");
        String rePass = req.getParameter("repass");
        String username = req.getParameter("username");

        String result;


        // The passwords must match first, then the username must be free; the row is inserted only
        // when both hold.
        if(pass.equals(rePass)){
            if(!user.isUser(username)){
                user.setUser(username, pass, email);
                // When rendered, the script replaces the location with /#download after one
                // second.
                result = "<button type='submit' class='btn btn-primary btn-signup w-100' disabled>가입 성공!</button>"+
                "<script>setTimeout(() => location.replace('/#download'), 1000)</script>";
            }else{
                result = "<button type='submit' class='btn btn-danger btn-signup w-100' disabled>이미 존재하는 닉네임 입니다</button>";
            }
        }else{
            result = "<button type='submit' class='btn btn-danger btn-signup w-100' disabled>비번이 다릅니다</button>";
        }
        return new ResponseEntity<>(result, head, HttpStatus.OK);
    }
}
