package app.encoding;

import app.common.PermissionState;

/**
 * Variant whose addSuppressed ignores both throwables.
 */
public final class NoSuppression extends PermissionState {

  @Override
  public final void addSuppressed(Throwable throwable, Throwable toSuppress) {}
}
