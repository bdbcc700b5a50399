/*
 * Sends a photo file to the Gemini generateContent endpoint as base64 JPEG inline data, placed
 * after a fixed Korean prompt that asks for the product name as JSON or "no". It returns the text
 * of the first part of the first candidate exactly as given, so any markdown fence around the JSON
 * is left in place.
 */
package tellarix.app.slurp_server.system;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import tellarix.app.slurp_server.Env;

// Client of Google's Gemini API: names the ramen product in a photo
@Component
public class AI {

	private String model = "gemini-2.0-flash";
	private String prompt = "이 사진 속 라면 제품의 이름을 {\"name\": \"제품명\"} 형식의 JSON으로만 답해 주세요. "
			+ "사진에 라면이 없으면 {\"name\": \"no\"} 로 답해 주세요.";
	private Env env;

	private RestTemplate http = new RestTemplate();
	private GsonJsonParser parser = new GsonJsonParser();

	@Autowired
	public AI(Env env) {
		this.env = env;
	}

	/**
	 * The whole file is read into memory, and an unreadable path throws IOException. The MIME type
	 * is always declared as image/jpeg, whatever the file holds.
	 */
	public String image(String path) throws IOException {
		String data = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path)));
		Map<String,Object> image = Map.of("inline_data", Map.of("mime_type", "image/jpeg", "data", data));
		Map<String,Object> body = Map.of("contents", List.of(Map.of("parts", List.of(Map.of("text", prompt), image))));
		HttpHeaders head = new HttpHeaders();
		head.setContentType(MediaType.APPLICATION_JSON);
		// The base URL and the API key both come from Env, and the key travels as a query
		// parameter.
		String url = env.getGEMINI_API_URL()+"/v1beta/models/"+model+":generateContent?key="+env.getGEMINI_API_KEY();
		String response = http.postForObject(url, new HttpEntity<>(new Gson().toJson(body), head), String.class);
		// The casts assume the answer's shape. A response without candidates fails with
		// NullPointerException, and an empty candidate list fails with IndexOutOfBoundsException.
		Map<String,Object> candidate = (Map<String,Object>)((List<Object>)parser.parseMap(response).get("candidates")).get(0);
		Map<String,Object> content = (Map<String,Object>)candidate.get("content");
		Map<String,Object> part = (Map<String,Object>)((List<Object>)content.get("parts")).get(0);
		return (String) part.get("text");
	}
}
