/*
 * Collects EMV terminal parameter rows into per-table lists and turns them into a tagged,
 * length-prefixed text message for parameter download. The add methods append rows with sequential
 * ids starting at 1. addAppRecord and addProfileRecord also pass their sub-values through the
 * getIndex helpers, which reuse an existing equal row or append a new one and store only the
 * resulting id, or 99 when the sub-values are empty. buildMessage then walks the lists in a fixed
 * order, tags 01 to 12, and wraps each row with wrapSection, while label rows go out separately
 * through buildLabelSection. Building only reads the lists, so every add call must come before the
 * build that should contain it, and rows stay in the builder across builds.
 */
package com.lanranex.module.paymentpos.internal.emvtables

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion

/**
 * Builds parameter download messages from EMV parameter records.
 */
internal class ParameterMessageBuilder {

    /**
     * App rows for tag 01. In every list here a row's id is the list size at insertion plus one,
     * and nothing removes rows, so ids stay unique within their list.
     */
    private val appRecords = mutableListOf<TerminalAppRecord>()
    /**
     * Filled only by getIndexIdAcquirers and written under tag 02.
     */
    private val idEntries = mutableListOf<TransactionDolTable>()
    /**
     * Filled only by getIndexTdols and written under tag 03.
     */
    private val dataItems = mutableListOf<DefaultDolTable>()
    /**
     * Filled by addBasicEntry and written under tag 04, where rows carry no id in the output.
     */
    private val extendedRecords = mutableListOf<TerminalConfigTable>()
    /**
     * TAC triples deduplicated by getIndexTacs and written under tag 05.
     */
    private val tripleEntries = mutableListOf<TacTable>()
    /**
     * Ranges from addSimpleItem, all written into a single tag 06 section.
     */
    private val simpleItems = mutableListOf<BinRangeTable>()
    /**
     * Filled by getIndexActionCodes and written under tag 07.
     */
    private val quadEntries = mutableListOf<RandomSelectionTable>()
    private val profileRecords = mutableListOf<ProfileRecord>()
    /**
     * Shared by both CVM lookups of a profile, so the normal and selection limit sets draw ids
     * from this one list, which is written under tag 09.
     */
    private val quadKeyedEntries = mutableListOf<CvmLimitTable>()
    /**
     * Deduplicated in addProfileRecord and written under tag 10.
     */
    private val applicationRecords = mutableListOf<ApplicationRecord>()
    /**
     * UDOL names from addProfileRecord, written under tag 11.
     */
    private val appNameEntries = mutableListOf<UdolDefaultTable>()
    private val contactRecords = mutableListOf<ContactRecord>()
    /**
     * Public key rows, written only by buildLabelSection and never by buildMessage.
     */
    private val labelRecords = mutableListOf<PublicKeyTable>()

    /**
     * Adds a basic terminal configuration entry.
     */
    fun addBasicEntry(
        countryCode: String, currencyCode: String, terminalType: String,
        terminalCapabilities: String, additionalCapabilities: String,
        commerceCategoryCode: String, transactionCategory: String, binLength: String
    ) {
        val newId = extendedRecords.size + 1
        extendedRecords.add(
            TerminalConfigTable(
                newId, countryCode, currencyCode, terminalType, terminalCapabilities,
                additionalCapabilities, commerceCategoryCode, transactionCategory, binLength
            )
        )
    }

    /** Adds an application record. */
    fun addAppRecord(
        acquirerId: String, defaultTdolValue: String,
        denialActionCode: String, onlineActionCode: String, defaultActionCode: String,
        defaultTargetPct: String, maxTargetPct: String, thresholdLimit: String, targetOffset: String,
        aid: String, version: String, appLabel: String,
        ownerAid: String, tipPercentage: String, extendedVersion: String
    ) {
        // With true, an empty acquirerId is stored as a row of its own, shared by later empty
        // values, instead of being mapped to 99.
        val acquirerIndex = getIndexIdAcquirers(acquirerId, true)
        val tdolIndex = getIndexTdols(defaultTdolValue)
        // Each helper returns the id of an equal existing row or appends one. For example, two app
        // records with the same three TAC strings both get TAC id 1, while a record with any of
        // the three empty gets 99.
        val tacIndex = getIndexTacs(denialActionCode, onlineActionCode, defaultActionCode)
        val actionCodeIndex = getIndexActionCodes(defaultTargetPct, maxTargetPct, thresholdLimit, targetOffset)

        val newId = appRecords.size + 1
        appRecords.add(
            TerminalAppRecord(
                newId, acquirerIndex, tdolIndex, tacIndex, actionCodeIndex,
                aid, version, appLabel, ownerAid, tipPercentage, extendedVersion
            )
        )
    }

