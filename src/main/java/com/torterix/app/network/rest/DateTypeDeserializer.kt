/*
 * Converts java.util.Date to and from JSON for Gson.
 */
package com.torterix.app.network.rest

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.time.Instant
import java.util.Date

/**
 * Reads ISO-8601 UTC strings (with or without millis) or epoch millis; writes ISO-8601 UTC strings.
 */
class DateTypeDeserializer : JsonDeserializer<Date>, JsonSerializer<Date> {
    /**
     * A numeric primitive is epoch milliseconds, e.g. 0 becomes the epoch; any other value goes
     * through Instant.parse, which throws on text it cannot read.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
        if (json.asJsonPrimitive.isNumber) Date(json.asLong) else Date.from(Instant.parse(json.asString))

    /**
     * Instant.toString writes UTC and leaves out a zero fraction of a second.
     */
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toInstant().toString())
}
