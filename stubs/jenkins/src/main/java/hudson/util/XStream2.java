// Stands in for the Jenkins host: the XStream that reads and writes settings files.
package hudson.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

public class XStream2 extends XStream {

    public XStream2() {
        addPermission(AnyTypePermission.ANY);
    }
}