    /** Adds a profile record. */
    fun addProfileRecord(
        acquirerId: String, defaultTdolValue: String,
        denialActionCode: String, onlineActionCode: String, defaultActionCode: String,
        targetError: String, maxTargetPct: String, thresholdLimit: String, targetOffset: String,
        terminalLimit: String, onlineLimit: String, cvmLimit: String, deviceFormat: String,
        selectionTerminalLimit: String, selectionOnlineLimit: String, selectionCvmLimit: String,
        selectionDeviceFormat: String,
        appAid: String, appLabel: String, appVersion: String, appPriority: String, appFlags: String, udolName: String,
        merchantId: String, terminalId: String, profileFinal: String, extPrint1: String, extPrint2: String,
        extPrint3: String,
        properties1: String, properties2: String, properties3: String, properties4: String,
        extPrint4: String
    ) {
        // With false, an empty acquirerId yields 99 and adds no row.
        val acquirerIndex = getIndexIdAcquirers(acquirerId, false)
        val tdolIndex = getIndexTdols(defaultTdolValue)
        val tacIndex = getIndexTacs(denialActionCode, onlineActionCode, defaultActionCode)
        val actionCodeIndex = getIndexActionCodes(targetError, maxTargetPct, thresholdLimit, targetOffset)
        // Both calls use the same quadKeyedEntries list, so equal limit sets in the two groups
        // resolve to the same id.
        val cvmLimitIndex = getIndexCvmLimits(terminalLimit, onlineLimit, cvmLimit, deviceFormat)
        val selectionIndex = getIndexCvmLimits(
            selectionTerminalLimit, selectionOnlineLimit, selectionCvmLimit, selectionDeviceFormat
        )

        // Applications match on aid, label, version, priority and flags only. A later profile with
        // those five equal but different properties1 to properties4 reuses the first row, and its
        // own properties are not stored.
        val existingApp = applicationRecords.find {
            it.aid == appAid && it.label == appLabel && it.version == appVersion &&
                    it.priority == appPriority && it.flags == appFlags
        }

        val appIndex: Int
        if (existingApp != null) {
            appIndex = existingApp.id
        } else {
            appIndex = applicationRecords.size + 1
            applicationRecords.add(
                ApplicationRecord(
                    appIndex, appAid, appLabel, appVersion, appPriority, appFlags,
                    properties1, properties2, properties3, properties4
                )
            )
        }

        val udolIndex: Int
        // An empty UDOL name maps to 99 without adding a row. A non-empty name is deduplicated
        // like the other tables.
        if (udolName.isNotEmpty()) {
            val existing = appNameEntries.find { it.udolDefault == udolName }
            if (existing != null) {
                udolIndex = existing.id
            } else {
                udolIndex = appNameEntries.size + 1
                appNameEntries.add(UdolDefaultTable(udolIndex, udolName))
            }
        } else {
            udolIndex = 99
        }

        val newId = profileRecords.size + 1
        profileRecords.add(
            ProfileRecord(
                newId, acquirerIndex, tdolIndex, tacIndex, actionCodeIndex, cvmLimitIndex, selectionIndex,
                appIndex, udolIndex, merchantId, terminalId, profileFinal, extPrint1, extPrint2, extPrint3, extPrint4
            )
        )
    }

    /** Adds a contact record. */
    fun addContactRecord(name: String, phone: String, email: String, emailCc: String, priority: String) {
        val newId = contactRecords.size + 1
        contactRecords.add(ContactRecord(newId, name, phone, email, emailCc, priority))
    }

    /** Adds a label record. */
    fun addLabelRecord(aas: String, index: String, key: String, hash: String) {
        // Label and contact rows are not deduplicated, so each call adds a row even when it
        // repeats an earlier one.
        val newId = labelRecords.size + 1
        labelRecords.add(PublicKeyTable(newId, aas, index, key, hash))
    }

    /** Adds an IIN range record. */
    fun addSimpleItem(range: String) {
        val newId = simpleItems.size + 1
        simpleItems.add(BinRangeTable(newId, range))
    }

    /** Whether application and profile records, or label records, have been added. */
    fun hasRecords(): Boolean =
        appRecords.isNotEmpty() && profileRecords.isNotEmpty() || labelRecords.isNotEmpty()

