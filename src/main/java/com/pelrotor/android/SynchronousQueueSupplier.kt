package com.pelrotor.android

import java.util.concurrent.SynchronousQueue
import kotlin.jvm.internal.Lambda

/**
 * Creates a new [SynchronousQueue] on every call.
 */
internal object SynchronousQueueSupplier : Lambda<Any>(0), Function0<Any>
{
    // Zero-capacity queue: each put blocks until another thread takes the element.
    override fun invoke(): Any = SynchronousQueue<Any>()

}
