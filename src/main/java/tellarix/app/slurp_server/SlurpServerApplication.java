/*
 * Starts the embedded Spring Boot application; component scanning from this package picks up the
 * db and service beans.
 */
package tellarix.app.slurp_server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SlurpServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(SlurpServerApplication.class, args);
	}

}
