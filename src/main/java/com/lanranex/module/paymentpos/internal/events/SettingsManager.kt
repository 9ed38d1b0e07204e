package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.Environment
import com.lanranex.module.paymentpos.internal.model.Language
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.defaults.CryptoUtils
import com.lanranex.module.paymentpos.internal.defaults.FileStore
import com.lanranex.module.paymentpos.internal.defaults.IniParser
import com.lanranex.module.paymentpos.internal.defaults.WorkingDirectory
import com.lanranex.module.paymentpos.internal.update.DisplayConfig
import com.lanranex.module.paymentpos.internal.update.UpdateFile
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * In-memory store for all POS configuration values, persisted encrypted in the
 * working directory.
 *
 * Values are loaded when the object is initialized and written back via [save].
 *
 * On first run (no persisted data) the [Environment.REAL] defaults are applied
 * automatically.
 */
internal object SettingsManager {
    val instance: SettingsManager get() = this


    /** Backing store for all configuration values. */
    private val values: HashMap<String, String> = HashMap()

    /** File that holds the encrypted settings. */
    private val storage: FileStore = FileStore("${WorkingDirectory.currentDirectory()}/paymentpos.data")

    /** Cipher key material derived from the module's package name. */
    private val cipherSalt: ByteArray = CryptoUtils.sha256("com.lanranex.module.paymentpos".encodeToByteArray())

    /** Fixed byte sequence passed to the cipher together with [cipherSalt]. */
    private val cipherIv: ByteArray = "W;)tH=BXn5%e8MVH".encodeToByteArray()

    init {
        load()
    }

    /**
     * Loads settings from persistent storage into [values].
     *
     * If nothing is stored, applies [Environment.REAL] defaults so the app
     * starts in a predictable state.
     */
    fun load() {
        if (!hasEnvironment()) {
            if (storage.exists()) {
                storage.readBytes().let { encryptedBytes ->
                    if (encryptedBytes.isNotEmpty()) {
                        val decryptedBytes: ByteArray = CryptoUtils.decryptAes(encryptedBytes, cipherSalt, cipherIv)
                        if (decryptedBytes.isNotEmpty()) {
                            val map: HashMap<String, String> = kotlinx.serialization.json.Json.decodeFromString(decryptedBytes.decodeToString())
                            values.putAll(map)
                        }
                    }
                }
            } else {
                applyEnvironment(Environment.REAL)
            }
        }
    }

    /**
     * Encrypts and writes the current [values] map to persistent storage.
     */
    @JvmStatic
    fun save() {
        val json: String = kotlinx.serialization.json.Json.encodeToString(values)
        val encryptedBytes: ByteArray = CryptoUtils.encryptAes(json.encodeToByteArray(), cipherSalt, cipherIv)
        storage.writeBytes(encryptedBytes)
    }

    /** Removes all values from memory and deletes the persistent store. */
    private fun clear() {
        values.clear()
        storage.delete()
    }

    /** `true` if an environment is already set in the store. */
    fun hasEnvironment(): Boolean = getRawValue(ConfigKey.ENVIRONMENT.name).isNotEmpty()

    /** Replaces all stored values with the defaults for [environment] and saves them. */
    private fun applyEnvironment(environment: Environment) {
        clear()
        when (environment) {
            Environment.DEVELOPMENT -> applyDevelopmentDefaults()
            Environment.TEST -> applyTestDefaults()
            Environment.REAL -> applyRealDefaults()
        }
        save()
    }

    /** Re-applies the defaults of the current environment, falling back to [Environment.REAL]. */
    fun restoreEnvironment() {
        applyEnvironment(try { Environment.valueOf(getValue(ConfigKey.ENVIRONMENT)) } catch (_: Exception) { Environment.REAL })
    }

