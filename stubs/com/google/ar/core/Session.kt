// Stand-in for ARCore's Session and Config (com.google.ar.core): the phone's AR runtime, a device
// that can't run here. Its frames are taken from Session.scene, which a run or test may set.
package com.google.ar.core

class Session {
    var config: Config? = null
        private set

    /**
     * Always true here; ARCore answers by what the device supports.
     */
    fun isDepthModeSupported(mode: Config.DepthMode) = true

    fun configure(config: Config) {
        this.config = config
    }

    fun update() = Frame(scene)

    companion object {
        /** What the camera sees now. */
        var scene = Scene()
    }
}

class Config(session: Session) {
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class FocusMode { FIXED, AUTO }

    var depthMode = DepthMode.DISABLED
    var focusMode = FocusMode.FIXED
}
