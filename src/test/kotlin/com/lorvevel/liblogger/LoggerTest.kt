/*
 * Checks that FilePrinter, once given a file name, writes entries carrying that name to the
 * MediaStore file Robolectric captures in a ByteArrayOutputStream.
 */
package com.lorvevel.liblogger

import android.content.ContentUris
import android.provider.MediaStore
import com.lorvevel.liblogger.printer.FilePrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun aNamedFileTakesTheEntriesForItsName() {
        val context = RuntimeEnvironment.getApplication()
        val file = ByteArrayOutputStream()
        // The first insert is numbered 1.
        shadowOf(context.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 1), file)
        val printer = FilePrinter(context)
        assertTrue(printer.init(hashMapOf("file_name" to "race.txt")))

        // The name as a caller builds it: equal, but not the same string.
        printer.print(LogInfo("RACE", String("race.txt".toCharArray()), "05 5A 02 00"))
        // Only the text after "tag = " is compared, so anything the printer writes before it goes
        // unchecked.
        assertEquals("RACE, 05 5A 02 00\n", file.toString().substringAfter("tag = "))
    }
}
