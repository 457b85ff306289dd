// Stands in for the Jenkins host: the options of a drop-down form field.
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    public ListBoxModel add(final String nameAndValue) {
        return add(nameAndValue, nameAndValue);
    }

    public ListBoxModel add(final String name, final String value) {
        add(new Option(name, value));
        return this;
    }

    public static final class Option {

        public final String name;
        public final String value;

        public Option(final String name, final String value) {
            this.name = name;
            this.value = value;
        }
    }
}
