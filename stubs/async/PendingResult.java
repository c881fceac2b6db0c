// Stand-in for the ads SDK's pending result: a future that a call completes or fails later.
package async;

import java.util.concurrent.Future;

public interface PendingResult extends Future<Object> {
}
