/*
 * Hands items from producer threads to a consumer that blocks until an item arrives or the stream
 * is finished. put and finish add work and wake a waiter under the same lock that tryGetNext waits
 * on. Items already queued are still returned after finish, and a finished queue yields an empty
 * result only once it has been drained. A positive timeout bounds each wait and then yields an
 * empty result, or a KDException if so configured.
 */
package kd.ai.httpsse.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.KDException;

public class BlockingIterator<T> implements KIterator<T> {
	private final ReentrantLock takeLock = new ReentrantLock();
    private final Condition notEmpty = takeLock.newCondition();
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final Queue<T> items = new ConcurrentLinkedQueue<>();
    /**
     * Zero or a negative value means waiting with no limit; the no-argument constructor uses -1.
     */
    private final int defaultTimeout;
    private final boolean throwExWhenTimeout;
    
    public BlockingIterator() {
        this(-1);
    }
    
    public BlockingIterator(int defaultTimeoutMS) {
        this(defaultTimeoutMS, false);
    }
    
    public BlockingIterator(int defaultTimeoutMS, boolean throwExWhenTimeout) {
    	this.defaultTimeout = defaultTimeoutMS;
        this.throwExWhenTimeout = throwExWhenTimeout;
    }
    
	@Override
	public KIteratorResult<T> tryGetNext() {
		takeLock.lock();
        try {
        	while (items.size() == 0 && !finished.get()) {
            	if (defaultTimeout <= 0) {
            		notEmpty.await();
            	} else {
	            	// The timeout starts over after each wakeup that finds the queue still empty
	            	// and unfinished, so the total wait can exceed it.
	            	if(!notEmpty.await(defaultTimeout, TimeUnit.MILLISECONDS)) {
	            		if(throwExWhenTimeout) {
			                throw new KDException("KIterator timeout: " + defaultTimeout + "ms");
			            }
	                    // This result carries no value, the same shape as the result for a
	                    // finished, drained queue.
	                    return KIteratorResult.of(false, null);
	        		}
            	}
            }
            boolean hasValue = false;
            T item = null;
            if(items.size()>0) {
            	hasValue = true;
            	item = items.poll();
            }
            if(items.size()>1) {
            	notEmpty.signal();
            }
            return KIteratorResult.of(hasValue, item);
        } catch (InterruptedException e) {
			throw new RuntimeException(e);
        } finally {
            takeLock.unlock();
        }
	}
	
	public void put(T item) {
		if(item==null) {
			throw new IllegalArgumentException("item is null");
		}
		// After finish, put is rejected, so finish must follow the last put.
		if(finished.get()) {
			throw new RuntimeException("can't put element when finished");
		}
		takeLock.lock();
		try {
			items.offer(item);
            notEmpty.signal();
		}finally {
            takeLock.unlock();
        }
	}
	
	public void finish() {
	    if (finished.get()) {
            return;
        }
		takeLock.lock();
		try {
		    // Set while holding the lock, so a consumer between its loop check and await cannot
		    // miss this wakeup.
		    finished.set(true);
            notEmpty.signal();
		}finally {
            takeLock.unlock();
        }
	}

}
