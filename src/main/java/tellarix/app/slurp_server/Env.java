/*
 * Holds six strings injected from configuration properties when Spring creates the bean, and
 * exposes each one through a plain getter. None of the placeholders has a default value, so
 * context startup fails if any of these properties is unset.
 */
package tellarix.app.slurp_server;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Env {

	@Value("${GEMINI_API_KEY}")
	private String GEMINI_API_KEY;

	@Value("${Api_Key}")
	private String Api_Key;

	@Value("${search_key}")
	private String search_key;

	@Value("${GEMINI_API_URL}")
	private String GEMINI_API_URL;

	@Value("${Api_Url}")
	private String Api_Url;

	@Value("${search_url}")
	private String search_url;

    public String getGEMINI_API_KEY() {
        return GEMINI_API_KEY;
    }

    public String getApi_Key() {
        return Api_Key;
    }

    public String getSearch_key() {
        return search_key;
    }

    public String getGEMINI_API_URL() {
        return GEMINI_API_URL;
    }

    public String getApi_Url() {
        return Api_Url;
    }

    public String getSearch_url() {
        return search_url;
    }
}
