/*
 * Builds JSON responses for a user's saved ramen list and for the newest ramen. /get resolves the
 * token to a user id and loads that user's book rows. For each row it fetches the ramen's stored
 * data and adds an image URL. /new returns only image URLs for the five newest ramen.
 */
package tellarix.app.slurp_server.service;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tellarix.app.slurp_server.db.DBBooks;
import tellarix.app.slurp_server.db.DBRamen;
import tellarix.app.slurp_server.db.DBToken;

@RestController
@RequestMapping("/service/books")
public class Books {
    private DBBooks books;
    private DBToken token;
    private DBRamen ramen;
    private Gson gson = new Gson();
    @Autowired
    public Books(DBBooks books, DBToken token, DBRamen ramen){
        this.books = books;
        this.token = token;
        this.ramen = ramen;
    }
    @PostMapping("/get")
    public ResponseEntity<String> get(
        @RequestParam(name = "token", required = true) String tokenV
        ,@RequestParam(value = "sort", required = true) String sort
    ){
        String result = null;
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");
        // An unknown token makes getID throw, so no books are read for it.
        Integer id = token.getID(tokenV);
        StringBuilder json = new StringBuilder("[");
        // Only the exact value "name" sorts by ramen name; any other value lists the newest first.
        List<Map<String, Object> > bookList = books.getBooks(id, sort.equals("name"));
        
        for(Map<String, Object> book : bookList){
            Integer ramen_id = (Integer) book.get("ramen_id");
            // Each element carries the keys datas and imageUrl, with datas holding the ramen row's
            // stored details text.
            Map<String, Object> data = ramen.getDatas(ramen_id);
            data.put("imageUrl","https://media.example/image/rame/" + ramen.getName(ramen_id) + ".jpg");
            json.append(gson.toJson(data));
            // With two rows, the first gives 0+1=1, which is not 2, so a comma follows it; the
            // second gives 2 and gets no comma.
            if(bookList.indexOf(book)+1 != bookList.size()) json.append(",");
        }
        json.append("]");

        // The body is a two-element array: the book array, then an object whose count is the
        // user's total as a string, e.g. [ [...], { "count": "3" } ].
        result = "[ "+json.toString() + ", { \"count\": \"" + books.getCount(id) + "\" } ]";

        return new ResponseEntity<>(result, head, HttpStatus.OK);
    }

    @PostMapping("/new")
    public ResponseEntity<String> newest(){
        HttpHeaders head = new HttpHeaders();
        head.add("Content-Type", "application/json; charset=UTF-8");
        List<Map<String, Object> > result = new ArrayList<>();
        List<Map<String, Object> > list= ramen.getNewest();

        for(Map<String, Object> row : list){
            Map<String, Object> item = new HashMap<>();
            item.put("url", "https://media.example/image/rame/" + row.get("names") + ".jpg");
            result.add(item);
        }

        return new ResponseEntity<>(gson.toJson(result), head, HttpStatus.OK);
    }
}
