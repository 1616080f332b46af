/*
 * Unless the snackbar closed through its action or the job was already undone, this marks the
 * delete job dismissed and then lets the activity try the purge.
 */
package com.bradavex.app.ui

import com.google.android.material.snackbar.Snackbar

class MainActivityRemoveCallback(
    private val job: MainActivity.DeleteJob,
    private val activity: MainActivity,
) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        if (event == DISMISS_EVENT_ACTION || job.undone) return
        job.dismissed = true
        activity.purgeIfSettled(job)
    }
}
