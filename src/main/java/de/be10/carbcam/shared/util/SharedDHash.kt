package de.be10.carbcam.shared.util

/**
 * Difference-Hash (DHash) für Food-Photo-Dedup.
 *
 * Algorithmus (Standard, nicht kryptografisch):
 *  1. Eingabe muss 9x8 = 72 Pixel haben (jede Zeile 9 Pixel breit, 8 Zeilen hoch).
 *  2. Pro Pixel: skalar-Grauwert nach BT.601 (0.299R+0.587G+0.114B).
 *  3. Innerhalb jeder Zeile: 8 Bits, "1" wenn der rechte Pixel heller ist als der linke.
 *  4. 64 Bits → 16 Hex-Chars (MSB zuerst, Bits zeilenweise von oben nach unten).
 */
object SharedDHash {
  /**
   * Erwartet ein 72-Element-Array von ARGB-Pixeln (8 Bit Alpha, 8R, 8G, 8B).
   * Wirft IllegalArgumentException, wenn die Eingabelänge nicht 72 ist.
   */
  fun computeFromArgbPixels(argb: IntArray): String {
    require(argb.size == 72) {
      "SharedDHash erwartet exakt 9*8 = 72 Pixel, bekam ${argb.size}"
    }
    val gray = IntArray(72)
    for (i in gray.indices) {
      val p = argb[i]
      // The alpha byte is ignored; only R, G and B feed the gray value.
      val r = (p shr 16) and 0xFF
      val g = (p shr 8) and 0xFF
      val b = p and 0xFF
      // BT.601 Luma. Genug Genauigkeit für Difference-Hashing; Faktoren und Reihenfolge
      // müssen auf allen Plattformen gleich bleiben, damit derselbe Wert herauskommt.
      gray[i] = ((r * 0.299) + (g * 0.587) + (b * 0.114)).toInt()
    }
    val bits = StringBuilder(64)
    for (y in 0 until 8) {
      // Rows are 9 pixels wide, so row y starts at y*9. Its 8 neighbour comparisons give 8 bits,
      // 64 in total.
      val row = y * 9
      for (x in 1 until 9) {
        // The comparison is strictly greater, so equal neighbours give '0' and a flat image hashes
        // to sixteen zeros.
        bits.append(if (gray[row + x] > gray[row + x - 1]) '1' else '0')
      }
    }
    // 64 Bit → 16 Hex-Chars, MSB zuerst
    val hex = StringBuilder(16)
    for (i in 0 until bits.length step 4) {
      val nibble =
        (bits[i].digitToInt() shl 3) or
        (bits[i + 1].digitToInt() shl 2) or
        (bits[i + 2].digitToInt() shl 1) or
        bits[i + 3].digitToInt()
      // nibble is always 0..15, so toString(16) yields exactly one lowercase char and the result
      // is always 16 chars.
      hex.append(nibble.toString(16))
    }
    return hex.toString()
  }
}
