/*
 * One menu section: a heading, which may be null, and the links NavMenuItem.parse produced for it.
 */
package unnamed;

import java.util.ArrayList;

public final class NavSection {
    String heading;
    public ArrayList links;

    public NavSection(String heading, ArrayList links) {
        this.heading = heading;
        this.links = links;
    }
}
