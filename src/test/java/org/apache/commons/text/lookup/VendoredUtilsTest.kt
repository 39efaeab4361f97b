/*
 * Checks two vendored helpers: Pebble's StringLengthComparator sorts longer strings first, and
 * PathFence returns the path for input under one of its roots, even with a .. that stays inside,
 * throws IllegalArgumentException for input that climbs out or lies elsewhere, and lets any path
 * through when built without roots.
 */
package org.apache.commons.text.lookup

import io.pebbletemplates.pebble.utils.StringLengthComparator
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The vendored utilities (PathFence is package-private, hence this package). */
class VendoredUtilsTest {
    @Test
    fun stringLengthComparatorPutsTheLongestFirst() {
        assertEquals(listOf("ccc", "bb", "a"), listOf("a", "ccc", "bb").sortedWith(StringLengthComparator.INSTANCE))
    }

    @Test
    fun pathFenceKeepsPathsUnderItsRoots() {
        val root = Files.createTempDirectory("fence")
        val other = Files.createTempDirectory("other")
        val fence = PathFence.builder().setRoots(other, root).get()
        val inside = "$root/books/a.txt"
        assertEquals(Paths.get(inside), fence.apply(inside))
        assertEquals(Paths.get("$root/x/../b.txt"), fence.apply("$root/x/../b.txt"))
        // "${root}x" starts with the root's text but names a sibling directory, so it counts as
        // outside.
        for (outside in listOf("$root/../escape.txt", "${root}x/a.txt", "/etc/passwd")) {
            assertThrows(IllegalArgumentException::class.java) { fence.apply(outside) }
        }
        assertEquals(Paths.get("/etc/passwd"), PathFence.builder().get().apply("/etc/passwd"))
    }
}
