/*
 * Keeps one ViewerSession, stored under the app's tigervnc files folder, for the view model's
 * lifetime, and closes it when cleared.
 */
package com.melvozo.vncviewer

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ViewerViewModel(application: Application) : AndroidViewModel(application) {
    val session = ViewerSession(application.filesDir.resolve("tigervnc").absolutePath)

    override fun onCleared() {
        super.onCleared()
        session.close()
    }
}
