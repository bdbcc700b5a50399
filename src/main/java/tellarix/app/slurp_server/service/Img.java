/*
 * Serves image files from the classpath image directory. /rame/{name}.jpg maps the decoded name to
 * image/<name>.jpg after confirming that the resolved path stays inside that directory.
 * /profile/{name}.png maps a username to the PNG named by its id and falls back to default.png.
 * Both routes take the Content-Type from the file itself.
 */
package tellarix.app.slurp_server.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tellarix.app.slurp_server.db.DBUser;

@RestController
@RequestMapping("/image")
public class Img {

    private ResourceLoader loader;
    private DBUser user;

    @Autowired
    public Img(ResourceLoader loader, DBUser user){
        this.loader = loader;
        this.user = user;
    }

    @RequestMapping("/rame/{name}.jpg")
    public ResponseEntity<Resource> rame(@PathVariable("name") String name) throws UnsupportedEncodingException, IOException {
        // URLDecoder also turns a plus sign into a space before the name is used as a file name.
        String imgName = URLDecoder.decode(name, "UTF-8");
        HttpHeaders head = new HttpHeaders();
        File file = new ClassPathResource("image/" + imgName + ".jpg").getFile();
        // Canonical paths resolve .. segments, so a name such as ../x lands outside image/ and
        // raises FileNotFoundException. The trailing separator keeps a sibling directory such as
        // image2 from passing the prefix test.
        if(!file.getCanonicalPath().startsWith(new ClassPathResource("image/").getFile().getCanonicalPath() + File.separator)) throw new FileNotFoundException(imgName);
        Resource load = loader.getResource("file:" + file.toPath());
        
        head.add("Content-Type", Files.probeContentType(load.getFile().toPath()));
        return new ResponseEntity<>(load, head, HttpStatus.OK);
    }

    @RequestMapping("/profile/{name}.png")
    public ResponseEntity<Resource> profile(
        @PathVariable("name") String name
    ) throws IOException{
        // The username serves only as a database key; the file name is the numeric id or
        // default.png.
        String username = URLDecoder.decode(name, "UTF-8");
        File file;

        // fall back to the default picture for unknown users or missing files
        try{file = new ClassPathResource("image/profile/" + user.getID(username) + ".png").getFile();
        }catch (Exception e) {file = new ClassPathResource("image/profile/default.png").getFile();}

        HttpHeaders head = new HttpHeaders();
        Resource load = loader.getResource("file:" + file.toPath());
        head.add("Content-Type", Files.probeContentType(load.getFile().toPath()));
        return new ResponseEntity<>(load, head, HttpStatus.OK);
    }
}
