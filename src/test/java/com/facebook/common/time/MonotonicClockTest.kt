package com.facebook.common.time

import org.junit.Assert.assertEquals
import org.junit.Test

class MonotonicClockTest {

    @Test
    fun neverGoesBackAndGivesNanosFromMillis() {
        val times = ArrayDeque(listOf(1000L, 1500L, 1200L, 1700L))
        val clock = MonotonicClock.of(Clock { times.removeFirst() })

        assertEquals(1500L, clock.now())
        // The underlying clock stepped back to 1200: the previous value stands.
        assertEquals(1500L, clock.now())
        assertEquals(1_700_000_000L, clock.nowNanos())
    }
}
