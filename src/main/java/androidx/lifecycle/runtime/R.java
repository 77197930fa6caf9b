package androidx.lifecycle.runtime;

/** Resource placeholder for {@code view_tree_lifecycle_owner}. */
public final class R {

    private R() {}

    public static final class id {

        private id() {}

        public static int view_tree_lifecycle_owner = 2131361985;
    }
}
