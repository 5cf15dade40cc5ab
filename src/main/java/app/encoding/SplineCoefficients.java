/*
 * Two-stage quantizer: transform encodes count values as a fixed ramp plus a coarse codebook index
 * and a weighted fine codebook index, packing 6 bits for each into the BitStream, and
 * fillCoefficients rebuilds values from the same ramp and codebooks.
 */
package app.encoding;

import app.bits.BitStream;
import app.codebooks.CodebookTables;
import app.common.LspQuantizer;

public final class SplineCoefficients extends LspQuantizer {

  @Override
  public void transform(float[] in, float[] out, int count, BitStream bits) {
    // Weights for the fine stage; the array holds 20 entries, so count must be at most 20 and at
    // least 2 for the neighbour differences below.
    float[] z = new float[20];

    for (int i = 0; i < count; i++) {
      out[i] = in[i];
    }

    z[0] = 1f / (out[1] - out[0]);
    z[count - 1] = 1f / (out[count - 1] - out[count - 2]);
    // Each interior weight is the larger inverse gap to a neighbour; for 0.2, 0.3, 0.5 the middle
    // weight is max(10, 5) = 10, so closely spaced values weigh more.
    for (int i = 1; i < count - 1; i++) {
      float inv_a = 1f / (out[i] - out[i - 1]); 
      float inv_b = 1f / (out[i + 1] - out[i]);
      if (inv_a > inv_b) {
        z[i] = inv_a;
      } else {
        z[i] = inv_b;
      }
    }

    for (int i = 0; i < count; i++) {
      // Removes the fixed ramp; for i = 3 this subtracts 0.75 + 0.9375 = 1.6875.
      out[i] -= .75f + i * .3125f;
    }

    for (int i = 0; i < count; i++) {
      out[i] *= 256f;
    }

    bits.pack(quantize(out, CodebookTables.coarseCodebook, count), 6);

    for (int i = 0; i < count; i++) {
      out[i] *= 2f;
    }
    bits.pack(weightedQuantize(out, 0, z, 0, CodebookTables.fineCodebook, count), 6);

    for (int i = 0; i < count; i++) {
      // 0.0019531 is about 1/512, undoing the 256 and 2 scalings before the difference from the
      // input is stored.
      out[i] = (float) (out[i] * .0019531);
    }

    for (int i = 0; i < count; i++) {
      out[i] = in[i] - out[i];
    }
  }

  @Override
  public void fillCoefficients(float[] x, int n, BitStream bits) {
    for (int j = 0; j < n; j++) {
      x[j] = .75f + j * .3125f;
    }

    // Step sizes 0.0039062 and 0.0019531 are about 1/256 and 1/512, matching the scalings used in
    // transform.
    applyCodebook(x, CodebookTables.coarseCodebook, bits, .0039062f, n, 0);
    applyCodebook(x, CodebookTables.fineCodebook, bits, .0019531f, n, 0);
  }

  @Override
  public void addSuppressed(Throwable throwable, Throwable toSuppress) {
  }
}
