/*
 * Callback object that passes its stored security message to the toast handler when invoked.
 */
package com.melvozo.vncviewer

class ViewerControlSecurityToastAction(private val onShowToast: (String) -> Unit, private val securityMessage: String) : () -> Unit {

	override fun invoke() {
								onShowToast(securityMessage)
							}

}
