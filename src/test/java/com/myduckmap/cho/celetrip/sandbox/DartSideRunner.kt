/*
 * Reads the file named by the calls property, example.calls by default, trimming each line and
 * skipping blank lines and # comments. Arguments go through plain before the call. The harness's
 * onSent prints each outgoing call as it happens, so these calls appear between the replies.
 */
package com.myduckmap.cho.celetrip.sandbox

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app and plays its Dart side from a calls file (see README), line by line:
 * `<channel> <method> [<JSON object of arguments>]` sends that call and prints its reply, and
 * `frames <n>` draws n frames about 30 a second. What the app sends back is printed as
 * `<- <method> <arguments>`. It asserts nothing, so the normal test run leaves it out.
 * `-Darcore=false` plays a device without AR.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideRunner {
    @Test
    fun run() {
        val app = AppHarness(arCapable = System.getProperty("arcore") != "false") { method, arguments ->
            println("<- $method $arguments")
        }
        for (line in File(System.getProperty("calls", "example.calls")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // limit = 3 keeps a JSON object that contains spaces whole: ar setPhotocardScale
            // {"scale": 0.8} splits into three words.
            val words = line.split(Regex("\\s+"), limit = 3)
            if (words[0] == "frames") {
                // 33 ms between frames gives about 30 a second.
                app.drawFrames(words[1].toInt(), millisBetween = 33)
                // Lets what the last frames posted run before the next line.
                app.settle()
            } else {
                // A line with no JSON sends null arguments, as call's default does.
                @Suppress("UNCHECKED_CAST")
                val arguments = words.getOrNull(2)?.let { plain(JSONObject(it)) } as Map<String, Any?>?
                println("${words[0]} ${words[1]} -> ${app.call(words[0], words[1], arguments)}")
            }
        }
        // Robolectric deletes the app's files when the run ends: its cache dir (snapshots) is kept here.
        app.activity.cacheDir.copyRecursively(File("target/cache"), overwrite = true)
    }

    /** JSON as the Dart side's codec hands it over: maps, lists, and numbers as doubles. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        is Number -> value.toDouble()
        // So {"dx": 100, "x": null} arrives as dx = 100.0 and x = null.
        JSONObject.NULL -> null
        else -> value
    }
}
