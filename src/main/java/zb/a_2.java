/*
 * Base for Flowable operators wrapping one upstream source; a null source is rejected.
 */
package zb;

abstract class a_2<T, R> extends io.reactivex.Flowable<R> {

    protected final io.reactivex.Flowable<T> f;

    a_2(io.reactivex.Flowable<T> source) {
        this.f = io.reactivex.internal.functions.ObjectHelper.requireNonNull(source, "source is null");
    }
}
