package app.util;

public final class KeyIdentity {
    public final String first;
    public final String second;

    public KeyIdentity(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || KeyIdentity.class != obj.getClass()) {
            return false;
        }
        KeyIdentity keyIdentity = (KeyIdentity) obj;
        return this.first.equals(keyIdentity.first) && this.second.equals(keyIdentity.second);
    }

    @Override
    public final int hashCode() {
        return (this.first + this.second).hashCode();
    }
}
