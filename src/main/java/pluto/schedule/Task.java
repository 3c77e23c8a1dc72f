/*
 * Runs a batch job on its own thread in stages: execute_initiate, then execute, then
 * release_Resource. main creates the task from a class name and loads a properties file. It hands
 * the properties to setTaskProperty before start, then joins the thread, so main returns only
 * after the job ends.
 */
package pluto.schedule;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batch task run on its own thread: execute_initiate, then execute, then release_Resource.
 */
public abstract class Task extends Thread {
    private static final Logger log = LoggerFactory.getLogger(Task.class);

    protected Properties TASK_PROPERTY = null;
    private String TASK_ID = null;

    public void setTaskID(String taskId) {
        TASK_ID = taskId;
    }

    public abstract void setTaskProperty(Properties prop);

    public abstract void execute_initiate() throws Exception;

    public abstract void execute_initiateError(Throwable thw);

    public abstract void execute() throws Exception;

    public abstract void release_Resource();

    /**
     * A task whose execute_initiate throws goes no further than execute_initiateError.
     */
    @Override
    public void run() {
        try {
            execute_initiate();
        } catch (Throwable thw) {
            execute_initiateError(thw);
            return;
        }
        try {
            execute();
        } catch (Throwable thw) {
            // Failures in execute, Errors included, are only logged with the task ID. run
            // therefore never throws from this stage, and release_Resource follows.
            log.error("task {} execute error", TASK_ID, thw);
        } finally {
            release_Resource();
        }
    }

    /**
     * Starts a task: Task &lt;task class&gt; &lt;task properties file&gt;.
     */
    public static void main(String[] args) throws Exception {
        // args[0] must name a Task subclass with an accessible no-argument constructor; args[1] is
        // the path of its properties file.
        Task task = (Task) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties prop = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            prop.load(in);
        }
        task.setTaskProperty(prop);
        task.start();
        task.join();
    }
}
