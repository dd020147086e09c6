/*
 * Stand-in for the SuperToasts library (not served): turns a six-digit hex colour such as
 * "F44336" into an opaque ARGB colour int.
 */
package ui.toast.lib.core.widget.util;

public class ToastColors {

    private ToastColors() {
    }

    public static int fromHex(String hex) {
        return 0xFF000000 | Integer.parseInt(hex, 16);
    }
}
