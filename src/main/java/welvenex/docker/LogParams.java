/*
 * Chainable options for reading container logs: which streams to include, whether to add
 * timestamps, and how many trailing entries to ask for. Start from create; each flag begins false
 * and can only be turned on.
 */
package welvenex.docker;

public final class LogParams {
    private boolean withStdErr;
    private boolean withStdOut;
    private boolean withTimestamps;
    /**
     * Defaults to 0. tail stores any int without checking, so zero or a negative value is passed
     * on as given.
     */
    private int tail = 0;

    private LogParams() {

    }

    public static LogParams create() {
        return new LogParams();
    }

    public LogParams withStdErr() {
        this.withStdErr = true;
        return this;
    }

    public LogParams withStdOut() {
        this.withStdOut = true;
        return this;
    }

    public LogParams withTimestamps() {
        this.withTimestamps = true;
        return this;
    }

    public LogParams tail(final int tail) {
        this.tail = tail;
        return this;
    }

    public boolean isWithStdErr() {
        return withStdErr;
    }

    public boolean isWithStdOut() {
        return withStdOut;
    }

    public boolean isWithTimestamps() {
        return withTimestamps;
    }

    public int getTail() {
        return tail;
    }
}
