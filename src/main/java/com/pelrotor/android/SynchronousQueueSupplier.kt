package com.pelrotor.android

import functions.FunctionBase
import functions.Producer
import java.util.concurrent.SynchronousQueue

/**
 * Creates a new [SynchronousQueue] on every call.
 */
internal object SynchronousQueueSupplier : FunctionBase(0), Producer
{
    // Zero-capacity queue: each put blocks until another thread takes the element.
    override fun produce(): Any = SynchronousQueue<Any>()

}
