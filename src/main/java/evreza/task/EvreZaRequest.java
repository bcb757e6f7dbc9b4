/*
 * Base class for named requests. Equality requires the same concrete class and an equal name, and
 * the hash uses the name alone, so subclass fields play no part.
 */
package evreza.task;

public abstract class EvreZaRequest {
    public final String name;

    public EvreZaRequest(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        // For example, two DkInfoRequests with different key ids compare equal, while requests of
        // different subclasses never do.
        return obj instanceof EvreZaRequest && obj.getClass() == this.getClass()
                && this.name.equals(((EvreZaRequest) obj).name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }
}
