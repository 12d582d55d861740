/*
 * Holds a single boolean flag under the object monitor and uses it as a wake-up signal between
 * threads. signal sets the flag and wakes every waiter. acquire waits and then clears the flag,
 * awaitSignal waits and leaves it set, and getAndClear checks it without waiting.
 */
package com.lanvadex.flash;

final class Semaphore {

    private boolean signaled;

    Semaphore(boolean v) {
	signaled = v;
    }

    synchronized boolean isSignaled() {
	return signaled;
    }


    synchronized void awaitSignal() {
	try {
	    while (!signaled) {
		wait();
	    }
	} catch (InterruptedException e) {
	    throw Semaphore.<RuntimeException>rethrow(e);
	}
    }
    
    synchronized void acquire() {
	try {
	    while (!signaled) {
		wait();
	    }
	    signaled = false;
	} catch (InterruptedException e) {
	    throw Semaphore.<RuntimeException>rethrow(e);
	}
    }
    
    synchronized void signal() {
	if (!signaled) {
	    signaled = true;
	}
	notifyAll();
    }

    synchronized boolean getAndClear() {
	boolean result = signaled;
	signaled = false;
	return result;
    }

    /*  Passes the interruption on to the caller unchanged.  */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// Throws the checked interruption without declaring it; the return type lets callers write
	// throw.
	throw (T) thrown;
    }
}
