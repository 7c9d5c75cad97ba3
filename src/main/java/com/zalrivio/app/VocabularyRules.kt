/*
 * Maps the clock to a list index so the shown entry changes once per rotation interval.
 */
package com.zalrivio.app

object VocabularyRules {
    val supportedRotationMinutes = listOf(15, 30, 60, 120, 180, 360, 720)

    fun rotationMinutes(value: Int): Int =
        value.takeIf { it in supportedRotationMinutes } ?: 60

    fun index(size: Int, nowMillis: Long, rotationMinutes: Int, offset: Long): Int {
        require(size > 0)
        val rotationMillis = rotationMinutes(rotationMinutes) * 60_000L
        // Example: size 5, 60 minutes, now 7,200,000 ms and offset 1 give slot 2, plus 1, so index
        // 3; floorMod keeps negative sums in range.
        return Math.floorMod(nowMillis / rotationMillis + offset, size.toLong()).toInt()
    }
}
