/*
 * Network callback that reschedules the KTS job whenever a default network becomes available. It
 * uses the retry settings and current key of the KtsClient it was built for, and losing a network
 * does nothing.
 */
package app.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import util.ByteUtils;

import com.xiaomi.evreza.endpoint.EvreZaService;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
  public final KtsClient owner;

  public DefaultNetworkCallback(KtsClient owner) {
    this.owner = owner;
  }

  @Override
  public final void onLost(Network network) {}

  @Override
  public final void onAvailable(Network network) {
    KtsClient client = this.owner;
    byte[] currentKey = client.currentKey;
    // currentKey is set only on the timed-retry path of KtsRequestTask, so until then there is
    // nothing to reschedule.
    if (currentKey == null) {
      return;
    }
    Context context = client.context;
    String keyHex = ByteUtils.toHex(currentKey);
    EvreZaService.scheduleKts(client.count,
        client.duration,
        client.maxCount,
        context,
        keyHex);
  }
}
