package com.facebook.common.time;

import com.facebook.common.internal.DoNotStrip;
import com.facebook.infer.annotation.Nullsafe;

import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Nullsafe(Nullsafe.Mode.LOCAL)
@ThreadSafe
public interface MonotonicClock {
  /**
   * Gets the monotonic time in nanoseconds
   *
   * @return monotonic time in nanoseconds
   */
  @DoNotStrip
  long nowNanos();

  /**
   * Gets the monotonic time in milliseconds
   *
   * @return monotonic time in milliseconds
   */
  @DoNotStrip
  default long now() {
    return TimeUnit.NANOSECONDS.toMillis(nowNanos());
  }

  /**
   * Returns an instance of MonotonicClock that uses underlying clock to get time and will make sure
   * that every new call always returns time which is >= than the one returned by the previous call.
   */
  static MonotonicClock of(final Clock clock) {
    return new MonotonicClockWrapper(clock, null);
  }

  final class MonotonicClockWrapper implements MonotonicClock {

    public final Clock clock;

    public long lastNow;

    public MonotonicClockWrapper(Clock clock, DefaultConstructorMarker marker) {
      this(clock);
    }

    public MonotonicClockWrapper(Clock clock) {
      this.clock = clock;
      // Seeded here, so no call returns less than the time this wrapper was created.
      this.lastNow = clock.now();
    }

    @Override
    public synchronized long now() {
      // lastNow never decreases, so if the underlying clock steps backwards the previous value is
      // returned again.
      return lastNow = Math.max(lastNow, clock.now());
    }

    @Override
    public long nowNanos() {
      // Derived from milliseconds, so resolution is one millisecond: 1500 ms gives 1,500,000,000
      // ns.
      return TimeUnit.MILLISECONDS.toNanos(now());
    }
  }
}
