/* Stand-in for the guide program's plugin API: the host that loads the plug-in can't be had here. */
package util.exc;

public class TvBrowserException extends Exception {
    public TvBrowserException(String message, Throwable cause) {
        super(message, cause);
    }
}
