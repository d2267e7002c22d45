package de.melrorio.gipp.common.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a TaskQueue which is using a thread pool. To execute the run()
 * method of some Runnable object, call addTask() and pass it the Runnable
 * object as argument. To remove all remaining tasks, call removeAllTasks().
 *
 * This could also be used to replace synchronized blocks which are using
 * wait() and notify() or notifyAll() calls.
 *
 * Running tasks can be interrupted with interruptRunning(); waiting tasks
 * are not removed from queue by that. All added tasks could also be
 * discarded immedeatly with removeAllTasks().
 */
public class TaskQueue {
    /**
     * The queue also serves as the monitor for wait/notify between producers and workers.
     */
    Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();

    ThreadGroup threadPool;
    /**
     * This map is static, so ids passed to addTaskOnce are shared by every TaskQueue instance.
     */
    static private Map<String, Runnable> lookupMap = new HashMap<String, Runnable>();

    /**
     * Create a TaskQueue with given number of threads in pool to run the submitted tasks.
     * @param poolName      name of pool
     * @param numThreads    number of threads in tread pool
     */
    public TaskQueue(final String poolName, final int numThreads) {
        // A null or empty name falls back to a default, and a thread count below one is raised to
        // one.
        String inThreadPoolName = (poolName == null || poolName.equals("")) ? "Application ThreadPool" : poolName;
        int inNumThreads = (numThreads < 1) ? 1 : numThreads;

        threadPool = new ThreadGroup(inThreadPoolName);
        for (int i = 0; i < inNumThreads; i++) {
            // Workers start immediately and loop forever; nothing in this class stops them.
            new PoolWorker(threadPool, i).start();
        }
    }

    /**
     * Add a new Runnable task to the queue.
     * @param task A new Runnable object whose "run" method will be called by a
     * thread after it's "turn" has arrived.
     */
    public void addTask(final Runnable task) {
        synchronized (taskQueue) {
            taskQueue.offer(task);
            // One notify per offered task wakes one idle worker for it.
            taskQueue.notify();
        }
    }

    /**
     * This adds a new task to the TaskQueue after a given delay, but only if no
     * other task was registered with the same id in the meantime.
     *
     * @param id The id to use to mark this task running once.
     * @param delay The delay in milliseconds until task is added to queue.
     * @param task The new Runnable task to be executed.
     */
    public void addTaskOnce(final String id, final long delay, final Runnable task) {
        if (task == null) {
            return;
        }

        synchronized (lookupMap) {
            // A later call with the same id replaces this entry, so the earlier delayed thread
            // finds a different task and drops its own. The check is by reference, so registering
            // the same Runnable twice lets both threads queue it.
            lookupMap.put(id, task);
        }

        new Thread("Add \"" + id + "\" task once.") {
            @Override
            public void run() {
                // An interrupt during the delay discards the task.
                if (delay > 0) try { Thread.sleep(delay); } catch (InterruptedException e) { return; }
                synchronized (lookupMap) {
                    if (lookupMap.get(id) != task) return;
                    synchronized (taskQueue) {
                        taskQueue.offer(task);
                        taskQueue.notify();
                    }
                }
            }
        }.start();
    }

    /**
     * Remove all remaining tasks from task queue.
     */
    public void removeAllTasks() {
        // Only queued tasks are dropped. Running tasks and delayed addTaskOnce threads are
        // unaffected, so the delayed threads may still queue tasks afterwards.
        while (taskQueue.poll() != null) {
            // remove an element from queue and loop until queue empty.
        }
    }

    /**
     * Interrupt all threads which are running a method of the runnable interface.
     */
    public void interruptRunning() {
        // This also interrupts idle workers, which ignore the interrupt while waiting.
        threadPool.interrupt();
    }

    class PoolWorker extends Thread {
        public PoolWorker(final ThreadGroup pool, final int number) {
            // use "null" as Runnable parameter, then the Thread class is calling run() method
            super(pool, null, pool.getName() + " - Worker #" + number);
        }

        @Override
        public void run() {
            while (true) {
                synchronized (taskQueue) {
                    while (taskQueue.isEmpty()) {
                        try {
                            // Interrupts are swallowed so that a worker never leaves the pool.
                            taskQueue.wait();
                        } catch (InterruptedException ignore) {
                            // ignore any interrupt thread exceptions
                        }
                    }
                }

                // Another worker may take the task between leaving the lock and this poll, hence
                // the null check below.
                Runnable task = taskQueue.poll();
                // Only RuntimeException is caught, so an Error still ends this worker.
                try {
                    if (task != null) {
                        task.run();
                    }
                } catch (RuntimeException e) {
                    // We catch runtime exceptions in order to prevent a thread from
                    // dying if a task throws an exception. Otherwise the whole pool
                    // could become broken.
                    e.printStackTrace();
                }

                // ignore any interrupts thrown while the thread was inactive
                interrupted();
            }
        }
    }
}
