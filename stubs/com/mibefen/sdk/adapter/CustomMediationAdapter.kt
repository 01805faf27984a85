/*
 * Stand-in for the MibeFen mediation SDK's adapter interface (not served by any registry): only
 * the member its Yandex adapter overrides.
 */
package com.mibefen.sdk.adapter

interface CustomMediationAdapter {
    val adapterVersion: String
}