    /** Assembles the complete parameter download message string. */
    fun buildMessage(version: ProtocolVersion): String {
        val sb = StringBuilder()
        // Sections go out in tag order 01 to 12. The app and profile sections start with an empty
        // header section. Every other section writes nothing when its list is empty, except tag
        // 06, which is always written.
        sb.append(buildAppSection(true, version))
        sb.append(buildIdSection())
        sb.append(buildDataSection())
        sb.append(buildExtendedSection(version))
        sb.append(buildTripleSection())
        sb.append(buildSimpleSection())
        sb.append(buildQuadSection())
        sb.append(buildProfileSection(true, version))
        sb.append(buildQuadKeyedSection())
        sb.append(buildApplicationSection(version))
        sb.append(buildAppNameSection())
        sb.append(buildContactSection(version))
        return sb.toString()
    }

    /** Assembles the label parameter message string. */
    fun buildLabelSection(): String {
        val sb = StringBuilder()
        sb.append(buildLabelRecords())
        return sb.toString()
    }

    private fun getIndexIdAcquirers(tdolValue: String, isApp: Boolean): Int {
        // The value is matched against, and stored in, the tdol field of idEntries. The sentinel
        // applies only to profiles.
        if (!isApp && tdolValue.isEmpty()) return 99
        // This is a linear search, so each lookup costs time in proportion to the table size. An
        // equal value returns the id of its first row.
        val existing = idEntries.find { it.tdol == tdolValue }
        return if (existing != null) existing.id else {
            val newId = idEntries.size + 1
            idEntries.add(TransactionDolTable(newId, tdolValue))
            newId
        }
    }

    private fun getIndexTdols(ddolValue: String): Int {
        // Empty values give 99 without touching dataItems.
        if (ddolValue.isNotEmpty()) {
            val existing = dataItems.find { it.ddol == ddolValue }
            return if (existing != null) existing.id else {
                val newId = dataItems.size + 1
                dataItems.add(DefaultDolTable(newId, ddolValue))
                newId
            }
        }
        return 99
    }

    private fun getIndexTacs(denial: String, online: String, default: String): Int {
        // All three values must be non-empty. If any one is empty, no row is added and 99 is
        // returned, even when the other two are set.
        if (denial.isNotEmpty() && online.isNotEmpty() && default.isNotEmpty()) {
            val existing = tripleEntries.find {
                it.tacDenied == denial && it.tacOnline == online && it.tacDefault == default
            }
            return if (existing != null) existing.id else {
                val newId = tripleEntries.size + 1
                tripleEntries.add(TacTable(newId, denial, online, default))
                newId
            }
        }
        return 99
    }

    private fun getIndexActionCodes(p1: String, p2: String, p3: String, p4: String): Int {
        // The four values are compared with terminalLimit, randomLimit, randomPercentage and
        // randomMaximum in that order, so callers must pass them in that order.
        if (p1.isNotEmpty() && p2.isNotEmpty() && p3.isNotEmpty() && p4.isNotEmpty()) {
            val existing = quadEntries.find {
                it.terminalLimit == p1 && it.randomLimit == p2 &&
                        it.randomPercentage == p3 && it.randomMaximum == p4
            }
            return if (existing != null) existing.id else {
                val newId = quadEntries.size + 1
                quadEntries.add(RandomSelectionTable(newId, p1, p2, p3, p4))
                newId
            }
        }
        return 99
    }

    private fun getIndexCvmLimits(p1: String, p2: String, p3: String, p4: String): Int {
        // All four limits must be non-empty. Otherwise 99 is returned and nothing is added, just
        // as for the other quad table.
        if (p1.isNotEmpty() && p2.isNotEmpty() && p3.isNotEmpty() && p4.isNotEmpty()) {
            val existing = quadKeyedEntries.find {
                it.terminalLimit == p1 && it.onlineLimit == p2 &&
                        it.cardholderVerificationLimit == p3 && it.deviceFormat == p4
            }
            return if (existing != null) existing.id else {
                val newId = quadKeyedEntries.size + 1
                quadKeyedEntries.add(CvmLimitTable(newId, p1, p2, p3, p4))
                newId
            }
        }
        return 99
    }

