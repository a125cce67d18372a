package app.core;

/**
 * A message frame built field by field.
 */
public interface MessageBuilder {

    /**
     * Each append returns a builder so fields can be chained.
     */
    MessageBuilder appendId(String id);

    MessageBuilder appendData(String data);

    String build();
}
