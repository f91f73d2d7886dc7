/*
 * Pairs a SurfaceView with the callback handed its surface and size.
 */
package com.telbelix.photon.video

import android.view.Surface
import android.view.SurfaceView

class View(
    val surface: SurfaceView,
    val onAvailable: (surface: Surface, width: Int, height: Int) -> Unit
)
