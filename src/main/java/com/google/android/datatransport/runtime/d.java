/*
 * Wires the transport runtime's object graph from one Android Context. A caller gets a builder
 * from c(), sets the Context with a(Context), and calls build(), which constructs d; the
 * constructor then runs d(Context) to fill every provider field. Providers wrapped in DoubleCheck
 * hand out one shared instance, while the others make a new object on each get(). a() and b()
 * expose the event store and the runtime from those cached providers.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

public final class d extends h {

  // Executor
  public Provider a;
  // Context
  public Provider b;

  // Factories
  // Creation context factory
  public Provider c;
  // Singletons
  // Metadata backend registry
  public Provider d;

  // Schema manager
  public Provider e;
  // Package name
  public Provider f;
  // Event store
  public Provider g;
  // Scheduling config
  public Provider h;

  // Scheduling classes.
  // Work scheduler
  public Provider i;
  // Default scheduler
  public Provider j;
  // Uploader
  public Provider k;
  // Work initializer
  public Provider l;

  // Transport runtime.
  public Provider m;

  /**
   * The cast is needed because the fields are raw Providers; since g is a DoubleCheck provider,
   * every call returns the same store.
   */
  @Override
  public EventStore a() {
    return (EventStore) g.get();
  }

  /**
   * The runtime comes from the cached provider m, so repeated calls yield one shared
   * TransportRuntime.
   */
  @Override
  public TransportRuntime b() {
    return (TransportRuntime) m.get();
  }

  /**
   * All wiring happens here, so every provider is set before a() or b() can be called.
   */
  public d(Context contextParam) {

    d(contextParam);
  }

  /**
   * Each call returns a fresh builder with no Context set.
   */
  public static h.a c() {
    return new b();
  }

  public static final class b implements h.a {

    public Context a;

    public b() {}

    @Override
    public b a(Context context) {
      // A null Context is rejected here, when it is set, rather than later in build().
      this.a = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public h build() {
      // This throws if a(Context) was never called, so d is never built without a Context.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new d(a);
    }
  }

  /**
   * Assignment order matters: each factory captures the provider fields already set, so moving a
   * line above the fields it reads would pass null providers into that factory.
   */
  public final void d(Context contextParam) {
    // Memoized, so j, k and l all receive the same executor.
    this.a = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // Wraps the given Context so that every get() returns that same object.
    this.b = InstanceFactory.create(contextParam);
    this.c =
        CreationContextFactory_Factory.create(
            b, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    this.d =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(this.b, this.c));
    this.e =
        SchemaManager_Factory.create(
            b, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
    this.f = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(b));
    // g is passed to several factories, some in more than one argument position; being memoized,
    // all of them share one store instance.
    this.g =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                this.e,
                this.f));
    // h and i are not memoized, so each get() builds a new object.
    this.h = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.i =
        SchedulingModule_WorkSchedulerFactory.create(
            b, g, h, TimeModule_UptimeClockFactory.create());
    this.j =
        DefaultScheduler_Factory.create(
            a, d, i, g, g);
    this.k =
        Uploader_Factory.create(
            b,
            d,
            g,
            i,
            a,
            g,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            g);
    this.l =
        WorkInitializer_Factory.create(a, g, i, g);
    // Memoizing the runtime makes b() return the same instance for the whole life of this graph.
    this.m =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                j,
                k,
                l));
  }
}
