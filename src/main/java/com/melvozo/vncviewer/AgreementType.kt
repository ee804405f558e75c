/*
 * Lists the two agreement kinds: privacy policy and user agreement.
 */
package com.melvozo.vncviewer

enum class AgreementType {
    PrivacyPolicy,
    UserAgreement
}
