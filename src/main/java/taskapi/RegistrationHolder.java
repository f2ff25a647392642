package taskapi;

import holders.ResultHolder;

/**
 * One listener registration: result holds the registering NetworkStateAction (payload) and the
 * ListenerPair (pair); unregisterHolder holds the NetworkStateAction that removes it.
 */
public final class RegistrationHolder {
    public final ResultHolder result;
    public final UnregisterHolder unregisterHolder;

    public RegistrationHolder(ResultHolder result, UnregisterHolder unregisterHolder) {
        this.result = result;
        this.unregisterHolder = unregisterHolder;
    }
}
