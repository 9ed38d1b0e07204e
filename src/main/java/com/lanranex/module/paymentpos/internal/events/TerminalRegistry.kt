/*
 * Maps vendor and model code strings to entries of a fixed catalogue of payment terminals held in
 * VendorRegistry. Every lookup first finds a vendor in VendorRegistry.vendors by exact code, then
 * searches only that vendor's models list, so model codes need to be unique per vendor, not across
 * the whole catalogue. getVendorName and getModelName turn a miss at either step into "Unknown",
 * while lookupModel returns null so callers can read the matched model's capability flags. The
 * catalogue is built from singleton objects that override the open properties of TerminalVendor
 * and TerminalModel.
 */
package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.internal.transaction.SessionContext

/**
 * Kotlin static class (singleton)
 * Resolves terminal vendor and model names from their codes.
 * */
object TerminalRegistry {

    // Returns the vendor name for the given code, or "Unknown" if no vendor matches.
    fun getVendorName(code: String): String {
        // Matching is exact string equality, so "01" gives "Ingenico" but "1" or "01 " gives
        // "Unknown".
        return findVendor(code)?.name ?: "Unknown"
    }

    /**
     * Resolves the vendor first and looks the model up only among that vendor's models; e.g.
     * ("80","68") gives "A30" and ("03","68") gives "X990", while ("80","46") gives "Unknown"
     * because "46" is listed only under vendor "01". A missing vendor and a missing model both
     * return the same "Unknown".
     */
    fun getModelName(vendorCode: String, modelCode: String): String {
        return findVendor(vendorCode)
            ?.let { findModel(it, modelCode)?.name }
            ?: "Unknown"
    }

    /**
     * Takes a nullable code and returns null for it without searching; otherwise returns the first
     * vendor in VendorRegistry.vendors whose code equals it.
     */
    private fun findVendor(code: String?): TerminalVendor? {
        return code?.let { vendorCode -> VendorRegistry.vendors.find { it.code == vendorCode } }
    }

    /**
     * Searches only the given vendor's models, returning the first whose code equals modelCode, or
     * null for a null code or no match.
     */
    private fun findModel(vendor: TerminalVendor, modelCode: String?): TerminalModel? {
        return modelCode?.let { code -> vendor.models.find { it.code == code } }
    }

    /**
     * Matches the vendor on sessionContext.manufacturerCode and the model on sessionContext.modelCode.
     * Returns null when either has no match.
     */
    fun lookupModel(sessionContext: SessionContext): TerminalModel? {
        // The vendor step decides which model list is searched, so a wrong manufacturerCode yields
        // null even when modelCode exists under another vendor.
        return findVendor(sessionContext.manufacturerCode)?.let { vendor ->
            findModel(vendor, sessionContext.modelCode)
        }
    }

    /**
     * Base for catalogue vendors; the defaults (empty name and code, empty models) only apply to
     * an instance that overrides nothing, and such an instance is not reachable through lookups
     * unless it is added to VendorRegistry.vendors.
     */
    open class TerminalVendor {
        val instance: TerminalVendor get() = this
        open val name: String = ""
        open val code: String = ""
        private val productIds: ArrayList<Int> = arrayListOf()
        /**
         * Lookups read this list; a model object not added here cannot be found even if it is
         * declared inside the vendor.
         */
        open val models: ArrayList<TerminalModel> = arrayListOf()
    }

    /**
     * Base for catalogue models; capability flags default to false, so a model that does not
     * override them reports no contactless or NFC support.
     */
    open class TerminalModel {
        open val name: String = ""
        open val code: String = ""
        private val productIds: ArrayList<Int> = arrayListOf()
        open val supportsContactless: Boolean = false
        open val supportsNfc: Boolean = false
    }

    /**
     * Holds the vendor singletons and the list that every lookup in this registry searches.
     */
    object VendorRegistry {

        // Terminal vendor with its known models.
        object IngenicoVendor : TerminalVendor() {
            override val name = "Ingenico"
            override val code = "01"
            private val productIds: ArrayList<Int> = arrayListOf(0x079B)

            override val models: ArrayList<TerminalModel> = arrayListOf(
                IPP320Model,
                ICMPModel
            )

