package com.zalretro.bms.thread;

public class SendCMDThread extends Thread{

    private Object mPauseLock = new Object();
    private boolean mPauseFlag = false;

    public SendCMDThread(Runnable runnable) {
        super(runnable);
    }

    public void onPause() {
        synchronized (this.mPauseLock) {
            this.mPauseFlag = true;
        }
    }

    public void onResume() {
        synchronized (this.mPauseLock) {
            this.mPauseFlag = false;
            this.mPauseLock.notifyAll();
        }
    }

    /**
     * Read under the lock, so another thread sees the latest onPause or onResume.
     */
    public boolean isPause() {
        synchronized (this.mPauseLock) {
            return this.mPauseFlag;
        }
    }

    /**
     * Call from the worker loop: blocks while paused until onResume notifies; an interrupt ends
     * the wait with the thread's interrupt flag set again, so the loop's next sleep sees it. It
     * returns after one wake-up without rechecking the flag.
     */
    public void pauseThread() {
        synchronized (this.mPauseLock) {
            if (this.mPauseFlag) {
                try {
                    this.mPauseLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
