/*
 * Checks mlkit's ranking helpers on raw byte scores, read as unsigned.
 */
package com.seltevel.mlkitclassifierdemo1

import org.junit.Assert.assertEquals
import org.junit.Test

class RankingTest {
    private fun scores(vararg s: Int) = ByteArray(s.size) { s[it].toByte() }

    @Test
    fun top5RanksUnsignedScoresHighestFirst() {
        // Ties keep the lower index first, and fewer than five scores are padded with (0, 0)
        // pairs.
        assertEquals(listOf(3 to 200, 1 to 120, 4 to 120, 0 to 5, 2 to 1),
            mlkit.top5(scores(5, 120, 1, 200, 120, 0)).map { it.first to (it.second.toInt() and 0xff) })
        assertEquals(List(5) { 0 to 0.toByte() }, mlkit.top5(scores(0, 0, 0)))
    }

    @Test
    fun maxOfFindsFirstHighestUnsignedScore() {
        assertEquals(3, mlkit.maxOf(scores(5, 120, 1, 200, 200)))
        assertEquals(0, mlkit.maxOf(scores(0, 0)))
        // An empty array gives index 0.
        assertEquals(0, mlkit.maxOf(scores()))
    }
}
