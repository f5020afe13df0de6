/*
 * Downloads an APK with the system DownloadManager into the app's external downloads directory and
 * opens the package installer when the download is complete. enqueueDownload is the entry point:
 * it reuses a file already on disk unless an unfinished download of the same URL exists, and
 * otherwise registers a completion receiver through showInstallOption before it enqueues the
 * request. enqueueDownload stores the returned id in downloadId. The receiver and checkProgress
 * both filter on that id, and checkProgress also needs the downloadManager that enqueueDownload
 * assigns. Progress and failure reasons are passed out through AppActivity.sendMessageToCocos.
 */
package org.cocos2dx.javascript

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/**
 * Holds one Context, which is used for system services, file paths, receiver registration and
 * starting activities.
 */
class DownloadController internal constructor(private val context: Context) {
    var urlToDownalod = ""
    /**
     * Starts at this fixed value and is replaced by the id that enqueue returns; the completion
     * receiver and checkProgress both compare against it.
     */
    private var downloadId: Long = 3000000000L

    /**
     * Stays null until enqueueDownload assigns it; checkProgress dereferences it with !!, so
     * calling checkProgress first throws NullPointerException.
     */
    var downloadManager: DownloadManager? = null

    /**
     * Registers a receiver for every ACTION_DOWNLOAD_COMPLETE broadcast. The receiver filters by
     * id itself and unregisters on every path except a broadcast for a different download, where
     * it just returns and keeps waiting.
     */
    private fun showInstallOption(destination: String, uri: Uri, isSoftUpdate: Boolean) {
        // set BroadcastReceiver to install the APK when the download is completed
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // For a soft update nothing is installed here: the first completion broadcast of
                // any download only unregisters the receiver.
                if(isSoftUpdate){
                    context.unregisterReceiver(this)
                    return
                }
                Log.i("jswrapper", "received new2 broadcast of download ${Build.VERSION.SDK_INT} download id is ${intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)}")
                // downloadId is read when the broadcast arrives, so this sees the id that
                // enqueueDownload assigns after registering the receiver.
                if (downloadId != intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -100L))
                    return

