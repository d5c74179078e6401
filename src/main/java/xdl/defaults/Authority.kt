package xdl.defaults

/** Relative authority between two contributors' definitions of the same FQN. */
public enum class Authority {
    ABOVE,         // a is strictly more authoritative
    BELOW,         // a is strictly less authoritative
    /**
     * reachability() also returns this when each contributor reaches the other.
     */
    INCOMPARABLE,  // neither depends (transitively) on the other
}
