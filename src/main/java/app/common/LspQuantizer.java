package app.common;

import app.bits.BitStream;
import org.xiph.speex.Bits;
import org.xiph.speex.LspQuant;

/**
 * Base of two library parts merged under one name: the strategy that records suppressed exceptions
 * (addSuppressed) and the Speex LSP quantiser, whose helpers come from JSpeex's LspQuant (64-entry codebooks).
 */
public abstract class LspQuantizer extends LspQuant {

  public abstract void addSuppressed(Throwable throwable, Throwable toSuppress);

  public void transform(float[] in, float[] out, int count, BitStream bits) {}

  public void fillCoefficients(float[] x, int n, BitStream bits) {}

  @Override
  public final void quant(float[] in, float[] out, int count, Bits bits) {
    transform(in, out, count, (BitStream) bits);
  }

  @Override
  public final void unquant(float[] x, int n, Bits bits) {
    fillCoefficients(x, n, (BitStream) bits);
  }

  protected static int quantize(float[] x, int[] cdbk, int nbDim) {
    return lsp_quant(x, 0, cdbk, 64, nbDim);
  }

  protected static int weightedQuantize(float[] x, int xs, float[] w, int ws, int[] cdbk, int nbDim) {
    return lsp_weight_quant(x, xs, w, ws, cdbk, 64, nbDim);
  }

  protected void applyCodebook(float[] x, int[] cdbk, BitStream bits, float k, int n, int first) {
    unpackPlus(x, cdbk, bits, k, n, first);
  }
}
