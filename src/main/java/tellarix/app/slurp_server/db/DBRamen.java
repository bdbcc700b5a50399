/*
 * Queries and inserts rows of the ramen table, each holding a name, a JSON text of details and a
 * tags column. Lookups go by name or by id, and the single-row lookups throw when no row matches.
 */
package tellarix.app.slurp_server.db;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBRamen {
    private Gson gson = new Gson();
    @Autowired
    private JdbcTemplate jdbc;
    public boolean isRamen(String name){
        String SQL = "SELECT COUNT(*) FROM ramen WHERE names=?";
        return jdbc.queryForObject(SQL, Integer.class, name) >= 1;
    }
    public void setRamen(String name, Map<String, Object> ramen){
        String SQL = "INSERT INTO ramen(names, datas, tags) VALUES (?,?,?)";
        // The details map is stored as one JSON string, and tags start as an empty string.
        jdbc.update(SQL, name, gson.toJson(ramen), "");
    }
    public Integer getID(String name){
        return jdbc.queryForObject(
            "SELECT id FROM ramen WHERE names=?"
            , Integer.class, name);
    }
    public String getName(Integer id){
        return jdbc.queryForObject(
            "SELECT names FROM ramen WHERE id=?"
            , String.class, id);
    }
    public Map<String, Object> getDatas(String name){
        // Returns a map with the single key datas, which holds the stored text as it is and does
        // not parse it into details.
        return jdbc.queryForMap("SELECT datas FROM ramen WHERE names=?", name);
    }
    public Map<String, Object> getDatas(Integer id){
        return jdbc.queryForMap("SELECT datas FROM ramen WHERE id=?", id);
    }
    public List<Map<String, Object> >getNewest(){
        // Offset 0 and count 5 give at most the five most recently created rows.
        return jdbc.queryForList("SELECT * FROM ramen ORDER BY create_at DESC LIMIT 0, 5");
    }

}
