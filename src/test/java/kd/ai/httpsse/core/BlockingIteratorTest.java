/*
 * Checks how BlockingIterator ends. Items put before finish are still returned in order before the
 * end. An empty iterator whose wait runs out gives no value or, when asked to, throws KDException.
 */
package kd.ai.httpsse.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import kd.bos.exception.KDException;

import org.junit.Test;

public class BlockingIteratorTest {
    @Test
    public void drainsItemsQueuedBeforeFinish() {
        BlockingIterator<String> it = new BlockingIterator<>();
        it.put("a");
        it.put("b");
        it.finish();
        assertEquals("a", it.tryGetNext().getItem());
        assertEquals("b", it.tryGetNext().getItem());
        assertFalse(it.tryGetNext().hasValue());
    }

    @Test
    public void timeoutEndsTheIteration() {
        // Nothing is ever put, so once the wait of 20 runs out the pull ends without a value.
        assertFalse(new BlockingIterator<String>(20).tryGetNext().hasValue());
    }

    @Test(expected = KDException.class)
    public void timeoutThrowsWhenAsked() {
        new BlockingIterator<String>(20, true).tryGetNext();
    }
}
