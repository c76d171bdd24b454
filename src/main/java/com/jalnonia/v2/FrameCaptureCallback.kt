/*
 * Stores the delivered bytes, possibly null, in the shared ref, then releases the latch so a
 * waiting thread can read them.
 */
package com.jalnonia.v2

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class FrameCaptureCallback(
  private val result: Ref.ObjectRef<ByteArray?>,
  private val latch: CountDownLatch,
) : (ByteArray?) -> Unit {
  override fun invoke(bytes: ByteArray?) { result.element = bytes; latch.countDown() }
}
