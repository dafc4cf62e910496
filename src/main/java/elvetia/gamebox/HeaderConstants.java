/*
 * Holds a shared two-byte header; final fixes only the array reference.
 */
package elvetia.gamebox;

public class HeaderConstants {
    public static final byte[] HEADER = new byte[]{-1, 124};
}
