package net.veldemex.nwm.util

/**
 * Always holds exactly six bytes.
 */
class MacAddress
{
    private val macAddress = byteArrayOf(0, 0, 0, 0, 0, 0)

    companion object
    {
        /**
         * Parses a MAC address from a string.
         * @param macAddressString The MAC address string.
         * @return The parsed MAC address.
         */
        fun parse(macAddressString: String): MacAddress
        {
            // Split the input string into byte strings.
            val macAddressStringList = macAddressString.split(':')

            // Ensure we have enough segments (6 pairs of hex digits separated by colons)
            if (macAddressStringList.size != 6)
            {
                // Segment count is checked here; length and hex digits of each segment are checked
                // in parseByte, so "1:2:3:4:5:6" is rejected.
                throw IllegalArgumentException("Invalid MAC address format: $macAddressString")
            }

            // Convert each byte string to a byte value.
            val macAddressByteList = macAddressStringList.map { parseByte(it) }

            // Convert the list of byte values to a MAC address object.
            return MacAddress(macAddressByteList.toByteArray())
        }

        /**
         * Parses a two-digit hexadecimal byte string into a byte.
         * @param byteString The byte string.
         * @return The parsed byte value.
         */
        private fun parseByte(byteString: String): Byte
        {
            // Ensure that the byte string has 2 digits.
            if (byteString.length != 2)
            {
                throw IllegalArgumentException("Invalid byte string length: ${byteString.length}")
            }

            // Convert each digit to a byte, and combine them.
            val byteValue = (16 * parseHexDigit(byteString[0]) + parseHexDigit(byteString[1]))
            // Maps 0..255 to the signed Byte range: "7F" gives 127, "FF" gives -1.
            return (if (byteValue < 128) byteValue else byteValue - 256).toByte()
        }

        /**
         * Parses a single hexadecimal digit.
         * @param hexDigit The hexadecimal digit as a character.
         * @return The parsed nibble value in range 0x0..0xF (0..15).
         */
        private fun parseHexDigit(hexDigit: Char): Int
        {
            val intValue: Int
            if ((hexDigit in '0'..'9'))
            {
                intValue = hexDigit.code - '0'.code
            }
            else if ((hexDigit in 'a'..'f'))
            {
                // Lower- and upper-case digits are both accepted, so "ab" and "AB" parse to the
                // same byte.
                intValue = hexDigit.code - 'a'.code + 10
            }
            else if ((hexDigit in 'A'..'F'))
            {
                intValue = hexDigit.code - 'A'.code + 10
            }
            else
            {
                // The message reports the character code, not the character itself.
                throw IllegalArgumentException("Invalid hex digit: ${hexDigit.code}")
            }
            return intValue
        }
    }

    // The default constructor
    constructor()

    // Additional constructor to allow initialization with a byte array
    constructor(bytes: ByteArray) : this()
    {
        // Longer arrays are accepted, and only the first six bytes are kept.
        if (bytes.size < macAddress.size)
        {
            throw IllegalArgumentException("Too few MAC address bytes: ${bytes.size}")
        }
        for (i in 0 until macAddress.size)
        {
            macAddress[i] = bytes[i]
        }
    }

    // Override the equals method for the three possibilities:
    // MacAddress, String, or ByteArray.
    override fun equals(other: Any?) = when (other)
        {
            is MacAddress -> macAddress.contentEquals(other.macAddress)
            is ByteArray -> macAddress.contentEquals(other)
            is String -> toString().compareTo(other, ignoreCase = true) == 0
            else -> false
        }

    // Override hashCode so that two different instances with the same contents
    // generate the same hashCode.
    override fun hashCode() = macAddress.contentHashCode()

    /**
     * Returns the string representation of the MAC address.
     * @return The string representation of the MAC address.
     */
    override fun toString(): String
    {
        // %02X prints negative bytes as unsigned, so -1 becomes "FF"; output is upper case, for
        // example "01:23:AB:CD:EF:FF".
        return macAddress.joinToString(":") { String.format("%02X", it) }
    }

    /**
     * Returns a byte array representation of the MAC address.
     * @return The byte array representation of the MAC address.
     */
    fun toByteArray(): ByteArray
    {
        // Returns a copy so callers cannot change this address through the returned array.
        return macAddress.clone()
    }
}
