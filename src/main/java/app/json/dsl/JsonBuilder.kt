/*
 * A JSONObject that runs the given builder lambda on itself when constructed.
 */
package app.json.dsl

import org.json.JSONObject

internal class JsonBuilder(
    init: JsonBuilder.() -> Unit
) : JSONObject() {
    init {
        init()
    }
}
