package app.core;

/**
 * HTTP protocol versions the server speaks.
 */
public enum Protocol {
    a("HTTP/1.1");

    private final String name;

    Protocol(String name) {
        this.name = name;
    }

    /**
     * Text written at the start of every response status line.
     */
    public String getName() {
        return name;
    }
}
