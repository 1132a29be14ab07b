/*
 * Checks that SynchronousQueueSupplier.INSTANCE.invoke gives a SynchronousQueue and a different
 * one on each call, so no two callers share a queue.
 */
package com.pelrotor.android;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.SynchronousQueue;

import org.junit.Test;

public class SynchronousQueueSupplierTest {

    @Test
    public void invokeGivesANewSynchronousQueueEachCall() {
        Object first = SynchronousQueueSupplier.INSTANCE.invoke();

        assertTrue(first instanceof SynchronousQueue);
        assertNotSame(first, SynchronousQueueSupplier.INSTANCE.invoke());
    }
}
