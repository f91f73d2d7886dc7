/*
 * Places registered SurfaceViews inside one AbsoluteLayout overlay on the activity's decor view,
 * creating the overlay on the first bounds update that gets past the size check. A view must first
 * go through addView; the first setViewBounds call for it then inserts it and hooks a holder
 * callback that passes the surface and its size to onAvailable, while later calls only update its
 * layout. removeView drops the view from the list and, once the overlay exists, detaches the
 * callback and the child on the UI thread. A one-permit semaphore guards the view list across
 * threads.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.util.Log
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.AbsoluteLayout
import java.util.ArrayList
import java.util.concurrent.Semaphore

class ViewManager(val activity: Activity) {
    private val TAG = "[PV] [VM]"
    private val views: MutableList<View> = ArrayList()
    /**
     * The holder callback each placed view got, taken off again when the view is removed.
     */
    private val callbacks = HashMap<View, SurfaceHolder.Callback>()
    /**
     * A single permit lets only one thread at a time read or change views; setViewBounds takes it
     * on the UI thread, while addView and removeView take it on the caller's thread.
     */
    private val lock = Semaphore(1)

    var viewInserter: AbsoluteLayout? = null

    fun addView(v: View) {
        lock.acquire()
        Log.i(TAG, String.format("Adding View %s", v.surface))
        views.add(v)
        lock.release()
    }

    fun removeView(v: View) {
        Log.i(TAG, String.format("Removing View %s", v.surface))
        lock.acquire()
        views.remove(v)
        if (viewInserter != null) {
            activity.runOnUiThread {
                callbacks.remove(v)?.let { v.surface.holder.removeCallback(it) }
                viewInserter!!.removeView(v.surface)
            }
        }
        lock.release()
    }

    fun setViewBounds(v: View, x: Int, y: Int, w: Int, h: Int, order: Int) {
        // A zero width or height returns before anything is posted, so the overlay is neither
        // created nor changed.
        if (w == 0 || h == 0) return
        activity.runOnUiThread {
            lock.acquire()
            setViewBounds0(v, x, y, w, h, order)
            lock.release()
        }
    }

    private fun setViewBounds0(v: View, x: Int, y: Int, w: Int, h: Int, order: Int) {
        Log.i(TAG, String.format("setViewBounds %s on ui thread %d %d %d %d %d", v.surface.toString(), x, y, w, h, order))
        val rootView = activity.window.decorView as ViewGroup
        if (viewInserter == null) {
            viewInserter = AbsoluteLayout(activity)
            rootView.addView(viewInserter)
        }
        if (!views.contains(v)) {
            Log.e(TAG, "Unknown view ${v.surface}")
            return
        }
        var isInside = false
        // Scans the overlay's children to tell a first placement from a resize of a view that is
        // already inserted.
        for (i in 0 until viewInserter!!.childCount) {
            if (viewInserter!!.getChildAt(i) == v.surface) {
                isInside = true
                break
            }
        }

        val layout = AbsoluteLayout.LayoutParams(w, h, x, y)
        if (isInside) {
            viewInserter!!.updateViewLayout(v.surface, layout)
            Log.i(
                TAG,
                String.format("SurfaceView %s updated: pos %s %s, size %sx%s ", v, x, y, w, h)
            )
            return
        }

        // The callback is added only on insertion, so repeated bounds updates do not stack
        // callbacks; removeView takes it off.
        v.surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.i(TAG, "SurfaceHolder.Callback.surfaceCreated " + holder.surface)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                Log.i(
                    TAG,
                    "SurfaceHolder.Callback.surfaceChanged " + holder.surface + " " + width + " " + height
                )
                // Fixes the buffer size to the reported dimensions before handing the surface to
                // onAvailable.
                holder.setFixedSize(width, height)
                v.onAvailable(holder.surface, width, height)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.i(TAG, "SurfaceHolder.Callback.surfaceDestroyed " + holder.surface)
            }
        }.also { callbacks[v] = it })
        viewInserter!!.addView(v.surface, layout)
        // move surface to front so it is visible on top of the window
        v.surface.setZOrderOnTop(true)
        Log.i(
            TAG,
            String.format("SurfaceView %s added to activity at pos %s %s, size %sx%s ", v.surface, x, y, w, h)
        )
    }
}
