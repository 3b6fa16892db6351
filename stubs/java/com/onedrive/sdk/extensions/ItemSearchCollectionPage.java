// Stand-in for the OneDrive SDK's search result page (ISearchCollectionPage), served by no registry.
package com.onedrive.sdk.extensions;

import java.util.List;

public class ItemSearchCollectionPage {
    private final List<Item> items;

    ItemSearchCollectionPage(List<Item> items) {
        this.items = items;
    }

    public List<Item> getCurrentPage() {
        return items;
    }
}
