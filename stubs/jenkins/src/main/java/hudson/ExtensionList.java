// Stands in for the Jenkins host: the extensions of one type.
package hudson;

import java.util.ArrayList;

public class ExtensionList<T> extends ArrayList<T> {

    public <U extends T> U get(final Class<U> type) {
        for (final T extension : this) {
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        return null;
    }
}
