package de.be10.carbcam.shared.util

import java.security.MessageDigest

/**
 * Pure Hilfsfunktionen für Hashes. Identischer Algorithmus +
 * identische Eingabe-Kodierung → byte-gleicher Hex-String auf JVM und Android.
 */
object SharedCrypto {

  /**
   * Output is lowercase hex, two chars per byte, high nibble first. SHA-256 gives 64 chars.
   */
  private fun bytesToHex(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    val chars = HEX_CHARS
    for (b in bytes) {
      // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and maps to "ff" instead
      // of a negative index.
      val v = b.toInt() and 0xFF
      sb.append(chars[v ushr 4])
      sb.append(chars[v and 0x0F])
    }
    return sb.toString()
  }

  private fun digest(algo: String, input: ByteArray): String {
    val md = MessageDigest.getInstance(algo)
    return bytesToHex(md.digest(input))
  }

  // Explizit UTF-8 (encodeToByteArray), damit JVM und Android (ART) bei
  // Sonderzeichen (ß, Umlaute, …) byte-gleich hashen, unabhängig vom
  // Default-Charset der Plattform.
  fun sha1(input: String): String = digest("SHA-1", input.encodeToByteArray())
  fun sha256(input: String): String = digest("SHA-256", input.encodeToByteArray())
  /**
   * This takes raw bytes, so the caller fixes the encoding.
   */
  fun sha512(bytes: ByteArray): String = digest("SHA-512", bytes)

  // Hex-Kodierung ohne String.format / Locale.
  private val HEX_CHARS = charArrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
  )
}
