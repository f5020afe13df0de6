/*
 * Bridges the game script to DownloadController. onCreate stores the activity and a new controller
 * in companion fields, and the script's static calls reach the controller through them, so any
 * call before onCreate throws on the unset lateinit. Enqueueing is moved onto the UI thread, while
 * the other calls run on the caller's thread. Replies go back as a cc.game.emit script run on the
 * GL thread.
 */
package org.cocos2dx.javascript

import android.os.Bundle

import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONObject

class AppActivity : Cocos2dxActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = this
        downloadController = DownloadController(this)
    }

    companion object {
        lateinit var app: AppActivity
        private lateinit var downloadController: DownloadController

        // hands a message to the game script, which hears it as an event on cc.game
        @JvmStatic
        fun sendMessageToCocos(key: String, value: Any) {
            // Strings become JSON-quoted literals, and anything else is spliced in by toString, so
            // a Double 0.25 reaches the script as the number 0.25.
            val arg = if (value is String) JSONObject.quote(value) else value.toString()
            app.runOnGLThread {
                Cocos2dxJavascriptJavaBridge.evalString("cc.game.emit(${JSONObject.quote(key)}, $arg);")
            }
        }

        // the game script's calls, through jsb.reflection.callStaticMethod
        @JvmStatic
        fun enqueueDownload(isSoftUpdate: Boolean, url: String, version: String) {
            app.runOnUiThread { downloadController.enqueueDownload(isSoftUpdate, url, version) }
        }

        @JvmStatic
        fun checkProgress() = downloadController.checkProgress()

        @JvmStatic
        fun isFileAlreadyDownloaded(url: String, version: String): Boolean =
            downloadController.isFileAlreadyDownloaded(url, version)

        @JvmStatic
        fun checkAndDeleteErrorsDownloads() = downloadController.checkAndDeleteErrorsDownloads()
    }
}
