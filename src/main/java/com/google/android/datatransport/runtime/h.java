package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

/** The transport runtime component that {@link d} wires: its event store and its runtime. */
public abstract class h {

  public abstract EventStore a();

  public abstract TransportRuntime b();

  /** Builds a component for one context. */
  public interface a {
    a a(Context context);

    h build();
  }
}
