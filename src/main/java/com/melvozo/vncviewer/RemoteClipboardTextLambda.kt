/*
 * Exposes the session's remote clipboard text as a suspend function, returning whatever
 * takeRemoteClipboardText yields and ignoring the scope.
 */
package com.melvozo.vncviewer

import kotlinx.coroutines.CoroutineScope

class RemoteClipboardTextLambda(private val session: ViewerSession) : suspend (CoroutineScope) -> String {

	override suspend fun invoke(coroutineScope: CoroutineScope): String {
		return session.takeRemoteClipboardText()
	}

}
