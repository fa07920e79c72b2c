/*
 * Keeps a single PointValue host in a final field.
 */
package app.normenia;

import values.PointValue;

public final class HostHolder {
   public final PointValue host;

   public HostHolder(PointValue host) {
      this.host = host;
   }
}
