/*
 * Labelled group of references that GuideConfig creates from a REF line and then fills from REFn
 * lines.
 */
package app.guide.data;

import java.util.ArrayList;
import java.util.List;

public class RefGroup {
    public int index;
    public String label;
    public List<RefData> refs;

    public RefGroup() {
        this.refs = new ArrayList();
    }

    public void addRef(RefData ref) {
        this.refs.add(ref);
    }
}
