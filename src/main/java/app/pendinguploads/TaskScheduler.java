package app.pendinguploads;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class - TaskScheduler holds methods to facilitate scheduling of tasks /operations. Extends from Java.util.Timer, the task
 * gets executed only as long as the process is running.
 */

class TaskScheduler extends Timer {
    /**
     * Each name maps to at most one task. Scheduling a task under an existing name replaces the
     * old one.
     */
    private Map<String, ScheduledTask> tasks = null;
    private SdkCore logger = null;

    /**
     * Constructor for the class
     * @param logger Handle to the logger instance
     */
    public TaskScheduler(SdkCore logger) {
        this.logger = logger;
        tasks = new HashMap<String, ScheduledTask>();
    }

    /**
     * Method to activate a given task. If the task is already activated, no operation is carried out on the task.
     * @param taskName The name of the task provided by the user
     * @return true after successful activation, false otherwise. Activation of already active task is considered a valid case and will be returned as true
     */
    public boolean activate(String taskName) {
        // Only flips the flag. The timer keeps firing either way, and run calls onTick only while
        // active.
        ScheduledTask taskObj = tasks.get(taskName);

        if (taskObj != null) {
            if (taskObj.active == false) {
                taskObj.active = true;
            }
            return true;
        }

        return false;
    }

    /**
     * Method to cancel a given task and remove it from the scheduler.
     * @param taskName The name of the task provided by the user
     * @return true after successful cancellation, false if no task by the given name exists
     */
    public boolean cancelTask(String taskName) {
        ScheduledTask taskObj = tasks.get(taskName);

        if (taskObj != null) {
            // Taking the task's lock waits for any onTick in progress to finish, so no onTick
            // starts after this method returns.
            synchronized (taskObj.lock) {
                taskObj.active = false;
                taskObj.cancel();
            }
            tasks.remove(taskName);
            // Clears cancelled tasks out of the timer's queue.
            super.purge();
            return true;
        }
        return false;
    }

    /**
     * Getter to get a timer task instance.
     * @param taskName The name of the task provided by the user
     * @return An instance of the TimerTask, if a task by the given name exists. null otherwise
     */
    public ScheduledTask getTask(String taskName) {
        return tasks.get(taskName);
    }

    public abstract class ScheduledTask extends TimerTask {

        private Object lock = new Object();
        private boolean active = false;

        /**
         * The task schedules itself during construction, before subclass fields are set. This is
         * harmless only because active starts false, so onTick cannot run until activate is
         * called.
         */
        public ScheduledTask(String taskName, long delay, long period) {
            scheduleTask(taskName, delay, period);
        }

        private void scheduleTask(String taskName, long delay, long period) {
            try {
                if (taskName != null && !taskName.isEmpty()) {
                    if (delay >= 0 && period >= 0) {
                        //stop any previous scheduled instance of the same schedule
                        cancelTask(taskName);
                        tasks.put(taskName, this);
                        schedule(this, delay, period);
                    } else {
                        logger.log('E', "Cannot add task (%s). Period/Delay invalid. Period = %d Delay = %d", taskName, period, delay);
                    }
                } else {
                    logger.log('E', "Cannot add task. Invalid name");
                }
            } catch (Exception e) {
                logger.logException(e, 'E', "Exception while initializing scheduler name(%s)", taskName);
            }
        }

        public abstract boolean onTick();

        public void run() {
            synchronized (lock) {
                if (active) {
                    boolean result = onTick();

                    // When onTick returns false the task goes dormant but stays scheduled. A later
                    // activate resumes it.
                    if (result == false) {
                        //auto-deactivate
                        active = false;
                    }
                }
            }
        }
    }

}
