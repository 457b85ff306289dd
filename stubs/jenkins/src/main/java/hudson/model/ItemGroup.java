// Stands in for the Jenkins host: something that holds items, such as Jenkins itself or a folder.
package hudson.model;

import java.io.File;
import java.util.List;

public interface ItemGroup<T extends Item> {

    String getFullName();

    String getDisplayName();

    String getUrl();

    File getRootDir();

    List<T> getItems();
}
