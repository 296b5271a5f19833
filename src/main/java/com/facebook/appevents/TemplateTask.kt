/*
 * Sends onAdBoardCompositionApplied with the template id. ArConfig.channel must already be set by
 * MainActivity's onCreate.
 */
package com.facebook.appevents

import ar.belralio.ArConfig

/** Tells the Dart side that an ad board composition is applied to the card. */
class TemplateTask(private val templateId: String, private val id: Int) : Runnable {
    override fun run() {
        ArConfig.channel.invokeMethod("onAdBoardCompositionApplied", mapOf("templateId" to templateId))
    }
}
