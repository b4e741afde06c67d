// Stand-in for androidx.room.RxRoom from room-rxjava2, which no registry serves: the factory that
// Room 2.6.1's generated DAO code (AttributeDao_Impl and the kapt output) calls for Observable and
// Single query results.
package androidx.room;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

public final class RxRoom {

    /** Marker emitted once on subscribe and once per invalidation of the watched tables. */
    public static final Object NOTHING = new Object();

    private RxRoom() {
    }

    /**
     * Runs the query on subscribe and again each time one of the tables changes. Runs happen on the
     * database's query executor (transaction executor when inTransaction); null results are skipped.
     */
    public static <T> Observable<T> createObservable(final RoomDatabase database,
                                                     final boolean inTransaction,
                                                     final String[] tableNames,
                                                     final Callable<T> callable) {
        Scheduler scheduler = Schedulers.from(getExecutor(database, inTransaction));
        final Maybe<T> maybe = Maybe.fromCallable(callable);
        return invalidations(database, tableNames)
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .flatMapMaybe(ignored -> maybe);
    }

    /** Emits the callable's value; a null value fails with EmptyResultSetException. */
    public static <T> Single<T> createSingle(final Callable<? extends T> callable) {
        return Single.create(emitter -> {
            T value = callable.call();
            if (value == null) {
                throw new EmptyResultSetException("Query returned empty result set");
            }
            emitter.onSuccess(value);
        });
    }

    /**
     * NOTHING on subscribe, then NOTHING for each change of the tables. The tracker observer lives
     * from subscribe until dispose.
     */
    private static Observable<Object> invalidations(final RoomDatabase database,
                                                    final String[] tableNames) {
        return Observable.create(emitter -> {
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(NOTHING);
                }
            };
            if (!emitter.isDisposed()) {
                database.getInvalidationTracker().addObserver(observer);
                emitter.setDisposable(Disposables.fromAction(
                        () -> database.getInvalidationTracker().removeObserver(observer)));
            }
            if (!emitter.isDisposed()) {
                emitter.onNext(NOTHING);
            }
        });
    }

    private static Executor getExecutor(RoomDatabase database, boolean inTransaction) {
        return inTransaction ? database.getTransactionExecutor() : database.getQueryExecutor();
    }
}
