/*
 * Builds a component from the Robolectric application and checks two things. Repeated calls of
 * each of its two accessors must return the same object. A null context, or no context at all,
 * must be refused while building.
 */
package com.google.android.datatransport.runtime

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportComponentTest {

    @Test
    fun oneRuntimeAndOneEventStorePerComponent() {
        val context = RuntimeEnvironment.getApplication()
        val component = d.c().a(context).build()

        val runtime = component.b()
        assertNotNull(runtime)
        assertSame(runtime, component.b())
        assertSame(component.a(), component.a())
    }

    @Test(expected = NullPointerException::class)
    fun nullContextIsRefused() {
        d.c().a(null)
    }

    @Test(expected = IllegalStateException::class)
    fun buildWithoutContextIsRefused() {
        d.c().build()
    }
}
