/*
 * Queues Detail items and loads them one at a time on a lowest-priority AsyncTask, passing a UI
 * refresh back to the main thread whenever an item asks for one. loadItemDetail puts the item on
 * the shared deque under mLock and starts a worker if none exists; otherwise it sets mHasAddFlag
 * so the running or finishing worker picks up the new work. The worker polls until the deque is
 * empty, and onPostExecute either starts a fresh worker for late arrivals or calls
 * loadDetailTaskFinish. After destroy, loadItemDetail returns at once.
 */
package com.velvador.minfo.imgvid;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayDeque;

public class AsynLoadDetail {
	private static final String TAG = "Minfo.Log";
	private   LoadDetailTask mLoadDetailTask = null;
	private boolean mHasAddFlag = false;
	private ArrayDeque<Detail> mLoadItemDeque = null;
	private Object mLock = new Object();
	private boolean mHasInit = false;
	/**
	 * A limit of zero or less, including the default -1, turns off trimming of the queue.
	 */
	protected int mMaxItemCount = -1;
	
	public AsynLoadDetail(int maxItemCount){
		mLoadItemDeque = new ArrayDeque<Detail>();

		mMaxItemCount = maxItemCount;

		init();
	}
	
	public AsynLoadDetail(){
		this(-1);
	}
	
	private void init(){
		if(!mHasInit){
			mHasInit = true;
		}
	}
	
	public void clearLoadItems(){
		mHasAddFlag = false;
		
		synchronized (mLock) {
			mLoadItemDeque.clear();
		}
	}
	
	public void destroy(){
		clearLoadItems();
		
		if(mLoadDetailTask != null){
			mLoadDetailTask.cancel(true);
		}
		mHasInit = false;
	}

	/**
	 * Removes at most one item per call, and only the head when it reports itself invalid. With a
	 * limit of 10 and 11 queued behind a valid head, nothing is removed.
	 */
	private void restrictDequeSize(){
		if(mMaxItemCount >0 && mLoadItemDeque.size() > mMaxItemCount){
			Detail item = mLoadItemDeque.peek();
			if(!item.isValid()){
				mLoadItemDeque.poll();
			}	
		}
	}
	public void loadItemDetail(final Detail item){
		loadItemDetail(item, false);
	}
	
	public void loadItemDetail(final Detail item, final boolean needAsyn){
		if(!mHasInit || item== null){
			return;
		}

		synchronized (mLock) {
			// Removing first keeps each item queued only once; requesting it again moves it rather
			// than adding a copy.
			mLoadItemDeque.remove(item);
			restrictDequeSize();
			// With needAsyn true the item goes to the front and is loaded next; otherwise it waits
			// behind the earlier items.
			if(needAsyn){
				mLoadItemDeque.addFirst(item);
			}else {
				mLoadItemDeque.add(item);
			}
		}
		
		if(mLoadDetailTask == null){
			mLoadDetailTask = new LoadDetailTask();
			mLoadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			// A worker already exists, so the flag tells it, or its onPostExecute, that more items
			// have arrived.
			mHasAddFlag = true;
		}
	}
	
	protected void loadDetailTaskFinish(){
		
	}
	
	private class LoadDetailTask extends AsyncTask<Void, Detail, Void> {
		
		@Override
		protected Void doInBackground(Void... v) {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

			try {
				do {
					// The flag is cleared before polling, so if the poll finds nothing but an add
					// set the flag in the meantime, the loop polls again instead of exiting.
					mHasAddFlag = false;
					Detail item;
					synchronized (mLock) {
						item = mLoadItemDeque.poll();
					}
					
					if (item == null) {
						if(mHasAddFlag){
							continue;
						}else{
							Log.i(TAG, "loadIconTask close");
							return null;
						}
					}

					// Loading runs on this background thread; only items that report a change are
					// published for refreshDetailUI on the main thread.
					if (item.loadDetailAndNeedRefresh()) {
						publishProgress(item);
					}
				} while (!isCancelled());
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Detail... values) {
			Detail item = values[0];
			item.refreshDetailUI();
		}

		@Override
		protected void onPostExecute(Void v) {
			// Cleared first so the next loadItemDetail can start a new worker; a cancelled task
			// neither restarts nor reports that it has finished.
			mLoadDetailTask = null;
			if (!isCancelled()) {
				if(mHasAddFlag){
					mLoadDetailTask = new LoadDetailTask();
					mLoadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					AsynLoadDetail.this.loadDetailTaskFinish();
				}
			}
		}
	}

	/**
	 * Loading runs off the main thread and refreshing on it, while isValid decides whether the
	 * queue head may be dropped when the queue is over its limit.
	 */
	public interface Detail {
		public boolean loadDetailAndNeedRefresh();
		public void refreshDetailUI();
		public boolean isValid();
	}
}
