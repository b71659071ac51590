/*
 * Returns the bean registered as textIndexManager, cast to the compat interface.
 */
package jetbrains.youtrack.textindex;

import jetbrains.youtrack.spring.runtime.ServiceLocator;

@Deprecated
public class TextIndexOperationsCompat {

    public static TextIndexManagerCompat getTextIndexManager() {
        return (TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager");
    }
}
