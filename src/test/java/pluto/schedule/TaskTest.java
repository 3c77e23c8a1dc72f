/*
 * Checks the stage order of Task.run with a subclass that records every call and throws from one
 * chosen stage. run is called directly, so everything happens on the test thread.
 */
package pluto.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class TaskTest {
    static class RecordingTask extends Task {
        final StringBuilder CALLS = new StringBuilder();
        final String FAILING_STEP;

        RecordingTask(String failingStep) {
            FAILING_STEP = failingStep;
        }

        /**
         * The name is recorded before the throw, so the record shows the failing stage itself as
         * well as whatever ran after it.
         */
        private void step(String name) throws Exception {
            CALLS.append(name).append(' ');
            if (name.equals(FAILING_STEP)) {
                throw new Exception(name);
            }
        }

        @Override
        public void setTaskProperty(Properties prop) {
        }

        @Override
        public void execute_initiate() throws Exception {
            step("initiate");
        }

        @Override
        public void execute_initiateError(Throwable thw) {
            CALLS.append("initiateError ");
        }

        @Override
        public void execute() throws Exception {
            step("execute");
        }

        @Override
        public void release_Resource() {
            CALLS.append("release");
        }
    }

    @Test
    void runStopsAfterInitiateErrorAndReleasesAfterExecuteError() {
        RecordingTask task = new RecordingTask("initiate");
        task.run();
        // Neither execute nor release appears, because run returns right after
        // execute_initiateError.
        assertEquals("initiate initiateError ", task.CALLS.toString());
        task = new RecordingTask("execute");
        task.run();
        assertEquals("initiate execute release", task.CALLS.toString());
    }
}
