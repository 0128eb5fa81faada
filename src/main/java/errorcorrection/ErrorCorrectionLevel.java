/*
 * Defines four levels, each carrying a two-bit code that does not follow declaration order: L is
 * declared first but has bits 1. Use getBits, not ordinal().
 */
package errorcorrection;

public enum ErrorCorrectionLevel {
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  // Levels indexed by their bit value.
  private static final ErrorCorrectionLevel[] byBits = {M, L, H, Q};

  private final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public int getBits() {
    return bits;
  }
}
