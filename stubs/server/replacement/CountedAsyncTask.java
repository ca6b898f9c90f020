package replacement;

import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask as Robolectric runs it, counting each task of the app from the moment it is handed to
 * its executor until its background work has ended and its reply is posted, so that Host.settle
 * knows whether one is under way. The pool's own counts miss a task handed to an idle thread that
 * has not yet begun it, and the tasks the serial executor still holds. Set in robolectric.properties.
 */
@Implements(AsyncTask.class)
public class CountedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

	static final AtomicInteger underWay = new AtomicInteger();

	@Implementation
	@Override
	@SafeVarargs
	protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
		return super.executeOnExecutor(task -> {
			underWay.incrementAndGet();
			executor.execute(() -> {
				try {
					task.run();
				} finally {
					underWay.decrementAndGet();
				}
			});
		}, params);
	}
}
