/*
 * An example application to start with the agent; not part of the agent.
 * Does an application's part and no more: one HTTP GET to the URL given, prints the status code, exits.
 *
 *   java stubs/ExampleApp.java <url>
 */

import java.net.HttpURLConnection;
import java.net.URL;

public class ExampleApp {
    public static void main(String[] args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
        System.out.println("GET " + args[0] + " -> " + connection.getResponseCode());
        connection.disconnect();
    }
}
