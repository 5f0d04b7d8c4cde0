/*
 * One log message tagged with the stream it came from: ERR for the error stream or OUT for the
 * output stream.
 */
package welvenex.docker;

public final class LogEntry {
    private final EntryType type;
    private final String message;

    public LogEntry(final EntryType type, final String message) {
        this.type = type;
        this.message = message;
    }

    public EntryType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public enum EntryType {
        ERR, OUT
    }
}
