/*
 * Describes one proprietary field type, with a tag and a value transformer for each direction;
 * both give null unless available is true.
 */
package com.lanranex.module.paymentpos.internal.tlv

data class ProprietaryDataTypeParameters(
  val available: Boolean = false,
  val lengthLength: Int,
  val inTag: String? = null,
  val outTag: String? = null,
  val inTransformer: (String?) -> String? = { raw -> raw },
  val outTransformer: (String?) -> String? = { raw -> raw },
) {
  fun getTag (direction: Direction): String? {
    return if (available) {
      when (direction) {
        Direction.IN -> inTag
        Direction.OUT -> outTag
      }
    } else {
      null
    }
  }

  fun transform (
    direction: Direction,
    value: String?,
  ): String? {
    // An unavailable type yields null even for a non-null value, while the default transformers
    // return the value unchanged.
    return if (available) {
      when (direction) {
        Direction.IN -> inTransformer(value)
        Direction.OUT -> outTransformer(value)
      }
    } else {
      null
    }
  }
}
