/*
 * Holds a long job's progress in plain mutable fields. A caller sets a total and then reports work
 * through advance, which keeps a whole-number percentage. reset clears the counters and the
 * message but leaves status, error and the paused and finished flags alone, so fail and markReady
 * call reset first and then set status.
 */
package app.progress;

public class ProgressTracker {

    private int state;
    private int progress;
    private String message;
    private long total;
    private long done;
    private int percent;
    private int status;
    private boolean paused;
    private boolean finished;
    private Throwable error;

    public ProgressTracker() {
        reset();
        percent = 0;
    }

    public void fail(Throwable e) {
        reset();
        status = 2;
        error = e;
    }

    public void markReady() {
        reset();
        status = 0;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }

    public void reset() {
        state = -1;
        progress = 0;
        message = null;
        total = 0;
        done = 0;
        percent = 0;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void advance(long amount) {
        done += amount;
        if(total > 0) {
            // Multiplies before dividing, in long arithmetic: total 200 and done 50 give 5000 /
            // 200 = 25. With total 0 the percentage is left as it was, and any overshoot past the
            // total is capped at 100.
            percent = (int) (done * 100 / total);
            if(percent > 100) percent = 100;
        }
        // blocks the caller while paused
        while (paused) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
