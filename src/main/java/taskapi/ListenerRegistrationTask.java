/*
 * ApiCallTask that registers or removes a listener on a client connection and reports through a
 * CompletionSource. A RegistrationHolder target gives kind 0, which runs the holder's register
 * consumer and records the holder in the call context's registrations map under its listener key.
 * A ListenerKey target gives kind 1, which removes that entry, runs its unregister consumer and
 * clears the listener pair, or completes the task with false when nothing was registered. execute
 * turns remote failures into a Status on the completion source and passes runtime exceptions
 * through directly.
 */
package taskapi;

import android.os.DeadObjectException;
import android.os.RemoteException;

import app.connection.ClientConnection;
import app.connection.StatusException;

import com.google.android.gms.common.api.Status;

import features.Feature;
import holders.ResultHolder;
import listener.ListenerPair;
import tasks.CompletionSource;
import tasks.TaskImpl;

public final class ListenerRegistrationTask extends ApiCallTask {
    /**
     * Separate from the kind given to super (3 for register, 4 for removal): 0 means register, and
     * any other value means remove.
     */
    public int kind;

    public final CompletionSource completionSource;
    /**
     * Either a RegistrationHolder (kind 0) or a ListenerKey (other kinds); every method casts it
     * by kind, so a mismatched target throws ClassCastException.
     */
    public Object target;



    /**
     * Leaves kind at 0 and target null; the two constructors below set both right after this call.
     */
    public ListenerRegistrationTask(int kind, CompletionSource completionSource) {
        super(kind);
        this.completionSource = completionSource;
    }

    // Removes the registration stored under the given key.
    public ListenerRegistrationTask(ListenerKey key, CompletionSource completionSource) {
        this(4, completionSource);
        kind = 1;
        target = key;
    }

    // Performs the given registration.
    public ListenerRegistrationTask(RegistrationHolder holder, CompletionSource completionSource) {
        this(3, completionSource);
        kind = 0;
        target = holder;
    }

    private final void onResultReady(ResultHolder result, boolean success) {
    }

    private final void onResultCancelled(ResultHolder result, boolean success) {
    }

    @Override
    public final boolean isAutoResolving(CallContext callContext) {

        switch(kind){
            case 0:{
                ((RegistrationHolder) target).result.getClass();
                return true;
            }
            default:{
                // On removal, auto-resolving holds only while a registration exists for the key;
                // the register path always answers true.
                RegistrationHolder registration = (RegistrationHolder) callContext.registrations.get((ListenerKey) target);
                if (registration != null) {
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public final Feature[] getRequiredFeatures(CallContext callContext) {
        RegistrationHolder requiredFeatures = null;
        switch(kind){
            case 0:{
                ((RegistrationHolder) target).result.getClass();
                break;
            }
            default:{
                Object registered = callContext.registrations.get((ListenerKey) target);
                requiredFeatures = (RegistrationHolder)registered;
                break;
            }

        }
        // Every path returns null, so this task reports no required features.
        return null;
    }

    @Override
    public final void failWithStatus(Status status) {
        StatusException exception = new StatusException(status);
        completionSource.setException(exception);
    }

    @Override
    public final void failWithException(Exception e) {
        completionSource.setException(e);
    }

    @Override
    public final void execute(CallContext callContext) throws DeadObjectException {
        try {
            this.doExecute(callContext);
        } catch (DeadObjectException e) {
            this.failWithStatus(ApiCallTask.toStatus(e));
            throw e;
        } catch (RemoteException e) {
            this.failWithStatus(ApiCallTask.toStatus(e));
        } catch (RuntimeException e) {
            // Runtime errors go straight into the completion source without being turned into a
            // Status.
            completionSource.setException(e);
        }
    }

    @Override
    public final void notifyResult(ResultHolder result, boolean success) {
        int currentKind = kind;
    }

    public final void doExecute(CallContext callContext) throws RemoteException {
        switch(kind){
            case 0:{
                ResultHolder callback = ((RegistrationHolder) target).result;
                ClientConnection connection = callContext.connection;
                CompletionSource completionSource = this.completionSource;
                ((NetworkStateAction) callback.payload).consumer.accept(connection,completionSource);
                Object object = ((ListenerPair) ((RegistrationHolder) target).result.pair).key;
                ListenerKey key = (ListenerKey)object;
                // A holder whose pair has no key still runs but is not recorded, so it cannot be
                // removed later through a ListenerKey.
                if (key != null) {
                    callContext.registrations.put(key, (RegistrationHolder) target);
                }
                break;
                    }
            default:{

                // The entry is removed before unregistering, so a second removal for the same key
                // takes the false branch.
                RegistrationHolder removed = (RegistrationHolder) callContext.registrations.remove((ListenerKey) target);
                if (removed != null) {
                    ClientConnection connection = callContext.connection;
                    CompletionSource source = this.completionSource;
                    ((NetworkStateAction) removed.unregisterHolder.unregisterPayload).unregisterConsumer.accept(connection,source);
                    ListenerPair pair = (ListenerPair) removed.result.pair;
                    // Clearing listener and key drops the references held through the removed
                    // registration's pair.
                    pair.listener = null;
                    pair.key = null;
                } else {
                    // Nothing registered under this key: complete with false.
                    CompletionSource source = this.completionSource;
                    Boolean value = Boolean.FALSE;
                    TaskImpl task = source.task;
                    Object lock = task.lock;
                    synchronized(lock) {
                        // If the task is already complete, it keeps its existing result and no
                        // second completion is dispatched.
                        if (task.done) {
                            return;
                        }

                        task.done = true;
                        task.result = value;
                    }
                    // Dispatch happens after the lock is released.
                    task.dispatcher.dispatchCompletion(task);
                }

            }
        }

    }
}
