/*
 * Declares an instance-id contract: register a listener, and read the token either directly or as
 * a Task<String>, with each part marked @KeepForSdk.
 */
package app.instanceid;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

@KeepForSdk
public interface InstanceIdApi {
  @KeepForSdk
  void addListener(Listener listener);

  @KeepForSdk
  String getToken();

  @KeepForSdk
  Task<String> getTokenTask();

  @KeepForSdk
  public interface Listener {}
}
