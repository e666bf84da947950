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
     * Read without the lock, so another thread may see a stale value.
     */
    public boolean isPause() {
        return this.mPauseFlag;
    }

    /**
     * Call from the worker loop: blocks while paused until onResume notifies; an interrupt ends
     * the wait and stays set for the loop's next sleep. It returns after one wake-up without
     * rechecking the flag.
     */
    public void pauseThread() {
        synchronized (this.mPauseLock) {
            if (this.mPauseFlag) {
                try {
                    this.mPauseLock.wait();
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
