// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a job that ran too long (never thrown here).
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
