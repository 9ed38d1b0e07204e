/*
 * Holds TLV layout settings and a catalog of proprietary field types keyed by FieldKey.
 */
package com.lanranex.module.paymentpos.internal.tlv

data class ProprietaryDataParameters(
  val tagLength: Int,
  val isLengthHexadecimal: Boolean,
  val proprietaryDataTypeCatalog: HashMap<FieldKey, ProprietaryDataTypeParameters>,
) {
  fun findType (
    tag: String,
    direction: Direction,
  ): FieldKey? {
    // Linear scan that returns the first key in map order whose tag matches, or null if none does;
    // unavailable types have a null tag and never match.
    for (type in proprietaryDataTypeCatalog) {
      if (tag == type.value.getTag(direction)) {
        return type.key
      }
    }

    return null
  }
}
