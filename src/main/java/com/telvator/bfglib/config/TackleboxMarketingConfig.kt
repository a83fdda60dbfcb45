package com.telvator.bfglib.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TackleboxMarketingConfig(
    internal var _gameServiceIdentifier: String? = null
) {
    val gameServiceIdentifier: String
        get() = _gameServiceIdentifier ?: ""

    companion object {
        const val SECTION_NAME = "tacklebox_marketing"
        const val GAME_SERVICE_IDENTIFIER = "game_service_identifier"
    }

    fun applyOverrideValues(tackleboxOverride: TackleboxMarketingConfig) {
        tackleboxOverride._gameServiceIdentifier?.let { _gameServiceIdentifier = it }
    }
}
