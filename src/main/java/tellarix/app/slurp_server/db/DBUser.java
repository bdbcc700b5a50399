/*
 * Wraps the user table: lookups of id, password and username, inserts, and updates of name and
 * password. The id-based getters throw when no row matches, while the isUser checks count rows and
 * return false instead.
 */
package tellarix.app.slurp_server.db;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBUser {
    @Autowired
    private JdbcTemplate jdbc;
    public Integer getID(String username){
        return jdbc.queryForObject("SELECT id FROM user WHERE username=?", Integer.class, username);
    }
    public String getPass(Integer id){
        return jdbc.queryForObject("SELECT pass FROM user WHERE id=?", String.class, id);
    }
    public String getUsername(Integer id){
        return jdbc.queryForObject("SELECT username FROM user WHERE id=?", String.class, id);
    }
    // renames only when the new username is not taken yet
    public void setUsername(Integer id, String username){
        // Once the update runs, the new name exists, so isUser turns true and the loop ends after
        // one pass. A taken name, including the user's current one, skips the update without any
        // error.
        while(!isUser(username)){
            jdbc.update("UPDATE user SET username=? WHERE id=?", username, id);
        }
    }
    public void setPass(Integer id, String pass){
        jdbc.update("UPDATE user SET pass=? WHERE id=?", pass, id);
    }
    public void setUser(String username, String pass, String email){
        String SQL = "INSERT INTO user(username, pass, email) VALUES (?, ?, ?) ";
        jdbc.update(SQL, username, pass, email);
    }
    public boolean isUser(String username){
        String SQL = "SELECT COUNT(*) FROM user WHERE username=?";
        return jdbc.queryForObject(SQL, Integer.class, username) >= 1;
    }
    /**
     * The pass column is compared directly with the given text.
     */
    public boolean isUser(String username, String password){
        String SQL = "SELECT COUNT(*) FROM user WHERE username=? AND pass=?";
        return jdbc.queryForObject(SQL, Integer.class, username, password) >= 1;
    }
}