            object IPP320Model : TerminalModel() {
                override val name: String = "iPP320"
                override val code: String = "46"
                private val productIds: ArrayList<Int> = arrayListOf()
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }

            object ICMPModel : TerminalModel() {
                override val name: String = "iCMP"
                override val code: String = "56"
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
                private val productIds: ArrayList<Int> = arrayListOf(40)
            }
        }

        // Terminal vendor with its known models.
        object VerifoneVendor : TerminalVendor() {
            override val name: String = "Verifone"
            override val code: String = "03"
            private val productIds: ArrayList<Int> = arrayListOf(0x05C6, 0x11CA)

            /**
             * List order differs from declaration order; it would only affect which entry wins if
             * two models shared a code, and these four codes are distinct.
             */
            override val models: ArrayList<TerminalModel> = arrayListOf(
                X990Model,
                P200Model,
                P400Model,
                E285Model
            )

            object E285Model : TerminalModel() {
                override val name: String = "e285"
                override val code: String = "79"
                private val productIds: ArrayList<Int> = arrayListOf(0x0300)
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }

            object P200Model : TerminalModel() {
                override val name: String = "P200"
                override val code: String = "70"
                private val productIds: ArrayList<Int> = arrayListOf(0xAAAA)
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }

            object P400Model : TerminalModel() {
                override val name: String = "P400"
                override val code: String = "71"
                private val productIds: ArrayList<Int> = arrayListOf(0xAAAA)
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }

            object X990Model : TerminalModel() {
                override val name: String = "X990"
                override val code: String = "68"
                private val productIds: ArrayList<Int> = arrayListOf(0x9191)
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }
        }

        // Terminal vendor with its known models.
        object PaxVendor : TerminalVendor() {
            override val name: String = "PAX"
            override val code: String = "80"
            private val productIds: ArrayList<Int> = arrayListOf(0x2FB8)

            override val models: ArrayList<TerminalModel> = arrayListOf(
                A920ProModel,
                A30Model,
                IM30Model,
                A35Model,
                A77Model
            )

            object A920ProModel : TerminalModel() {
                override val name: String = "A920Pro"
                override val code: String = "B3"
                private val productIds: ArrayList<Int> = arrayListOf()
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }

            object A30Model : TerminalModel() {
                override val name: String = "A30"
                /**
                 * Same code as Verifone's X990; lookups keep them apart because the model search
                 * is scoped to the vendor found first.
                 */
                override val code: String = "68"
                private val productIds: ArrayList<Int> = arrayListOf(0x22A6)
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }

            object IM30Model : TerminalModel() {
                override val name: String = "IM30"
                override val code: String = "08"
                private val productIds: ArrayList<Int> = arrayListOf(0x225B)
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }

            object A35Model : TerminalModel() {
                override val name: String = "A35"
                override val code: String = "00"
                private val productIds: ArrayList<Int> = arrayListOf(0x2365)
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }

            object A77Model : TerminalModel() {
                override val name: String = "A77"
                override val code: String = "98"
                private val productIds: ArrayList<Int> = arrayListOf(0x2296)
                override val supportsContactless: Boolean = true
                override val supportsNfc: Boolean = true
            }
        }

        // Terminal vendor with its known models.
        object SpireVendor : TerminalVendor() {
            override val name: String = "Spire"
            override val code: String = "92"
            private val productIds: ArrayList<Int> = arrayListOf(0x079B)

            override val models: ArrayList<TerminalModel> = arrayListOf(
                SPm20Model,
                SPu90Model
            )

            object SPm20Model : TerminalModel() {
                override val name: String = "SPm20"
                override val code: String = "20"
                private val productIds: ArrayList<Int> = arrayListOf(0x0000)
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }

            object SPu90Model : TerminalModel() {
                override val name: String = "SPu90"
                override val code: String = "90"
                private val productIds: ArrayList<Int> = arrayListOf(0x3031)
                override val supportsContactless: Boolean = false
                override val supportsNfc: Boolean = false
            }
        }

        /**
         * Only vendors in this list are searched; find returns the first code match in this order,
         * and the four vendor codes here are distinct, so the order does not change results.
         */
        val vendors: ArrayList<TerminalVendor> = arrayListOf(
            IngenicoVendor,
            SpireVendor,
            VerifoneVendor,
            PaxVendor,
        )
    }
}
