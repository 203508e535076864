/*
 * Holds RetryWithDelay, a retryWhen handler for RxJava 1 Observables.
 */
package io.lanrilix.tm.browser.common;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public final class RxUtils {

    private RxUtils() {
    }

    /**
     * For retryWhen: re-subscribes up to maxRetries times, retryDelayMillis apart, then passes the
     * last error on.
     */
    public static class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
        private final int maxRetries;
        private final int retryDelayMillis;

        public RetryWithDelay(int maxRetries, int retryDelayMillis) {
            this.maxRetries = maxRetries;
            this.retryDelayMillis = retryDelayMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> attempts) {
            // One counter per subscription to retryWhen, shared by every error on that
            // subscription.
            final int[] retries = {0};
            // With maxRetries 2, errors one and two each wait and re-subscribe, and the third
            // error is passed on; with maxRetries 0, the first error is passed on at once.
            return attempts.flatMap(error -> ++retries[0] > maxRetries
                    ? Observable.<Long>error(error)
                    : Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS));
        }
    }
}
