// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a commit that took too long (never thrown here).
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommitTimeoutException(String message) {
        super(message);
    }
}
