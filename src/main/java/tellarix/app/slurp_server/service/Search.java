/*
 * Spring REST controller under /search that turns either a typed product name or a Base64 photo
 * into one JSON array string. The photo path writes the decoded bytes to a temp file and sends it
 * to ai.image, which returns JSON holding a name field. That name then takes the same route as
 * typed text. getProduct either reads the nutrition data cached in DBRamen or fetches it from a
 * public nutrition API and caches it. getImageUrl either finds a classpath image or runs an image
 * search and stores the first hit on disk.
 */
package tellarix.app.slurp_server.service;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.GsonJsonParser;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import tellarix.app.slurp_server.Env;
import tellarix.app.slurp_server.db.DBBooks;
import tellarix.app.slurp_server.db.DBRamen;
import tellarix.app.slurp_server.db.DBToken;
import tellarix.app.slurp_server.system.AI;

@RestController
@RequestMapping("/search")
public class Search {

	/**
	 * Uploaded photos are written under this prefix as the token's file name plus .jpg.
	 */
	private String tmp = "/tmp/";
	private Env env;
	private AI ai;
	private DBRamen ramen;
	private DBToken token;
	private DBBooks books;
	
	/**
	 * One RestTemplate and one parser per controller instance, shared by all requests.
	 */
	private RestTemplate http = new RestTemplate();
	private GsonJsonParser parser = new GsonJsonParser();
	
	@Autowired
	public Search(Env env, AI ai, DBRamen ramen, DBToken token,DBBooks books) {
		this.env = env;
		this.ai = ai;
		this.ramen = ramen;
		this.token = token;
		this.books = books;
	}
	
	
	@PostMapping(value = "/text")
	public ResponseEntity<String> text(@RequestParam(value = "text",required = true) String text) {
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/json; charset=UTF-8");
		String result = null;
		// Gson escapes the raw text, so quotes cannot break the JSON; for example, a"b becomes {
		// "name": "a\"b" }.
		String nameJson = "{ \"name\": "+new Gson().toJson(text)+" }";
		String product = getProduct(nameJson);
		if(product != null) {
			// The array holds the product data, then the img object. If getImageUrl returns null,
			// concatenation puts the text null between the quotes.
			result = "[ "+product+", { \"img\":\""+getImageUrl(nameJson)+"\" } ]";
		}else{
			result = "[ { \"error\":\"그런 라면의 정보가 없습니다\" } ]";
		}
		return new ResponseEntity<String>(result, head, HttpStatus.OK);
	}
	
	
	@PostMapping(value = "/image")
	public ResponseEntity<String> image(
			@RequestParam(value = "image",required = true) String image,
			@RequestParam(value = "token",required = true) String token) 
					throws FileNotFoundException, IOException {
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/json; charset=UTF-8");
		String result = null;
		
		// getName keeps only the last path segment of the token; for example, token x/abc gives
		// /tmp/abc.jpg.
		String image_path = tmp+new File(token).getName()+".jpg";
		byte[] imagebyte = Base64.getDecoder().decode(image);
		try(OutputStream stream = new FileOutputStream(image_path)) {
			stream.write(imagebyte); 
		}
		// Every code-fence marker and every occurrence of json is stripped from the reply before
		// it is parsed as a map.
		String nameJson = ai.image(image_path);
		nameJson = nameJson.replaceAll("```", "");
		nameJson = nameJson.replaceAll("json", "");
		System.out.println(nameJson);
		String product = getProduct(nameJson);
		if(product != null) {
			// The element order here is name JSON, img, then product, unlike the text endpoint.
			result = "[ "+nameJson+
					", "+" { \"img\":\""+getImageUrl(nameJson)+"\" } "+
					", "+product+" ]";
		}else{
			result = "[ { \"error\":\"그런 라면의 정보가 없습니다\" } ]";
		}
		// A bookmark is saved only when a product was found and the token is not exactly five
		// characters long.
		if(product != null && token.length() != 5) {
			addBooks(nameJson,token);
		}
		
		return new ResponseEntity<String>(result, head, HttpStatus.OK);
	}
	
