/*
 * Serializes the acquiring and releasing of a single numeric handle, so that at most one AsyncTask
 * runs at a time. Subclasses supply the tasks and the readiness checks. acquireHandle first
 * requests release of any held handle, then either installs the new acquire task or, if one is
 * already running, parks it as the next one. executeNextTaskIfReady starts a pending release
 * before a pending acquire, and each task's onPostExecute updates the shared Handle and task
 * fields and calls it again, so queued work continues. Listeners hear when a handle is confirmed,
 * cannot be obtained, or is released with nothing queued behind it.
 */
package com.bellenor.tt.transit.android.ui.handle;

import android.os.AsyncTask;

import com.bellenor.tt.transit.android.cg.api.ApiBase;

public abstract class HandleHelper<AcquireHandleResult extends ApiBase.ApiAcquireHandleResult, ReleaseHandleResult extends ApiBase.ApiHandleResult> {
	public interface OnHandleReleasedListener {
		public void onHandleReleased();
	}

	public interface OnHandleConfirmedListener {
		public void onHandleConfirmed(int handle);
	}
	
	public interface OnHandleUnableToConfirmListener {
		public void onHandleUnableToConfirm();
	}
	
	/**
	 * Keeps a separate set flag next to the value, so 0 can be a real handle; getHandle throws
	 * whenever the flag is clear.
	 */
	protected static class Handle {
		private int handle = 0;
		private boolean isSet = false;
		
		public void set(int handle) {
			this.handle = handle;
			this.isSet = true;
		}
		
		public void release() {
			this.handle = 0;
			this.isSet = false;
		}
		
		public boolean getIsSet() {
			return this.isSet;
		}
		
		public int getHandle() {
			if(!this.isSet) {
				throw new RuntimeException("Cannot get handle - it is not set!");
			}
			return this.handle;
		}		
	}
	
	private final Handle handle = new Handle();
	private OnHandleReleasedListener onHandleReleasedListener;
	private OnHandleConfirmedListener onHandleConfirmedListener;
	private OnHandleUnableToConfirmListener onHandleUnableToConfirmListener;
	
	private HandleHelper<AcquireHandleResult, ReleaseHandleResult>.AcquireHandleTask acquireHandleTask;
	private HandleHelper<AcquireHandleResult, ReleaseHandleResult>.AcquireHandleTask nextAcquireHandleTask;
	private HandleHelper<AcquireHandleResult, ReleaseHandleResult>.ReleaseHandleTask releaseHandleTask;
	
	protected abstract boolean canAcquireHandleNow();
	protected abstract boolean canReleaseHandleNow();	
	protected abstract ReleaseHandleTask createReleaseHandleTask();
	
	protected boolean isHandleSet() {
		return this.handle.getIsSet();
	}
	
	public boolean handleIsOrWillBeAcquired() {
		// True while a handle is held or an acquire is queued or running, unless a release is
		// waiting.
		return (this.handle.getIsSet() || acquireHandleTask != null) && releaseHandleTask == null;
	}
	
	public int getHandle() {
		return this.handle.getHandle();
	}
	
	protected void onHandleConfirmed(int handle) {
		if(this.onHandleConfirmedListener != null) {
			this.onHandleConfirmedListener.onHandleConfirmed(handle);
		}
	}

	public void setOnHandleConfirmedListener(OnHandleConfirmedListener listener) {
		this.onHandleConfirmedListener = listener;
	}
	
	protected void onHandleUnableToConfirm() {
		if(this.onHandleUnableToConfirmListener != null) {
			this.onHandleUnableToConfirmListener.onHandleUnableToConfirm();
		}
	}

	public void setOnHandleUnableToConfirmListener(OnHandleUnableToConfirmListener listener) {
		this.onHandleUnableToConfirmListener = listener;
	}
	
	protected void onHandleReleased() {
		if(this.onHandleReleasedListener != null) {
			this.onHandleReleasedListener.onHandleReleased();
		}
	}

	public void setOnHandleReleasedListener(OnHandleReleasedListener listener) {
		this.onHandleReleasedListener = listener;
	}
	
	protected void acquireHandle(HandleHelper<AcquireHandleResult, ReleaseHandleResult>.AcquireHandleTask task) {
		// Any held or in-flight handle is released first, so a new acquire never overlaps an old
		// one.
		this.releaseHandle();
		
		// A PENDING acquire has not started and can simply be replaced. A running one must finish,
		// so the new task waits in nextAcquireHandleTask and replaces any task already waiting
		// there.
		if(this.acquireHandleTask == null || this.acquireHandleTask.getStatus() == AsyncTask.Status.PENDING) {
			this.acquireHandleTask = task;
			this.executeNextTaskIfReady();
		} else {
			this.nextAcquireHandleTask = task;
		}
	}
	