    /** Switches to the named environment and persists the defaults immediately. */
    fun setEnvironment(environment: String): Boolean {
        try {
            if (getValue(ConfigKey.ENVIRONMENT) != environment) {
                applyEnvironment(Environment.valueOf(environment))
            }
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /** Returns the name of the currently active environment (e.g. `"REAL"`). */
    fun getEnvironment(): String = getValue(ConfigKey.ENVIRONMENT)

    /** Returns the raw string value for [key], or `""` if not set. */
    fun getValue(key: ConfigKey): String = getRawValue(key.toString(), "")

    operator fun get(key: ConfigKey): String = getValue(key)

    /** Returns the raw string value for [key], or [defaultValue] if not set. */
    fun getValue(key: ConfigKey, defaultValue: String): String = getRawValue(key.name, defaultValue)

    /** Returns the raw string value for [key] by its storage name, or `""` if not set. */
    fun getRawValue(key: String): String = getRawValue(key, "")

    /** Returns the raw string value for [key], or [defaultValue] if not set. */
    @JvmStatic
    private fun getRawValue(key: String, defaultValue: String): String = values.getOrDefault(key, defaultValue)

    /** Stores [value] for config key [key] in memory. */
    fun setValue(key: ConfigKey, value: String) = setRawValue(key.name, value)

    /** Stores [value] for raw string [key] in memory. */
    @JvmStatic
    fun setRawValue(key: String, value: String) { values[key] = value }

    // ------------------------------------------------------------------
    // Environment defaults
    // ------------------------------------------------------------------

    /** Applies the development backend configuration. */
    private fun applyDevelopmentDefaults() {
        setValue(ConfigKey.ENVIRONMENT, Environment.DEVELOPMENT.name)
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_1", "203.0.113.104")
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_2", "203.0.113.104")
        setValue(ConfigKey.UPDATE_HOST_PORT, "7101")
        setValue(ConfigKey.API_URL, "http://dev.pos-gateway.example/api/")
        applyCommonDefaults()
    }

    /** Applies the test backend configuration. */
    private fun applyTestDefaults() {
        setValue(ConfigKey.ENVIRONMENT, Environment.TEST.name)
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_1", "203.0.113.103")
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_2", "203.0.113.103")
        setValue(ConfigKey.UPDATE_HOST_PORT, "7101")
        setValue(ConfigKey.API_URL, "https://cert.pos-gateway.example/api/")
        applyCommonDefaults()
    }

    /** Applies the real (production) backend configuration. */
    private fun applyRealDefaults() {
        setValue(ConfigKey.ENVIRONMENT, Environment.REAL.name)
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_1", "203.0.113.111")
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_2", "203.0.113.211")
        setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_3", "203.0.113.112")
        setValue(ConfigKey.UPDATE_HOST_PORT, "7101")
        setValue(ConfigKey.API_URL, "https://api.pos-gateway.example/")
        applyCommonDefaults()
    }

    /** Applies defaults that are shared across all environments. */
    private fun applyCommonDefaults() {
        setValue(ConfigKey.LANGUAGE, Language.SPANISH.code)
    }

    // ------------------------------------------------------------------
    // Import
    // ------------------------------------------------------------------

    /** `true` if the serial number, the commerce number or the first DELCO host IP is missing. */
    fun isUnconfigured(): Boolean = getValue(ConfigKey.DEVICE_SERIAL_NUMBER).isEmpty() ||
                                    getValue(ConfigKey.COMMERCE_NUMBER).isEmpty() ||
                                    getRawValue("${ConfigKey.DELCO_HOST_IP.name}_1").isEmpty()

    /** Imports the parameters of a configuration package and saves them. */
    fun importArchive(configuration: DisplayConfig): Any {
        when (configuration.entryType) {
            DisplayConfig.EntryType.PARAMETERS -> {
                val config: UpdateFile? = configuration.findEntry("CONFIG.INI")
                if (config != null) {
                    try {
                        val parser: IniParser = IniParser(config.data, Charsets.ISO_8859_1)

                        setValue(ConfigKey.COMMERCE_NAME, parser.getValue("COMERCIO", "Nombre", ""))
                        setValue(ConfigKey.COMMERCE_ADDRESS, parser.getValue("COMERCIO", "Direccion", ""))
                        setValue(ConfigKey.COMMERCE_TOWN, parser.getValue("COMERCIO", "Poblacion", ""))
                        setValue(ConfigKey.COMMERCE_PROVINCE, parser.getValue("COMERCIO", "Provincia", ""))
                        setValue(ConfigKey.COMMERCE_NUMBER, parser.getValue("COMERCIO", "NumComercio", ""))
                        setValue(ConfigKey.COMMERCE_ID, parser.getValue("COMERCIO", "NIF", ""))
                        setValue(ConfigKey.COMMERCE_CURRENCY, parser.getValue("COMERCIO", "Moneda", "978"))
                        setValue(ConfigKey.COMMERCE_ACTIVITY, parser.getValue("COMERCIO", "TipoActividad", "CO"))
                        setValue(ConfigKey.PIN_ONLINE_BOX, parser.getValue("COMERCIO", "PUPCajon", "0"))

                        val languageCode: String = parser.getValue("CONFIGURACION", "IdiomaSiglas", "ES").uppercase()
                        val language: Language = when (languageCode) {
                            "BR" -> Language.BRAZILIAN
                            "CA" -> Language.CATALAN
                            "DE" -> Language.GERMAN
                            "EN" -> Language.ENGLISH
                            "ES" -> Language.SPANISH
                            "EU" -> Language.BASQUE
                            "FR" -> Language.FRENCH
                            "GL" -> Language.GALICIAN
                            "IT" -> Language.ITALIAN
                            "PR" -> Language.PORTUGUESE
                            "VA" -> Language.VALENCIAN
                            "VE" -> Language.VENEZUELAN
                            else -> Language.SPANISH
                        }
                        Localizer.trySetLanguage(language.code)
                        setValue(ConfigKey.PUP_MAGSTRIPE_PIN_ONLINE, parser.getValue("CONFIGURACION", "PINOnline", "0"))
                        setValue(ConfigKey.SERVICE_ECOCARD, parser.getValue("CONFIGURACION", "Ecocard", "0"))
                        setValue(ConfigKey.SERVICE_MOBILE_RECHARGES, parser.getValue("CONFIGURACION", "Recargas", "0"))
                        setValue(ConfigKey.SERVICE_LOYALTY, parser.getValue("CONFIGURACION", "Fideliza", "0"))
                        setValue(ConfigKey.SERVICE_CONSUMER_CREDIT, parser.getValue("CONFIGURACION", "Credito", "0"))
                        setValue(ConfigKey.SERVICE_PREAUTHORIZATION, parser.getValue("CONFIGURACION", "Preautorizacion", "0"))
                        setValue(ConfigKey.SERVICE_VOUCHER, parser.getValue("CONFIGURACION", "Voucher", "0"))

                        // Collect indexed host IPs for both the DELCO hosts and the update hosts.
                        for (i: Int in 1..5) {
                            val value: String = parser.getValue("IPHOST", "Dispext_Ip$i", "")
                            if (value.isNotEmpty()) setRawValue("${ConfigKey.DELCO_HOST_IP.name}_$i", value)
                        }
                        setValue(ConfigKey.DELCO_HOST_PORT, parser.getValue("IPHOST", "Dispext_Puerto", getValue(ConfigKey.DELCO_HOST_PORT)))

                        for (i: Int in 1..5) {
                            val value: String = parser.getValue("TELECARGA", "Dispext_Ip$i", "")
                            if (value.isNotEmpty()) setRawValue("${ConfigKey.UPDATE_HOST_IP.name}_$i", value)
                        }
                        setValue(ConfigKey.UPDATE_HOST_PORT, parser.getValue("TELECARGA", "Dispext_Puerto", getValue(ConfigKey.UPDATE_HOST_PORT)))

                        setValue(ConfigKey.DONATIONS_ACTIVE, parser.getValue("DONACIONES", "Activo", "0"))
                        setValue(ConfigKey.DONATIONS_COMMERCE, parser.getValue("DONACIONES", "Comercio", ""))
                        setValue(ConfigKey.DONATIONS_ENTITY, parser.getValue("DONACIONES", "Entidad", ""))
                        setValue(ConfigKey.DONATIONS_ROUNDING_AMOUNT_MINIMUM, parser.getValue("DONACIONES", "ImporteMinimoRedondeo", ""))
                        setValue(ConfigKey.DONATIONS_PERCENTAGE_AMOUNT_MINIMUM, parser.getValue("DONACIONES", "ImporteMinimoPorcentaje", ""))
                        setValue(ConfigKey.DONATIONS_RULES, parser.getValue("DONACIONES", "Reglas", ""))
                    } catch (_: Exception) {
                        // Ignore parse errors.
                    }
                }

                val emvParam: UpdateFile? = configuration.findEntry("EMVPARAM.ECO")
                if (emvParam != null) {
                    try {
                        val text: String = emvParam.data.decodeToString()
                        if (text.isNotEmpty()) {
                            val fields: List<String> = text.split("#")
                            if (fields.size >= 8) {
                                setValue(ConfigKey.EMV_TERMINAL_TYPE, fields[0])
                                setValue(ConfigKey.EMV_TERMINAL_CAPABILITIES, fields[1])
                                setValue(ConfigKey.EMV_APPLICATION_VERSION, fields[7])
                            }
                        }
                    } catch (_: Exception) {
                        // Ignore parse errors.
                    }
                }

                save()
            }
            else -> {}
        }
        return Unit
    }
}
