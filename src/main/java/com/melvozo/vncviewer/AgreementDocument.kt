/*
 * Holds one agreement's type, title, asset name and content description.
 */
package com.melvozo.vncviewer

data class AgreementDocument(
    val type: AgreementType,
    val title: String,
    val assetName: String,
    val contentDescription: String,
)
