package app.codebooks;

import org.xiph.speex.Codebook;

/** The Speex high-band LSP codebooks, from JSpeex. */
public final class CodebookTables {
  public static final int[] coarseCodebook = Codebook.high_lsp_cdbk;
  public static final int[] fineCodebook = Codebook.high_lsp_cdbk2;
}