                try {
                    val query: DownloadManager.Query = DownloadManager.Query()
                    query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
                    val cursor: Cursor = (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(query)
                    Log.i("jswrapper", "cursor null ${ cursor == null }")

                    // A row with STATUS_SUCCESSFUL leaves this block and continues to the install
                    // step below.
                    if (cursor.moveToFirst()) {
                        if (cursor.count > 0) {
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            Log.i("jswrapper", "status is $status")
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i("jswrapper", "download successfull")
                            } else {
                                // On failure the reason is reported, the partial file is deleted
                                // and the receiver is unregistered before returning, so no
                                // installer is opened.
                                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                                downloadFailedReason(reason)
                                val localFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))
                                val file = File(localFileName)
                                if(file.exists())
                                {
                                    file.delete()
                                }
                                cursor.close()
                                context.unregisterReceiver(this)
                                return
                            }

                        }
                    }
                    cursor.close()
                } catch (e:Exception) {
                    Log.i("jswrapper", "exception caught $e")
                    context.unregisterReceiver(this)
                    return
                }
                val sdkVersion: Int = Build.VERSION.SDK_INT
                Log.i("jswrapper", "after download successfull ${sdkVersion} and ${Build.VERSION_CODES.N}")
                if (sdkVersion >= Build.VERSION_CODES.N) {
                    val uri = FileProvider.getUriForFile(
                        context,
                        "com.neobrix.azgames.provider",
                        File(destination)
                    )
                    Log.i("jswrapper", "after download successfull check 1")
                    val installIntent = Intent(Intent.ACTION_VIEW)
                    Log.i("jswrapper", "after download successfull check 2")
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    Log.i("jswrapper", "after download successfull check 3")
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    Log.i("jswrapper", "after download successfull check 4")
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Log.i("jswrapper", "after download successfull check 5")
                    installIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
                    Log.i("jswrapper", "after download successfull check 6")
                    installIntent.setData(uri)
                    Log.i("jswrapper", "after download successfull check 7 ${AppActivity.app == null}")
                    // Started through AppActivity.app with request code 3, the same code that
                    // installAPK uses.
                    AppActivity.app.startActivityForResult(installIntent, 3)
                    Log.i("jswrapper", "after download successfull check 8")
                } else {
                    val promptInstall = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, MIME_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(promptInstall)
                }
                // Unregistering after the installer starts means each registration handles at most
                // one completed download.
                context.unregisterReceiver(this)
            }
        }
        // register receiver for when .apk download is compete
        context.registerReceiver(
            onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

    }

    /**
     * Removes every DownloadManager entry whose status is STATUS_FAILED, not only entries enqueued
     * here; the status check inside the loop repeats the query's own filter.
     */
    fun checkAndDeleteErrorsDownloads()
    {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = manager.query(DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED))
        while (cursor.moveToNext()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            if (status == DownloadManager.STATUS_FAILED) {
                manager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)))
            }
        }
        cursor.close()
    }

    /**
     * Sends the downloaded fraction for the row matching downloadId. For example, 2,500,000 of
     * 10,000,000 bytes sends 0.25, and a total of zero or less sends 0.0 instead of dividing.
     */
    fun checkProgress() {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager!!.query(query)
        // If no row matches the id, nothing is sent.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return
        }
        do{
            val downloadedBytes =
                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val per = if (totalBytes > 0) downloadedBytes.toDouble()/totalBytes else 0.0
            Log.i("jswrapper", "downlaoded bytes are $downloadedBytes total is $totalBytes per_ $per")
            AppActivity.sendMessageToCocos("downloadPer", per)
        }while (cursor.moveToNext())
        cursor.close()
    }

    /**
     * Maps the DownloadManager ERROR_ codes to their constant names and sends the name under
     * "downloadapkerror"; any other reason code sends the still-empty errorMsg.
     */
    fun downloadFailedReason(reason: Int){
        var errorMsg = ""

        when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME -> errorMsg = "ERROR_CANNOT_RESUME"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> errorMsg = "ERROR_DEVICE_NOT_FOUND"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> errorMsg = "ERROR_FILE_ALREADY_EXISTS"
            DownloadManager.ERROR_FILE_ERROR -> errorMsg = "ERROR_FILE_ERROR"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> errorMsg = "ERROR_HTTP_DATA_ERROR"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> errorMsg = "ERROR_INSUFFICIENT_SPACE"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> errorMsg = "ERROR_TOO_MANY_REDIRECTS"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> errorMsg = "ERROR_UNHANDLED_HTTP_CODE"
            else -> {}
        }
        Log.i("jswrapper", "download failed reason is $errorMsg")
        AppActivity.sendMessageToCocos("downloadapkerror",errorMsg)

    }

    /**
     * Builds the destination path from version. For example, version "12" gives the external
     * downloads directory plus "/" plus FILE_NAME plus "12.apk", the same path
     * isFileAlreadyDownloaded checks.
     */
    fun enqueueDownload(isSoftUpdate:Boolean,url: String, version:String) {
        urlToDownalod = url
        var startDownload = true
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
        val filePath = "${dir}${FILE_NAME}${version}.apk"
        val uri: Uri = Uri.parse("${FILE_BASE_PATH}${filePath}")
        val file = File(filePath)
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Stays -1 unless a pending, paused or running download of the same URL is found; -1 means
        // the existing file is treated as finished.
        var toBeRemoveId = -1
        if (file.exists()) {
            // The status flags are OR-ed so one query matches any of the three unfinished states.
            val cursor =
                downloadManager!!.query(
                    DownloadManager.Query().setFilterByStatus(
                        DownloadManager.STATUS_PENDING or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_RUNNING
                    )
                )
            while (cursor.moveToNext()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                Log.i("jswrapper", "download status is ${status} toBeRemoveId $toBeRemoveId")

                val columnIndexUri = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
                val columnIdIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)

                if (url == cursor.getString(columnIndexUri)) {
                    Log.i("jswrapper", "download of same uri status is ${status} columnId $columnIdIndex")
                    if(status != DownloadManager.STATUS_SUCCESSFUL) {
                        toBeRemoveId = columnIdIndex
                    }
                }
            }
            cursor.close()
            Log.i("jswrapper", "exists values is space ${file.totalSpace} canExecute ${file.canRead()} is file ${file.isFile} toBeRemoveId $toBeRemoveId")
            // With no unfinished download of this URL, the file on disk is installed directly and
            // nothing is enqueued; otherwise the file is deleted and downloaded again.
            if(toBeRemoveId == -1) {
                Log.i("jswrapper", " install file")
                // apk is already available. Show it to the user.
                installAPK(filePath, uri, context)
                startDownload = false
            }
            else{
                Log.i("jswrapper", " delete file")
                file.delete()
                startDownload = true
            }
        }
        if (startDownload) {
            // Removes the entry stored under the previous downloadId before starting a new one; on
            // the first call this is the field's starting value.
            downloadManager!!.remove(downloadId)
            val request = DownloadManager.Request(Uri.parse(url))
            // Soft updates run with a hidden notification; other updates show the notification
            // while running and after completion.
            if(!isSoftUpdate) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }else{
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            request.setMimeType(MIME_TYPE)
            request.setTitle("Downloading a2zgames latest build")
            request.setDescription("DOWNLOADING...")
            // set destination
            request.setDestinationUri(uri)

            // set BroadcastReceiver to install the APK when the download is completed
            showInstallOption(filePath, uri, isSoftUpdate)
            // The receiver is registered before enqueue so that the completion broadcast can't be
            // missed. Its id check happens later, after downloadId is assigned here.
            try {
                // enqueue the file
                downloadId = downloadManager!!.enqueue(request)

                Log.i("jswrapper", " download id is $downloadId")
            }catch (e:Exception) {
                Log.i("jswrapper", "exception caught $e")
                // If enqueue throws, the method returns before the toast.
                return
            }

            Toast.makeText(context, "DOWNLOADING", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uses the same installer launch as the completion receiver, for a file that is already on
     * disk; the context parameter shadows the class property.
     */
    fun installAPK(destination: String, uri: Uri, context: Context) {
        val sdkVersion = Build.VERSION.SDK_INT
        Log.i("jswrapper", "0 install already downloaded file ${sdkVersion}")
        if (sdkVersion >= Build.VERSION_CODES.N) {
            val fileuri = FileProvider.getUriForFile(
                context,
                "com.neobrix.azgames.provider",
                File(destination)
            )
            Log.i("jswrapper", "install already downloaded file 1")
            val intent = Intent(Intent.ACTION_VIEW)
            Log.i("jswrapper", "install already downloaded file 2")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            Log.i("jswrapper", "install already downloaded file 3")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            Log.i("jswrapper", "install already downloaded file 4")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Log.i("jswrapper", "install already downloaded file 5")
            intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true)
            Log.i("jswrapper", "install already downloaded file 6")
            intent.setData(fileuri)
            Log.i("jswrapper", "install startActivityForResult")
            AppActivity.app.startActivityForResult(intent,3)

        } else {
            val promptInstall = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(promptInstall)
        }
    }


    /**
     * Checks only whether the file for version exists at the path that enqueueDownload writes; it
     * doesn't show whether that download finished.
     */
    fun isFileAlreadyDownloaded(url: String, version:String): Boolean{
        val dir =
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
        val filePath = "${dir}${FILE_NAME}${version}.apk"
        val file = File(filePath)
        if (file.exists()) {
            return true
        }
        return false
    }

    companion object {
        private const val FILE_NAME = "a2zgames"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".provider"
        private const val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
        private const val FILE_BASE_PATH = "file://"
    }
}