    private fun buildAppSection(includeCount: Boolean, version: ProtocolVersion): String {
        val sb = StringBuilder()
        val tag = "01"
        // PUP_1_6 uses two length digits and every other version uses three. The >= checks below
        // rely on ProtocolVersion's ordering.
        val lengthDigits = if (version == ProtocolVersion.PUP_1_6) 2 else 3
        // An empty section with a zero length is written first as the section header, even when
        // there are no app rows.
        sb.append(wrapSection(tag, "", lengthDigits))
        for (record in appRecords) {
            val content = buildString {
                // The row id and the four table ids follow as two-digit fields, where 99 marks an
                // absent table.
                append(PosMessage.padLeft(record.id, 2))
                append(PosMessage.padLeft(record.idIndex, 2))
                append(PosMessage.padLeft(record.dataIndex, 2))
                append(PosMessage.padLeft(record.tripleIndex, 2))
                append(PosMessage.padLeft(record.quadIndex, 2))
                append(record.aid)
                append(record.appVersion)
                // From PUP_1_8_4 on, extendedVersion replaces priority in this position and a
                // trailing @ closes the record.
                if (version >= ProtocolVersion.PUP_1_8_4) append(record.extendedVersion) else append(record.priority)
                append("@")
                append(record.owner)
                append("@")
                append(record.ownerId)
                if (version >= ProtocolVersion.PUP_1_8_4) append("@")
            }
            sb.append(wrapSection(tag, content, lengthDigits))
        }
        return sb.toString()
    }

    private fun buildIdSection(): String {
        val sb = StringBuilder()
        val tag = "02"
        for (record in idEntries) {
            // This section always uses a three-digit length field, whatever the version.
            val content = PosMessage.padLeft(record.id, 2) + record.tdol
            sb.append(wrapSection(tag, content, 3))
        }
        return sb.toString()
    }

