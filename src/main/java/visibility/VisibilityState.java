package visibility;

/**
 * Stored by name, so renaming a constant stops existing rows from being read.
 */
public enum VisibilityState {
    VISIBLE,
    HIDDEN
}
