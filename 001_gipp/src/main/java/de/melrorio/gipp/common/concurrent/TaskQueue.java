package de.melrorio.gipp.common.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A simple thread pool implementation.
 * It manages a pool of working threads which wait for new runnable tasks.
 */
public class TaskQueue
{
	/** Contains the existing details of thread pool. */
	ThreadGroup threadPool;

	/** Pending tasks, processed in the order they were added. */
	Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();

	/**
	 * Creates a thread pool with a given size.
	 * @param name name of the thread pool group.
	 * @param number number of worker threads.
	 */
	public TaskQueue(String name, int number)
	{
		// Blank or null names fall back to a default group name, and counts below 1 are raised to
		// 1, so the pool always has at least one worker. For example, 0 or -3 gives a single
		// worker.
		final String poolName;
		final int threadNumber;
		int i;

		if(name == null || name.equals(""))
			poolName = "Application ThreadPool";
		else
			poolName = name;
		if(number < 1)
			threadNumber = 1;
		else
			threadNumber = number;

		// All workers join this group, so interruptRunning reaches every one of them with a single
		// call.
		this.threadPool = new ThreadGroup(poolName);
		for(i = 0; i < threadNumber; i++)
			new PoolWorker(this.threadPool, i).start();
	}

	/**
	 * Adds a new task to the work queue.
	 * @param task defines the new task.
	 */
	public void addTask(Runnable task)
	{
		synchronized(this.taskQueue)
		{
			this.taskQueue.offer(task);
			// One task needs only one worker, so one waiting worker is woken. notify must run
			// while holding the queue's monitor, which is why the offer sits inside the same
			// block.
			this.taskQueue.notify();
		}
	}

	/** Used to identify tasks, that are only added once. */
	private Map<String, Runnable> lookupMap = new HashMap<String, Runnable>();

	/**
	 * Adds a new task to the work queue.
	 * But if multiple calls with the same ID occur inside the given time span, only the most current task will be queued.
	 * @param id the unique task name.
	 * @param delay the time frame in milliseconds, for possible multiple calls.
	 * @param task defines the new task.
	 */
	public void addTaskOnce(final String  id, final long delay, final Runnable task)
	{
		if(task == null)
			return;

		// Remember the most recent task for this ID.
		synchronized(this.lookupMap) { this.lookupMap.put(id, task); }

		(new Thread("Add \"" + id + "\" task once.")
		{
			public void run()
			{
				if(delay > 0)
					try { Thread.sleep(delay); }
					catch(InterruptedException e) { return; }

				// When the delay has expired and this task is still in the lookup map - add it to the queue; otherwise not.
				synchronized(TaskQueue.this.lookupMap) {
					// Compares identity, not equals, so a later call passing an equal but
					// different Runnable still replaces this one.
					if(TaskQueue.this.lookupMap.get(id) != task)
						return;	// A more recent task with the same ID exists. So ignore this task.

					// The lookup map is locked before the queue here. Workers only ever lock the
					// queue.
					synchronized(TaskQueue.this.taskQueue) {
						TaskQueue.this.taskQueue.offer(task);
						TaskQueue.this.taskQueue.notify();
					}
				}
			}
		}).start();
	}

	/** Removes all previously added tasks which are not yet processed. */
	public void removeAllTasks()
	{
		while(this.taskQueue.poll() != null) { /* Loop until all elements are removed.*/ }
	}

	/** Interrupts all running tasks. */
	public void interruptRunning()
	{
		this.threadPool.interrupt();
	}

	/**
	 * Worker thread for the thread pool. It will wait for work and execute the work when it becomes available.
	 */
	class PoolWorker extends Thread
	{
		public PoolWorker(ThreadGroup pool, int id)
		{
			// Thread names look like "Pool - Worker #0".
			super(pool, null, pool.getName() + " - " + "Worker #" + id);
		}

		public void run()
		{
			Runnable task;

			while(true) { // Run for ever...
				synchronized(TaskQueue.this.taskQueue)
				{
					// The emptiness test is rechecked after every wakeup, because a wait can end
					// while the queue is still empty. Interrupts are ignored, so the worker keeps
					// waiting.
					while(TaskQueue.this.taskQueue.isEmpty()) {
						try { TaskQueue.this.taskQueue.wait(); }
						catch(InterruptedException e) { /* Ignore this case and continue with the loop. */ }
					}
				}

				// Polled outside the lock, so another worker may take the task first. The null
				// check below covers that case.
				task = TaskQueue.this.taskQueue.poll();
				try {
					if(task != null)
						task.run();
				} catch(RuntimeException e) {
					// Make sure the worker never dies.
					e.printStackTrace();
				}
				// Clears an interrupt from interruptRunning aimed at the finished task, so it does
				// not reach the next one.
				Thread.interrupted(); // Clear the interrupted flag.
			}
		}
	}
}
