/*
 * Holds one layout resource id as a compile-time integer constant.
 */
package app.ads;

public final class ResourceIds {
    public static final int layoutId = 2131165327;
}