	protected void releaseHandle() {
		if(this.releaseHandleTask == null) {
			if(this.acquireHandleTask != null) {
				// A not-yet-started acquire is dropped outright; the method throws if a handle is
				// nonetheless set at that point.
				if(this.acquireHandleTask.getStatus() == AsyncTask.Status.PENDING) {
					if(this.handle.getIsSet()) {
						throw new RuntimeException();
					}
					this.acquireHandleTask = null;
					
				} else {
					// A running acquire will produce a handle that must be returned. The release
					// is queued here and started from that acquire's onPostExecute.
					this.releaseHandleTask = createReleaseHandleTask();
				}
				
			} else if(this.handle.getIsSet()) {
				this.releaseHandleTask = createReleaseHandleTask();
				this.executeNextTaskIfReady();
			}
		}
	}
	
	protected void executeNextTaskIfReady() {
		if(!isProcessingTask()) {
			// Release takes priority over acquire, so an old handle is returned before a new one
			// is requested. If the subclass check fails, nothing runs until a later call.
			if(this.releaseHandleTask != null && this.releaseHandleTask.getStatus() == AsyncTask.Status.PENDING) {
				if(canReleaseHandleNow()) {
					this.releaseHandleTask.execute();
				}
			} else if(this.acquireHandleTask != null && this.acquireHandleTask.getStatus() == AsyncTask.Status.PENDING) {
				if(canAcquireHandleNow()) {
					this.acquireHandleTask.execute();
				}
			}
		}
	}
	
	/**
	 * Once execute is called, a task's status leaves PENDING. It therefore counts as processing
	 * until its field is cleared or replaced.
	 */
	protected boolean isProcessingTask() {
		return (this.acquireHandleTask != null && this.acquireHandleTask.getStatus() != AsyncTask.Status.PENDING) ||
				(this.releaseHandleTask != null && this.releaseHandleTask.getStatus() != AsyncTask.Status.PENDING);
	}
	
	protected abstract class AcquireHandleTask extends AsyncTask<Void, Void, AcquireHandleResult> {
		@Override
		protected void onPostExecute(AcquireHandleResult res) {
			// On an invalid result, the handle is cleared, any queued release is dropped, the
			// waiting acquire is promoted, failure is reported, and the next task is tried.
			if(!res.isHandleValid()) {
				HandleHelper.this.handle.release();
				// No handle was obtained, so an outstanding release has nothing to release.
				HandleHelper.this.releaseHandleTask = null;
				HandleHelper.this.acquireHandleTask = HandleHelper.this.nextAcquireHandleTask;
				HandleHelper.this.nextAcquireHandleTask = null;
				
				onHandleUnableToConfirm();
				
				executeNextTaskIfReady();
				
			} else {
				HandleHelper.this.handle.set(res.getHandle());
				HandleHelper.this.acquireHandleTask = HandleHelper.this.nextAcquireHandleTask;
				HandleHelper.this.nextAcquireHandleTask = null;
				
				// If a release was requested while this acquire ran, the fresh handle is released
				// at once and never confirmed.
				if(HandleHelper.this.releaseHandleTask != null) {
					executeNextTaskIfReady();
				} else {
					onHandleConfirmed(HandleHelper.this.handle.getHandle());
				}
			}
		}
	}
	
	protected abstract class ReleaseHandleTask extends AsyncTask<Void, Void, ReleaseHandleResult> {
		@Override
		protected void onPreExecute() {
			// Clears the handle on the UI thread before the background call, so subclasses must
			// read getHandle into their params before calling super.
			HandleHelper.this.handle.release();
		}
		
		@Override
		protected void onPostExecute(ReleaseHandleResult res) {
			// Any error code makes this throw; the fields below are updated only after a
			// successful release.
			if(res.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE) {
				throw new RuntimeException();
			}
			
			HandleHelper.this.releaseHandleTask = null;
			
			// A waiting acquire starts next. The release is reported only when nothing follows it.
			if(HandleHelper.this.acquireHandleTask != null) {
				executeNextTaskIfReady();
			} else {
				onHandleReleased();
			}
		}
	}
}