	/**
	 * Looks up the user id for the token and records the name at most once, checking isBooks
	 * before setBooks.
	 */
	private void addBooks(String nameJson,String tokenV) {
		String name = (String) parser.parseMap(nameJson).get("name");
		Integer id = this.token.getID(tokenV);
		if(!this.books.isBooks(id, name)) {
			this.books.setBooks(id, name);
		}
	}
	
	private String getImageUrl(String nameJson) {
		String result = null;
		try {
			String name = (String) parser.parseMap(nameJson).get("name");
			// Whether image/<name>.jpg exists on the classpath decides between a fixed URL and a
			// live search.
			ClassPathResource img = new ClassPathResource("image/"+name+".jpg");
			if(!img.exists()) {
				String enName = URLEncoder.encode(name, StandardCharsets.UTF_8);
				// The name is URL-encoded, so a space becomes +; the query also fixes the engine,
				// the Korean interface language and the jpg file type.
				URI url = new URI(env.getSearch_url()+"/search.json?engine=google_images&hl=ko&tbs=ift:jpg&q="+enName+"&api_key="+env.getSearch_key());
				String response =  http.getForObject(url, String.class);
				Map<String,Object> json = parser.parseMap(response);
				List<Map<String,Object>> images_results = (List<Map<String,Object>>)json.get("images_results");
				if(images_results == null || images_results.isEmpty()) {
					return null;
				}
				// This first hit's original URL is returned even if the download below fails.
				result = (String) images_results.get(0).get("original");
				// Store the first search hit locally so later lookups are served from the classpath
				try {
					URL imgUrl = new URL(result);
					HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
					conn.setRequestProperty("User-Agent", "Mozilla/5.0");
					conn.connect();
					File classes = new File("/home/appuser/start/resources/web/slurp/ROOT/WEB-INF/classes/");
					File imageDir = new File(classes, "image");
					File file = new File(classes, img.getPath());
					// The canonical path must lie inside the image directory. createNewFile
					// returns false for an existing file, so a stored image is never overwritten.
					if(file.getCanonicalPath().startsWith(imageDir.getCanonicalPath()+File.separator)
							&& file.createNewFile()) {
						// an image that can't be read or written leaves no empty file behind
						boolean written = false;
						try {
							BufferedImage image = ImageIO.read(conn.getInputStream());
							written = image != null && ImageIO.write(image, "jpg", file);
						} finally {
							if(!written) file.delete();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				// A local hit needs no network call and maps the name onto a fixed image host
				// path.
				result = "https://images.example/image/rame/"+name+".jpg";
			}
		} catch (URISyntaxException e) {
			// On a bad URI the error is printed and null is returned.
			e.printStackTrace();
		}
		return result;
	}
	
	private String getProduct(String nameJson) {
		String name = (String) parser.parseMap(nameJson).get("name");
		// The name value no yields no product, so both endpoints answer with the error object.
		if(name.equals("no")) {
			return null;
		}
		// On a cache miss the API is queried; on a hit the code goes straight to getDatas.
		if(!ramen.isRamen(name)) {
			try {
				URI url = new URI(env.getApi_Url()+"/openapi/tn_pubr_public_nutri_process_info_api?serviceKey="+env.getApi_Key()+"&type=json&foodNm="+URLEncoder.encode(name, StandardCharsets.UTF_8));
				String response =  http.getForObject(url, String.class);
				Map<String,Object> json = (Map<String,Object>)parser.parseMap(response).get("response");
				Map<String,Object> body = (Map<String,Object>)json.get("body");
				// The data sits at response.body.items; a missing body means not found and nothing
				// is cached.
				if(body == null) {
					return null;
				}
				List<Map<String,Object>> items = (List<Map<String,Object>>)body.get("items");
				// Only the first item is checked, and its foodLv3Nm must equal the fixed category
				// string or null is returned uncached.
				String type = (String) items.get(0).get("foodLv3Nm");
				if(!type.equals("면류")) {
					return null;
				}
				
				// Caching the first item makes later lookups of this name skip the API.
				ramen.setRamen(name,items.get(0));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		// If the URI failed to build, nothing was cached, and whatever getDatas returns for the
		// name is serialized anyway.
		return new Gson().toJson(ramen.getDatas(name));
	}
	
}
