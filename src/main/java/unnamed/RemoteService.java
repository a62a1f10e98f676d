/*
 * Adds no members to IInterface; it serves as a common remote-service type.
 */
package unnamed;

import android.os.IInterface;

public interface RemoteService extends IInterface {
}
