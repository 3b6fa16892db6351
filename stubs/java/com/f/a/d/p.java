// Stand-in for the OneDrive SDK's search result page (ISearchCollectionPage), served by no registry.
package com.f.a.d;

import java.util.List;

public class p {
    private final List<v> items;

    p(List<v> items) {
        this.items = items;
    }

    /** getCurrentPage */
    public List<v> a() {
        return items;
    }
}
