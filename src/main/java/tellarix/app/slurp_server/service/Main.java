/*
 * Maps / and /signup to the view names index and signup for Spring's view resolver; the Model
 * parameters go unused.
 */
package tellarix.app.slurp_server.service;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class Main {
    
    @RequestMapping("/")
    public String main(Model model){
        return "index";
    }

    @RequestMapping("/signup") 
    public String signup(Model model){
        return "signup";
    }
}
