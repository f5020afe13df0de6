// Stand-in for the cocos2d-x engine's bridge to the game script, which no registry serves:
// it logs the script that the engine would run, so that what reaches the game can be seen.
package org.cocos2dx.lib

import android.util.Log

object Cocos2dxJavascriptJavaBridge {
    @JvmStatic
    fun evalString(value: String) {
        Log.i("Cocos2dxJavascriptJavaBridge", value)
    }
}
