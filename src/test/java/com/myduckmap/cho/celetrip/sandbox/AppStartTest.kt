/*
 * Checks what onCreate leaves behind: the order of the channels, the AR channel and the holder
 * handed to ArConfig, and the GL view as the content view.
 */
package com.myduckmap.cho.celetrip.sandbox

import android.view.ViewGroup
import ar.belralio.ArConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsWithFiveChannelsAndTheArViewShown() {
        val app = AppHarness()
        val activity = app.activity
        assertEquals(listOf("intent", "audio", "secure", "root", "ar"), activity.channels.map { it.name.substringAfterLast('/') })
        assertSame(activity.channels[4], ArConfig.channel)
        assertSame(activity.arViewHolder, ArConfig.viewHolderRef.get())
        // setContentView puts the view as the first child of the android.R.id.content frame.
        assertSame(app.view, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }
}
