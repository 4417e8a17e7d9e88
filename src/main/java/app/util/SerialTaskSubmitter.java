/*
 * Numbers tasks in sequence and hands each one to a submitter. The lock makes id assignment and
 * submission a single step, so ids start at 1, rise by one, and reach the submitter in that order.
 */
package app.util;

public final class SerialTaskSubmitter {
    public long nextId;

    public synchronized long submitNext(TaskFactory factory,
            TaskSubmitter submitter) {
        if (factory == null || submitter == null) {
            throw new IllegalArgumentException("V3 task factory and submitter are required");
        }
        long id = ++nextId;
        CaptureExecutors.KeyedTask task = factory.create(id);
        // A null task fails after nextId has already advanced, so that id is never used.
        if (task == null) {
            throw new IllegalArgumentException("V3 task factory returned null");
        }
        submitter.submit(task);
        return id;
    }

    public interface TaskFactory {
        CaptureExecutors.KeyedTask create(long id);
    }

    public interface TaskSubmitter {
        void submit(CaptureExecutors.KeyedTask task);
    }
}
