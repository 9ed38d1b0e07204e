/*
 * Turns a message key into display text in the stored language, or in one passed per call. The
 * stored code is read from SettingsManager once, when the object is first used, and trySetLanguage
 * keeps that copy and the setting in step.
 */
package com.lanranex.module.paymentpos.internal.localization

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.Language
import com.lanranex.module.paymentpos.internal.events.SettingsManager

internal object Localizer {
    private var language = SettingsManager.instance.getValue(ConfigKey.LANGUAGE)

    fun translate(key: MessageKey, lang: String? = null): String {
        val selectedLang = lang ?: language

        // Each branch picks the constant named like the key, so every message set needs every
        // MessageKey name. Codes with no branch use the key's own text.
        val messages: Messages = when (selectedLang) {
            Language.ENGLISH.code -> EnglishMessages.valueOf(key.name)
            Language.CATALAN.code -> CatalanMessages.valueOf(key.name)
            Language.FRENCH.code -> FrenchMessages.valueOf(key.name)
            Language.GERMAN.code -> GermanMessages.valueOf(key.name)
            Language.ITALIAN.code -> ItalianMessages.valueOf(key.name)
            Language.PORTUGUESE.code -> PortugueseMessages.valueOf(key.name)
            Language.BASQUE.code -> BasqueMessages.valueOf(key.name)
            Language.GALICIAN.code -> GalicianMessages.valueOf(key.name)
            Language.VALENCIAN.code -> CatalanMessages.valueOf(key.name)
            Language.BRAZILIAN.code -> BrazilianMessages.valueOf(key.name)
            Language.VENEZUELAN.code -> VenezuelanMessages.valueOf(key.name)
            // Any other language uses the default messages of the keys themselves
            else -> MessageKey.valueOf(key.name)
        }

        return messages.text()
    }

    fun trySetLanguage(value: String): Boolean {
        // Only the "xx-XX" shape passes, e.g. "fr-FR" but not "fr". A value equal to the current
        // one still returns true but skips the settings write.
        if (value.matches(Regex("^[a-z]{2}-[A-Z]{2}$"))) {
            if (value != language) {
                language = value

                SettingsManager.instance.setValue(ConfigKey.LANGUAGE, value)
            }

            return true
        }

        return false
    }
}
