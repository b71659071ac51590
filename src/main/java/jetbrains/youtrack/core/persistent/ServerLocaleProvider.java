/*
 * Supplies the locale used for server-side messages.
 */
package jetbrains.youtrack.core.persistent;

import java.util.Locale;

public interface ServerLocaleProvider {

  Locale getServerLocale();

}