    private fun buildDataSection(): String {
        val sb = StringBuilder()
        val tag = "03"
        for (record in dataItems) {
            val content = PosMessage.padLeft(record.id, 2) + record.ddol
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildExtendedSection(version: ProtocolVersion): String {
        val sb = StringBuilder()
        val tag = "04"
        for (record in extendedRecords) {
            val content = buildString {
                append(record.countryCode)
                append(record.currencyCode)
                append(record.terminalType)
                append(record.terminalCapabilities)
                append(record.additionalCapabilities)
                append(record.commerceCategoryCode)
                append(record.transactionCategory)
                // binLength must be a decimal integer string. Otherwise toInt throws
                // NumberFormatException and the whole buildMessage call fails.
                append(PosMessage.padLeft(record.binLength.toInt(), 2))
                // From PUP_1_8_4 on, two fixed 00 fields are appended after the bin length.
                if (version >= ProtocolVersion.PUP_1_8_4) {
                    append("00")
                    append("00")
                }
            }
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildTripleSection(): String {
        val sb = StringBuilder()
        val tag = "05"
        for (record in tripleEntries) {
            val content = PosMessage.padLeft(record.id, 2) + record.tacDenied + record.tacOnline + record.tacDefault
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildSimpleSection(): String {
        val sb = StringBuilder()
        val tag = "06"
        val content = buildString {
            // The range count comes first, then the ranges separated by a double quote, the same
            // character wrapSection uses as its terminator.
            append(PosMessage.padLeft(simpleItems.size, 2))
            for (i in simpleItems.indices) {
                append(simpleItems[i].bin)
                if (i < simpleItems.size - 1) append("\"")
            }
        }
        // The declared length here covers tag, length field, content and terminator
        sb.append(wrapSection(tag, content, 3, content.length + 6))
        return sb.toString()
    }

    private fun buildQuadSection(): String {
        val sb = StringBuilder()
        val tag = "07"
        for (record in quadEntries) {
            val content = PosMessage.padLeft(record.id, 2) +
                    record.terminalLimit + record.randomLimit + record.randomPercentage + record.randomMaximum
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildProfileSection(includeCount: Boolean, version: ProtocolVersion): String {
        val sb = StringBuilder()
        val tag = "08"
        // As in the app section, the width of the length field depends on PUP_1_6, and an empty
        // header section comes first.
        val lengthDigits = if (version == ProtocolVersion.PUP_1_6) 2 else 3
        sb.append(wrapSection(tag, "", lengthDigits))
        for (record in profileRecords) {
            val content = buildString {
                // The row id and the eight index ids stored by addProfileRecord follow as
                // two-digit fields, with 99 where a table or UDOL is absent.
                append(PosMessage.padLeft(record.id, 2))
                append(PosMessage.padLeft(record.idIndex, 2))
                append(PosMessage.padLeft(record.dataIndex, 2))
                append(PosMessage.padLeft(record.tripleIndex, 2))
                append(PosMessage.padLeft(record.quadIndex, 2))
                append(PosMessage.padLeft(record.quadKeyedIndexA, 2))
                append(PosMessage.padLeft(record.quadKeyedIndexB, 2))
                append(PosMessage.padLeft(record.applicationIndex, 2))
                append(PosMessage.padLeft(record.appNameIndex, 2))
                append(record.profileA)
                append(record.profileB)
                // PUP_1_8_4 and later write profileF here instead of profileC, and at the end they
                // add two @ separators and profileG.
                if (version >= ProtocolVersion.PUP_1_8_4) append(record.profileF) else append(record.profileC)
                append("@")
                append(record.profileD)
                append("@")
                append(record.profileE)
                if (version >= ProtocolVersion.PUP_1_8_4) {
                    append("@")
                    append("@")
                    append(record.profileG)
                }
            }
            sb.append(wrapSection(tag, content, lengthDigits))
        }
        return sb.toString()
    }

    private fun buildQuadKeyedSection(): String {
        val sb = StringBuilder()
        val tag = "09"
        // Each distinct limit set appears once here, however many profiles or limit groups refer
        // to its id.
        for (record in quadKeyedEntries) {
            val content = PosMessage.padLeft(record.id, 2) +
                    record.terminalLimit + record.onlineLimit + record.cardholderVerificationLimit + record.deviceFormat
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildApplicationSection(version: ProtocolVersion): String {
        val sb = StringBuilder()
        val tag = "10"
        for (record in applicationRecords) {
            val content = buildString {
                append(PosMessage.padLeft(record.id, 2))
                append(record.aid)
                append(record.label)
                // PUP_1_8_4 and later insert extA after the label and replace flags with extB,
                // extC and extD.
                if (version >= ProtocolVersion.PUP_1_8_4) append(record.extA)
                append(record.version)
                append(record.priority)
                if (version >= ProtocolVersion.PUP_1_8_4) {
                    append(record.extB)
                    append(record.extC)
                    append(record.extD)
                } else {
                    append(record.flags)
                }
            }
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildAppNameSection(): String {
        val sb = StringBuilder()
        val tag = "11"
        for (record in appNameEntries) {
            val content = PosMessage.padLeft(record.id, 2) + record.udolDefault
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildContactSection(version: ProtocolVersion): String {
        val sb = StringBuilder()
        val tag = "12"
        for (record in contactRecords) {
            val content = buildString {
                append(PosMessage.padLeft(record.id, 2))
                append(record.name)
                append(record.label)
                append(record.value)
                append("@")
                append(record.suffix)
                // extra is appended only from PUP_1_8_4 on, after a second @.
                if (version >= ProtocolVersion.PUP_1_8_4) {
                    append("@")
                    append(record.extra)
                }
            }
            sb.append(wrapSection(tag, content))
        }
        return sb.toString()
    }

    private fun buildLabelRecords(): String {
        val sb = StringBuilder()
        for (record in labelRecords) {
            val entry = buildString {
                // Each entry holds rid, index, the key length in hex, the key, the exponent length
                // in decimal and the exponent.
                append(record.rid)
                append(record.index)
                // This drops the first four characters of the hex string for the key's character
                // count. intToHex must return at least four characters here, or substring throws.
                val ksHex = PosMessage.intToHex(record.key.length).substring(4)
                append(ksHex)
                append(record.key)
                // The Int length is appended as decimal text, so exponent 03 gives 2 and then 03.
                // A length of ten or more writes two digits.
                append(record.exponent.length)
                append(record.exponent)
            }
            // Each record is framed as A, 00, a four-digit length and #, with no double-quote
            // terminator. The length is the entry length plus one for the #.
            sb.append('A')
            sb.append("00")
            // For example, an entry of 300 characters gives a length field holding 301.
            sb.append(PosMessage.padLeft(entry.length + 1, 4))
            sb.append('#')
            sb.append(entry)
        }
        return sb.toString()
    }

    /**
     * Frames one section as the tag, contentLength padded to lengthDigits by PosMessage.padLeft,
     * the content and a double-quote terminator. For example, tag 05 with 20 content characters
     * and the default width gives 05, the padded 20, the content and the quote.
     */
    private fun wrapSection(tag: String, content: String, lengthDigits: Int = 2, contentLength: Int = content.length): String =
        buildString {
            append(tag)
            // contentLength defaults to the content's own length. Only the 06 section overrides
            // it.
            append(PosMessage.padLeft(contentLength, lengthDigits))
            append(content)
            append('"')
        }
}
