/*
 * Edits the profile of the user that a token identifies. /profile decodes a Base64 image, writes
 * it to the classpath image/profile directory as <user id>.png and returns a URL for it. /user
 * confirms the current password, updates the password and username, and answers with a short
 * Korean text message.
 */
package tellarix.app.slurp_server.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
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
@RequestMapping("/service/edit")
public class Edit {
    private DBToken token;
    private DBUser user;
    @Autowired
    public Edit(DBToken token, DBUser user){
        this.token = token;
        this.user = user;
    }
    @PostMapping("/profile")
    public ResponseEntity<String> profile(
        @RequestParam(value = "body", required = true) String img
        ,@RequestParam(value = "token", required = true) String tokenV
    ) throws IOException{
        // getFile works only when this classpath directory exists on the file system, not inside a
        // packed archive; otherwise it throws.
        File dirImg = new ClassPathResource("image/profile/").getFile();
        Integer id = token.getID(tokenV);
        // Files are named by numeric id, so user 7 writes .../image/profile/7.png, and Img.profile
        // finds it by resolving a username to that id.
        String imgPath = dirImg.getPath() + "/" + id + ".png";

        // Invalid Base64 makes decode throw IllegalArgumentException before any file is opened.
        byte[] imagebyte = Base64.getDecoder().decode(img);

        try(OutputStream stream = new FileOutputStream(imgPath)){
            stream.write(imagebyte);
        }
        long time = System.currentTimeMillis();
        // The time parameter changes on every upload, so clients fetch the picture again instead
        // of reusing a cached copy.
        String result = "https://media.example/image/profile/" + user.getUsername(id) + ".png?time=" + time;
        return new ResponseEntity<>(result, HttpStatus.OK);
    }
    @PostMapping("/user")
    public ResponseEntity<String> password(
        @RequestParam(value = "username", required = true) String username
        ,@RequestParam(value = "password", required = true) String password
        ,@RequestParam(value = "newPassword", required = true) String newPassword
        ,@RequestParam(value = "token", required = true) String tokenV
    ){
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "text/plain; charset=UTF-8");
        String result;
        try{
            Integer id = token.getID(tokenV);
            if(password.equals(user.getPass(id))){
                // The password changes only when newPassword differs from the token string.
                if(!newPassword.equals(tokenV)) user.setPass(id, newPassword);
                user.setUsername(id, username);
                result = "변경 완료";
            }else{
                result = "비번이 틀렸습니다";
            }
        }catch(Exception e){
            // Any failure, such as an unknown token, still answers with status 200 and this
            // message.
            result = "변경중 오류 발생";
        }
        return new ResponseEntity<>(result, head, HttpStatus.OK);
    }
}
