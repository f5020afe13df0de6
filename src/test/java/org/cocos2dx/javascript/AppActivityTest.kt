/*
 * Drives AppActivity's static entry points as the game script would, on an activity Robolectric
 * builds, and checks what reaches DownloadManager's shadow, the installer and the game. A test
 * enqueues through AppActivity and then fakes the download's end with complete. Messages to the
 * game are read back from the log that evalString writes under the bridge's tag. The tests rely on
 * the first request of each test having id 0.
 */
package org.cocos2dx.javascript

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// The game's calls to AppActivity, as the host starts it; DownloadManager's part is played through its shadow.
@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    private val url = "https://example.com/a2zgames.apk"
    private lateinit var activity: AppActivity
    /**
     * Shadow of the activity's DownloadManager, through which the tests read and change the
     * requests the controller enqueues.
     */
    private lateinit var downloads: ShadowDownloadManager

    @Before
    fun start() {
        // FileProvider keeps its roots for the process; each test here has a folder of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup runs create, start and resume, so onCreate has set AppActivity.app and the
        // controller before any test calls the companion.
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    }

    /**
     * File where the tests expect a version's download to land: the app's external Downloads
     * folder, with the version appended to the apk name.
     */
    private fun apk(version: String) =
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a2zgames$version.apk")

    private fun complete(id: Long, status: Int) {
        // The status is set before the broadcast, so the controller sees the final status when it
        // handles the id.
        shadowOf(downloads.getRequest(id)).setStatus(status)
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The receiver is delivered through the paused main looper, and idle runs it now so the
        // assertions after this call see its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives null when nothing was started; each call takes the started activity off the list, so a
     * test reads it once.
     */
    private fun installer() = shadowOf(activity).nextStartedActivityForResult

    /**
     * Every script evalString was given, in order.
     */
    private fun game() = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").map { it.msg }

    @Test
    fun startSetsTheApp() {
        assertSame(activity, AppActivity.app)
    }

    @Test
    fun updateDownloadsTheApkThenStartsTheInstaller() {
        AppActivity.enqueueDownload(false, url, "7")
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("file://${apk("7").path}", request.destination.toString())
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals("Downloading a2zgames latest build", request.title)
        assertEquals("DOWNLOADING...", request.description)
        assertEquals("DOWNLOADING", ShadowToast.getTextOfLatestToast())

        complete(0, DownloadManager.STATUS_SUCCESSFUL)
        val install = installer()
        assertEquals(3, install.requestCode)
        assertEquals(Intent.ACTION_VIEW, install.intent.action)
        // The installer gets the apk as a content URI, not the file URI the download was saved to.
        assertEquals("content://com.neobrix.azgames.provider/downloads/a2zgames7.apk", install.intent.data.toString())
    }

    @Test
    fun failedDownloadTellsTheGameItsReason() {
        AppActivity.enqueueDownload(false, url, "7")
        complete(0, DownloadManager.STATUS_FAILED)
        assertNull(installer())
        // The shadow request carries no failure reason, so the game is told an empty one, and no
        // installer starts.
        assertEquals(listOf("cc.game.emit(\"downloadapkerror\", \"\");"), game())

        // A second controller on the same activity shows a DownloadManager reason code turned into
        // its constant's name.
        DownloadController(activity).downloadFailedReason(DownloadManager.ERROR_INSUFFICIENT_SPACE)
        assertEquals("cc.game.emit(\"downloadapkerror\", \"ERROR_INSUFFICIENT_SPACE\");", game().last())
    }

    @Test
    fun failedDownloadWithoutItsFileNameStartsNoInstaller() {
        AppActivity.enqueueDownload(false, url, "7")
        // newer systems give no local_filename column, so reading it throws
        val failed = object : DownloadManager(activity) {
            override fun query(query: Query) = MatrixCursor(arrayOf(COLUMN_STATUS, COLUMN_REASON)).apply {
                addRow(arrayOf(STATUS_FAILED, ERROR_HTTP_DATA_ERROR))
            }
        }
        // Registering it on the base context makes the activity's getSystemService return this
        // manager instead of the shadowed one.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.DOWNLOAD_SERVICE, failed)
        // downloads still holds the shadow taken in start, so complete sets the status there while
        // the controller's query reads the replacement.
        complete(0, DownloadManager.STATUS_FAILED)
        assertNull(installer())
        // The reason is still read from COLUMN_REASON and sent, though the file name could not be
        // read.
        assertEquals(listOf("cc.game.emit(\"downloadapkerror\", \"ERROR_HTTP_DATA_ERROR\");"), game())
    }

    @Test
    fun softUpdateDownloadsQuietlyAndStartsNoInstaller() {
        AppActivity.enqueueDownload(true, url, "8")
        // A soft update gets a hidden notification, so the user sees nothing of it.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(downloads.getRequest(0)).notificationVisibility)
        complete(0, DownloadManager.STATUS_SUCCESSFUL)
        // A soft update only fetches the file, and success starts nothing.
        assertNull(installer())
    }

    @Test
    fun downloadedVersionStartsTheInstallerAtOnce() {
        apk("7").createNewFile()
        AppActivity.enqueueDownload(false, url, "7")
        // With the versioned file already present, the controller skips DownloadManager and goes
        // straight to the installer.
        assertEquals(0, downloads.requestCount)
        assertEquals(3, installer().requestCode)
    }

    @Test
    fun unfinishedDownloadOfTheSameUrlStartsAgain() {
        AppActivity.enqueueDownload(false, url, "7")
        apk("7").createNewFile()
        // The file exists while request 0 is still registered, so it counts as unfinished: the
        // file is deleted, request 0 removed and request 1 made, and no installer starts.
        AppActivity.enqueueDownload(false, url, "7")
        assertFalse(apk("7").exists())
        assertNull(downloads.getRequest(0))
        assertNotNull(downloads.getRequest(1))
        assertNull(installer())
    }

    @Test
    fun progressTellsTheGameTheShareDownloaded() {
        AppActivity.enqueueDownload(false, url, "7")
        // 50 of 200 bytes gives 50 / 200 = 0.25, sent as a bare number since it is not a String.
        shadowOf(downloads.getRequest(0)).apply { totalSize = 200; bytesSoFar = 50 }
        AppActivity.checkProgress()
        assertEquals(listOf("cc.game.emit(\"downloadPer\", 0.25);"), game())
    }

    @Test
    fun versionIsDownloadedOnceItsFileIsThere() {
        assertFalse(AppActivity.isFileAlreadyDownloaded(url, "7"))
        // Only the versioned file is looked at, so even an empty one counts as downloaded.
        apk("7").createNewFile()
        assertTrue(AppActivity.isFileAlreadyDownloaded(url, "7"))
    }

    @Test
    fun failedDownloadsAreRemoved() {
        val manager = activity.getSystemService(DownloadManager::class.java)!!
        // These requests go straight to the manager, not through the controller, and still only
        // the failed one is removed.
        val failed = manager.enqueue(DownloadManager.Request(Uri.parse(url)))
        val done = manager.enqueue(DownloadManager.Request(Uri.parse(url)))
        shadowOf(downloads.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED)
        shadowOf(downloads.getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        AppActivity.checkAndDeleteErrorsDownloads()
        assertNull(downloads.getRequest(failed))
        assertNotNull(downloads.getRequest(done))
    }
}
