/*
 * Stateless singleton ImageView callback whose invoke does nothing.
 */
package com.melvozo.vncviewer

import android.widget.ImageView

internal object ViewerScreenImageViewNoOp : (ImageView) -> Unit {

	override fun invoke(imageView: ImageView) {
	}

}
