/*
 * Reads and writes the books table, where each row links a user id to a ramen id. Methods that
 * take a ramen name first resolve it through DBRamen.getID, so that name must already have a row
 * in the ramen table.
 */
package tellarix.app.slurp_server.db;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBBooks {

    private JdbcTemplate jdbc;
    private DBRamen ramen;

    @Autowired
    public DBBooks(JdbcTemplate jdbc, DBRamen ramen){
        this.jdbc = jdbc;
        this.ramen = ramen;
    }

    public boolean isBooks(Integer user_id, String name){
        String SQL = "SELECT COUNT(*) FROM books WHERE user_id=? AND ramen_id=?";
        // queryForObject throws when getID finds no ramen with that name, so an unknown name fails
        // here instead of returning false.
        return jdbc.queryForObject(SQL, Integer.class, user_id, ramen.getID(name)) >= 1;
    }
    public Integer getCount(Integer id){
        return jdbc.queryForObject(
            "SELECT COUNT(*) FROM books WHERE user_id=?"
            , Integer.class, id);
    }
    public List<Map<String, Object>> getBooks(Integer user_id, boolean sort){
        // When sort is true the rows come back ordered by ramen name; otherwise they come newest
        // first by create_at.
        if(sort) return jdbc.queryForList(
            "SELECT books.* FROM books JOIN ramen ON books.ramen_id = ramen.id WHERE books.user_id=? ORDER BY ramen.names ASC"
            , user_id);
        return jdbc.queryForList("SELECT * FROM books WHERE user_id=? ORDER BY create_at DESC",user_id);
    }
    public void setBooks(Integer user_id, String name){
        String SQL = "INSERT INTO books(user_id, ramen_id) VALUES (?,?)";
        jdbc.update(SQL, user_id, ramen.getID(name));
    }
    public void setBooks(Integer user_id, Integer ramen_id){
        String SQL = "INSERT INTO books(user_id, ramen_id) VALUES (?,?)";
        jdbc.update(SQL, user_id, ramen_id);
    }
}
