package zb;

abstract class a_2<T, R> extends nb.f_2<R> {

    /**
     * Holds the upstream source for subclasses to read.
     */
    protected final nb.f_2<T> f;

    a_2(nb.f_2<T> source) {
        this.f = vb.b_2.d(source, "source is null");
    }
}
