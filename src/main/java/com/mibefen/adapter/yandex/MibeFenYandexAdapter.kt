/*
 * Singleton custom mediation adapter whose only member reports a fixed version string.
 */
package com.mibefen.adapter.yandex

import com.mibefen.sdk.adapter.CustomMediationAdapter

object MibeFenYandexAdapter : CustomMediationAdapter {
    override val adapterVersion: String = "2.36.0.0"
}
