/*
 * The Compose test rule's coroutine dispatcher for the tests. The rule's default one is unconfined,
 * so app code that follows an IO call went on on the IO thread, and so did the frame it started,
 * beside the main thread's. Like the app's, this one runs code on the main thread: on it, as the
 * default one does, else posted to the main looper. The rule takes only a TestDispatcher, whose
 * constructor is internal to kotlinx-coroutines-test: hence the suppression.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.telravel.merchant

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher

@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadDispatcher : TestDispatcher() {
    private val unconfined = UnconfinedTestDispatcher()
    override val scheduler: TestCoroutineScheduler get() = unconfined.scheduler

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) Handler(Looper.getMainLooper()).post(block) else unconfined.dispatch(context, block)
    }
}
