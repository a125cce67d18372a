/*
 * Runs the example app: registers TickHandle for server-sent events, then starts with the
 * arguments, the name example and 8080 as the port value.
 */
package example;

import com.velsavan.ZenApp;

/**
 * 示例应用：java example.Application [-p端口]
 */
public class Application extends ZenApp {

    public static void main(String[] args) {
        Application app = new Application();
        app.serverSentEventHandle(new TickHandle());
        app.start(args, "example", 8080);
    }
}
