// Stand-in for the cocos2d-x engine's activity, which no registry serves: an Activity
// whose GL thread is the caller's own, so that runOnGLThread runs the work at once.
package org.cocos2dx.lib

import android.app.Activity

/**
 * Unlike the engine's activity, onCreate here sets up no GL view.
 */
open class Cocos2dxActivity : Activity() {
    fun runOnGLThread(runnable: Runnable) {
        runnable.run()
    }
}
