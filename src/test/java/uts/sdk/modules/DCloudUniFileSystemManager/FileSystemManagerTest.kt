package uts.sdk.modules.DCloudUniFileSystemManager

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** uni.getFileSystemManager() as the JS side calls it (`_uni-fileSystemManager`), on the started app, in its sandbox. */
@RunWith(RobolectricTestRunner::class)
class FileSystemManagerTest {
    private lateinit var fs: Any
    private lateinit var usr: File

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-fileSystemManager", methodId, arrayOf(*args))

    /** Calls the async method [methodId] with [options] and answers what reached success or fail. */
    private fun async(methodId: Int, vararg options: Pair<String, Any?>): Any? {
        // The answer is read as soon as call returns, so only a callback that fired during the
        // call is seen; otherwise null comes back.
        var answer: Any? = null
        call(methodId, fs, _uO(*options, "success" to UTSCallback({ answer = it[0] }, 1), "fail" to UTSCallback({ answer = it[0] }, 2)))
        return answer
    }

    @Before
    fun start() {
        val app = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        // A second of looper time lets the app's start work finish before the manager is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        usr = app.filesDir
        fs = UTSBridge.getJavaScriptClassInstance(call(0) as Int)!!
    }

    @Test
    fun filesAndFoldersInTheSandbox() {
        assertEquals("mkdir:ok", (async(15, "dirPath" to "unifile://usr/docs", "recursive" to false) as FileManagerSuccessResult).errMsg)
        async(43, "filePath" to "unifile://usr/docs/a.txt", "data" to "hello", "encoding" to "utf-8")
        call(4, fs, "unifile://usr/docs/a.txt", " world")
        assertEquals("hello world", (async(19, "filePath" to "unifile://usr/docs/a.txt", "encoding" to "utf-8") as ReadFileSuccessResult).data)
        assertEquals("hello world", File(usr, "docs/a.txt").readText())

        // A recursive stat lists the folder itself as "/" and each entry by its path relative to
        // that folder.
        val stats = (async(35, "path" to "unifile://usr/docs", "recursive" to true) as StatSuccessResult).stats
        assertEquals(listOf("/", "/a.txt"), stats.map { it.path })
        assertTrue(stats[0].stats.isDirectory())
        // 11 bytes: the five of "hello" written first plus the six of " world" appended.
        assertEquals(11L, stats[1].stats.size)

        // After method 29 only b.txt is listed, so the source name does not remain.
        call(29, fs, "unifile://usr/docs/a.txt", "unifile://usr/docs/b.txt")
        // Copying a file onto its own path still answers ok and leaves the content intact.
        assertEquals("copyFile:ok", (async(7, "srcPath" to "unifile://usr/docs/b.txt", "destPath" to "unifile://usr/docs/b.txt") as FileManagerSuccessResult).errMsg)
        assertEquals("hello world", File(usr, "docs/b.txt").readText())
        assertEquals(listOf("b.txt"), call(24, fs, "unifile://usr/docs"))

        ZipOutputStream(File(usr, "pack.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("w/p.txt")); zip.write("page".toByteArray()); zip.closeEntry()
        }
        async(41, "zipFilePath" to "unifile://usr/pack.zip", "targetPath" to "unifile://usr/docs/out")
        assertEquals("page", call(20, fs, "unifile://usr/docs/out/w/p.txt", "utf-8"))

        // Without recursive a non-empty folder is refused with this code; with true, in the next
        // call, it is removed along with its contents.
        assertEquals(FS_DIRECTORY_NOT_EMPTY, (async(26, "dirPath" to "unifile://usr/docs", "recursive" to false) as IFileSystemManagerFail).errCode)
        call(27, fs, "unifile://usr/docs", true)
        assertFalse(File(usr, "docs").exists())
    }

    @Test
    fun failuresAnswerTheirErrorCodes() {
        val fail = async(19, "filePath" to "unifile://usr/none.txt", "encoding" to "utf-8") as IFileSystemManagerFail
        assertEquals(FS_NO_SUCH_FILE_OR_DIRECTORY, fail.errCode)
        // The message is the method name, ":fail", the reason, then the path as the caller gave
        // it.
        assertEquals("readFile:fail no such file or directory, unifile://usr/none.txt", fail.errMsg)
        // The sync variant reports the same failure by throwing; the thrown error is a
        // FileSystemManagerFailImpl with the same code.
        val thrown = assertThrows(UTSError::class.java) { call(20, fs, "unifile://usr/none.txt", null) }
        assertEquals(FS_NO_SUCH_FILE_OR_DIRECTORY, (thrown as FileSystemManagerFailImpl).errCode)

        // an entry that would land outside the target folder stops the unzip
        ZipOutputStream(File(usr, "evil.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("../escaped.txt")); zip.write(1); zip.closeEntry()
        }
        // The sync unzip answers false rather than throwing, and nothing is written outside the
        // sandbox folder.
        assertEquals(false, call(42, fs, _uO("zipFilePath" to "unifile://usr/evil.zip", "targetPath" to "unifile://usr/x")))
        assertFalse(File(usr, "escaped.txt").exists())
    }
}
