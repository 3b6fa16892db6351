// Stand-in for the OneDrive SDK's drive request builders and requests (IDriveRequestBuilder,
// IItemRequestBuilder, search, thumbnails, createLink, content), served by no registry. It answers
// them from a local folder that stands for the account's root. Calls that take a callback run off
// the main thread and deliver their result on it, as the SDK does; the others run in place.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import localcloud.Thumbnails;

public class LocalDrive {
    private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "onedrive-local");
        thread.setDaemon(true);
        return thread;
    });

    private final MSAAuthenticator authenticator;
    private final File root;

    LocalDrive(MSAAuthenticator authenticator, File root) {
        this.authenticator = authenticator;
        this.root = root;
    }

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(root);
    }

    private File existing(File file) {
        if (!authenticator.isSignedIn()) {
            throw new ClientException("Not signed in", null);
        }
        if (!file.exists()) {
            throw new ClientException("itemNotFound: " + file, null);
        }
        return file;
    }

    private <T> void inBackground(final Callable<T> work, final ICallback<T> callback) {
        background.execute(() -> {
            try {
                final T result = work.call();
                authenticator.deliver(() -> callback.success(result));
            } catch (Exception e) {
                final ClientException error = e instanceof ClientException ? (ClientException) e : new ClientException(e.getMessage(), e);
                authenticator.deliver(() -> callback.failure(error));
            }
        });
    }

    private String drivePath(File folder) {
        String relative = root.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
        return "/drive/root:" + (relative.isEmpty() ? "" : "/" + relative);
    }

    /** The item's fields; with a select list only those named in it. */
    private Item item(File file, String select) {
        List<String> fields = select == null ? null : Arrays.asList(select.split(","));
        Item item = new Item();
        if (fields == null || fields.contains("lastModifiedDateTime")) {
            item.lastModifiedDateTime = Calendar.getInstance();
            item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        }
        if (fields == null || fields.contains("name")) {
            item.name = file.getName();
        }
        if (fields == null || fields.contains("parentReference")) {
            item.parentReference = new ItemReference();
            item.parentReference.path = drivePath(file.getParentFile());
        }
        if (fields == null || fields.contains("size")) {
            item.size = file.length();
        }
        if ((fields == null || fields.contains("file")) && file.isFile()) {
            item.file = new FileFacet();
        }
        return item;
    }

    public class ItemRequestBuilder {
        private final File file;

        ItemRequestBuilder(File file) {
            this.file = file;
        }

        public ItemRequestBuilder getItemWithPath(String path) {
            return new ItemRequestBuilder(new File(file, path));
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(file);
        }

        public ThumbnailsRequestBuilder getThumbnails() {
            return new ThumbnailsRequestBuilder(file);
        }

        /**
         * The type argument is ignored in this stub, so every kind of link request gets the same
         * answer.
         */
        public CreateLinkRequestBuilder getCreateLink(String type) {
            return new CreateLinkRequestBuilder(file);
        }

        public ContentRequestBuilder getContent() {
            return new ContentRequestBuilder(file);
        }

        public SearchRequestBuilder getSearch(String query) {
            return new SearchRequestBuilder(file, query);
        }
    }

    public class ItemRequest {
        private final File file;
        private String select;

        ItemRequest(File file) {
            this.file = file;
        }

        public ItemRequest select(String select) {
            this.select = select;
            return this;
        }

        public Item get() {
            return item(existing(file), select);
        }

        public void get(ICallback<Item> callback) {
            inBackground(this::get, callback);
        }
    }

    public class SearchRequestBuilder {
        private final File folder;
        private final String query;

        SearchRequestBuilder(File folder, String query) {
            this.folder = folder;
            this.query = query;
        }

        public SearchRequest buildRequest() {
            return new SearchRequest(folder, query);
        }
    }

    public class SearchRequest {
        private final File folder;
        private final String query;
        private String select;

        SearchRequest(File folder, String query) {
            this.folder = folder;
            this.query = query;
        }

        public SearchRequest select(String select) {
            this.select = select;
            return this;
        }

        /** The items below the folder whose names hold the query. */
        public void get(ICallback<ItemSearchCollectionPage> callback) {
            inBackground(() -> {
                List<Item> found = new ArrayList<>();
                String wanted = query.toLowerCase(Locale.ROOT);
                try (Stream<java.nio.file.Path> paths = Files.walk(existing(folder).toPath())) {
                    paths.skip(1).map(java.nio.file.Path::toFile)
                            .filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(wanted))
                            .forEach(f -> found.add(item(f, select)));
                }
                // Every match comes back in this one page, and there is no next page to ask for,
                // however many items match.
                return new ItemSearchCollectionPage(found);
            }, callback);
        }
    }

    public class ThumbnailsRequestBuilder {
        private final File file;

        ThumbnailsRequestBuilder(File file) {
            this.file = file;
        }

        public ThumbnailsRequest buildRequest() {
            return new ThumbnailsRequest(file);
        }
    }

    public class ThumbnailsRequest {
        private final File file;

        ThumbnailsRequest(File file) {
            this.file = file;
        }

        /** One thumbnail set for an image, none for other files. */
        public ThumbnailsPage get() {
            List<ThumbnailSet> sets = new ArrayList<>();
            try {
                byte[] large = Thumbnails.jpeg(existing(file), 800, 800);
                if (large != null) {
                    ThumbnailSet set = new ThumbnailSet();
                    set.large = thumbnail(large);
                    set.medium = thumbnail(Thumbnails.jpeg(file, 176, 176));
                    set.small = thumbnail(Thumbnails.jpeg(file, 96, 96));
                    sets.add(set);
                }
            } catch (IOException e) {
                throw new ClientException(e.getMessage(), e);
            }
            return new ThumbnailsPage(sets);
        }

        private Thumbnail thumbnail(byte[] jpeg) throws IOException {
            // Each thumbnail is written to a temporary JPEG that is deleted when the JVM exits.
            // Its url is that file's file: URI, where the service hands out web URLs that any
            // device can fetch.
            File image = File.createTempFile("onedrive-thumbnail", ".jpg");
            image.deleteOnExit();
            Files.write(image.toPath(), jpeg);
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.url = image.toURI().toString();
            return thumbnail;
        }
    }

    public static class ThumbnailsPage {
        private final List<ThumbnailSet> sets;

        ThumbnailsPage(List<ThumbnailSet> sets) {
            this.sets = sets;
        }

        public List<ThumbnailSet> getCurrentPage() {
            return sets;
        }
    }

    public class CreateLinkRequestBuilder {
        private final File file;

        CreateLinkRequestBuilder(File file) {
            this.file = file;
        }

        public CreateLinkRequest buildRequest() {
            return new CreateLinkRequest(file);
        }
    }

    public class CreateLinkRequest {
        private final File file;

        CreateLinkRequest(File file) {
            this.file = file;
        }

        /** A link that opens the item. */
        public void post(ICallback<Permission> callback) {
            inBackground(() -> {
                Permission permission = new Permission();
                permission.link = new SharingLink();
                // The link is the item's file: URI, not a web sharing link from the service, so it
                // opens only on the machine that holds the folder.
                permission.link.webUrl = existing(file).toURI().toString();
                return permission;
            }, callback);
        }
    }

    public class ContentRequestBuilder {
        private final File file;

        ContentRequestBuilder(File file) {
            this.file = file;
        }

        public ContentRequest buildRequest() {
            return new ContentRequest(file);
        }
    }

    public class ContentRequest {
        private final File file;

        ContentRequest(File file) {
            this.file = file;
        }

        /** The item's content. */
        public InputStream get() {
            try {
                return new FileInputStream(existing(file));
            } catch (IOException e) {
                throw new ClientException(e.getMessage(), e);
            }
        }
    }
}
