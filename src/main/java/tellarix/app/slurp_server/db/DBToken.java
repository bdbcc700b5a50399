/*
 * Issues and resolves login tokens kept in the token table as (V, user_id) rows. create builds a
 * random value, stores it against a user id and returns it. getID maps a token back to its user id
 * and throws when the token is unknown.
 */
package tellarix.app.slurp_server.db;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBToken {
    private final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * With 62 possible characters at each of 30 positions, there are 62^30 distinct tokens.
     */
    private final int length = 30;
    @Autowired
    private JdbcTemplate jdbc; 
    public String create(Integer id){
        String token = createToken();
        String SQL = "INSERT INTO token(V, user_id) VALUES (?,?)";
        jdbc.update(SQL, token, id);
        return token;
    }
    public Integer getID(String token){
        return jdbc.queryForObject("SELECT user_id FROM token WHERE V=?", Integer.class, token);
    }
    private List<Map<String, Object>> getListToken(){
        return jdbc.queryForList("SELECT * FROM token");
    }
    private String createToken(){
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int index = random.nextInt(CHARACTERS.length());
            value.append(CHARACTERS.charAt(index));
        }

        String result = value.toString();

        // regenerate when the token is already in use
        List<Map<String, Object> > list = getListToken();
        // Every stored token is loaded and compared with the candidate. On a match, a new
        // candidate comes from a recursive call, which runs its own scan of the table.
        for(Map<String, Object> token : list){
            String used = (String) token.get("V");
            if(used.equals(result)){
                result = createToken();
            }
        }

        return result;
    }
}
