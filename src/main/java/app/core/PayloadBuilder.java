/*
 * Builds one Server-Sent Events message as text: appendId and appendData each add a line, and
 * build adds the closing blank line.
 */
package app.core;

public final class PayloadBuilder implements MessageBuilder {
    private final StringBuilder buffer = new StringBuilder();

    PayloadBuilder() {
    }

    @Override
    public final PayloadBuilder appendId(String id) {
        this.buffer.append("id:").append(id).append('\n');
        return this;
    }

    @Override
    public final PayloadBuilder appendData(String data) {
        this.buffer.append("data:").append(data).append('\n');
        return this;
    }

    @Override
    public final String build() {
        // build appends to the same buffer, so each further call adds one more blank line.
        return buffer.append('\n').toString();
    }
}
