/*
 * Runs queued icon tasks one at a time on a single AsyncTask worker. load runs off the main
 * thread, and deliver runs on the main thread for each task whose load returned true. enqueueTask
 * adds the task under the lock and starts a worker if none exists; otherwise it sets pending. The
 * worker drains the queue. Its onPostExecute then starts a fresh worker if pending was set, or
 * calls onIdle.
 */
package imagecache;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;

public class IconLoadQueue {

	/**
	 * load returns true when the result should be delivered; isReady decides whether trimming may
	 * drop the task.
	 */
	public interface QueueTask {

		boolean load();

		void deliver();
		
		boolean isReady();
	}

	private QueueWorker worker = null;
	private boolean pending = false;

	private ArrayDeque<QueueTask> queue = null;
	private Object lock = new Object();

	private boolean enabled = false;
	/**
	 * Zero or less means trimming never drops anything.
	 */
	protected int maxSize = -1;

	public IconLoadQueue() {
		this(-1);
	}

	public IconLoadQueue(int maxSize) {
		this.queue = new ArrayDeque<QueueTask>();
		this.maxSize = maxSize;
		this.enable();
	}

	private void enable() {
		if (!this.enabled) {
			this.enabled = true;
		}
	}

	/**
	 * Removes at most one task per call, the head, and only when its isReady is false; a ready
	 * head is kept.
	 */
	private void trimQueue() {
		if ((this.maxSize > 0) && (this.queue.size() > this.maxSize)) {
			if (!this.queue.peek().isReady()) {
				this.queue.poll();
			}
		}
	}

	protected void onIdle() {
	}

	public void enqueue(QueueTask task) {
		enqueueTask(task, false);
	}
	
	public void enqueueTask(QueueTask task, boolean first) {
		if (!enabled) {
			return;
		}

		if (task != null) {
			synchronized (this.lock) {
				// Removing first makes a re-enqueued task move instead of appearing twice; with
				// first set, it jumps to the front.
				queue.remove(task);
				trimQueue();
				if (first) {
					queue.addFirst(task);
				} else {
					queue.add(task);
				}
			}

			if (this.worker == null) {
				worker = new QueueWorker();
				worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				pending = true;
			}
		}
	}

	private class QueueWorker extends AsyncTask<Void, QueueTask, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 设置线程为最低优先级
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			try {

				do {
					// Cleared before each poll, so an enqueue arriving after this point keeps the
					// loop polling when the queue looks empty.
					pending = false;
					QueueTask task = null;
					synchronized (lock) {
						task = queue.poll();
					}

					if (task != null) {
						if (task.load()) {
							publishProgress(task);
						}
					} else {
						if (!pending) {
							// there is no more
							Log.i("Minfo.Log", "loadIconTask close");
							return null;
						}
					}
				} while (!this.isCancelled());
			} catch (Exception e) {
				Log.e("Minfo.Log", "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so a later enqueue starts a new worker instead of only setting
			// pending.
			worker = null;
			if (!this.isCancelled()) {
				if (pending) {
					// 需要更新一次后台图标数据
					worker = new QueueWorker();
					worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					onIdle();
				}
			}
		}

		@Override
		protected void onProgressUpdate(imagecache.IconLoadQueue.QueueTask... values) {
			// The worker publishes one task per call, so only the first value is present.
			QueueTask task = values[0];
			task.deliver();
		}
	}
}
