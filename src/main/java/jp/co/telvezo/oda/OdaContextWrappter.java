package jp.co.telvezo.oda;

/**
 * Checks the add-on contexts.
 */
public class OdaContextWrappter {
    /** True when at least one add-on context is there. */
    public static boolean hasAvailable(IOdaContext[] contexts) {
        if (contexts != null) {
            for (IOdaContext context : contexts) {
                if (context != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
