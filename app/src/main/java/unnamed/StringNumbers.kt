@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

/**
 * Parses the string as an [Int] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
public fun String.toIntOrNull(): Int? {
    return toIntOrNull(10)
}

/**
 * Parses the string as an [Long] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
public fun String.toLongOrNull(): Long? {
    return toLongOrNull(10)
}

/**
 * Returns null for empty input, a lone sign, any non-digit, or a value outside Int range.
 * checkRadix rejects the radix before any character is read.
 */
public fun String.toIntOrNull(radix: Int): Int? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    val start: Int
    val isNegative: Boolean
    val limit: Int

    val firstChar = this[0]
    // '+' and '-' sort below '0', so only characters below '0' need the sign check.
    if (firstChar < '0') { // Possible leading sign
        if (length == 1) return null // non-digit single character

        start = 1

        if (firstChar == '-') {
            isNegative = true
            limit = Int.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Int.MAX_VALUE
        } else return null
    } else {
        start = 0
        isNegative = false
        limit = -Int.MAX_VALUE
    }

    // The result is accumulated as a negative number so that MIN_VALUE fits
    val limitBeforeMul = limit / radix
    // limitBeforeMul is the lowest result that can still be multiplied by radix within limit. For
    // example, radix 10 with limit -2147483647 gives -214748364.
    var result = 0
    for (i in start until length) {
        val digit = digitOf(this[i], radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) return null
        result *= radix

        // Tests the subtraction before doing it, so result never goes below limit.
        if (result < limit + digit) return null
        result -= digit
    }

    // Negation is safe because a non-negative input never reaches MIN_VALUE. "-2147483648"
    // accumulates to MIN_VALUE and is returned unchanged.
    return if (isNegative) result else -result
}

/**
 * Same algorithm as the Int version, using Long bounds.
 */
public fun String.toLongOrNull(radix: Int): Long? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    val start: Int
    val isNegative: Boolean
    val limit: Long

    val firstChar = this[0]
    if (firstChar < '0') { // Possible leading sign
        if (length == 1) return null // non-digit single character

        start = 1

        if (firstChar == '-') {
            isNegative = true
            limit = Long.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Long.MAX_VALUE
        } else return null
    } else {
        start = 0
        isNegative = false
        limit = -Long.MAX_VALUE
    }

    // The result is accumulated as a negative number so that MIN_VALUE fits
    val limitBeforeMul = limit / radix
    var result = 0L
    for (i in start until length) {
        val digit = digitOf(this[i], radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) return null
        result *= radix

        if (result < limit + digit) return null
        result -= digit
    }

    return if (isNegative) result else -result
}
