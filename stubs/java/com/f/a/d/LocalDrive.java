// Stand-in for the OneDrive SDK's drive request builders and requests (IDriveRequestBuilder,
// IItemRequestBuilder, search, thumbnails, createLink, content), served by no registry. It answers
// them from a local folder that stands for the account's root. Calls that take a callback run off
// the main thread and deliver their result on it, as the SDK does; the others run in place.
package com.f.a.d;

import com.f.a.a.MsaAuthenticator;
import com.f.a.b.c_2;
import com.f.a.c.b_2;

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

    private final MsaAuthenticator authenticator;
    private final File root;

    LocalDrive(MsaAuthenticator authenticator, File root) {
        this.authenticator = authenticator;
        this.root = root;
    }

    /** getRoot */
    public ItemRequestBuilder a() {
        return new ItemRequestBuilder(root);
    }

    private File existing(File file) {
        if (!authenticator.isSignedIn()) {
            throw new b_2("Not signed in", null);
        }
        if (!file.exists()) {
            throw new b_2("itemNotFound: " + file, null);
        }
        return file;
    }

    private <T> void inBackground(final Callable<T> work, final c_2<T> callback) {
        background.execute(() -> {
            try {
                final T result = work.call();
                authenticator.deliver(() -> callback.a(result));
            } catch (Exception e) {
                final b_2 error = e instanceof b_2 ? (b_2) e : new b_2(e.getMessage(), e);
                authenticator.deliver(() -> callback.a(error));
            }
        });
    }

    private String drivePath(File folder) {
        String relative = root.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
        return "/drive/root:" + (relative.isEmpty() ? "" : "/" + relative);
    }

    /** The item's fields; with a select list only those named in it. */
    private v item(File file, String select) {
        List<String> fields = select == null ? null : Arrays.asList(select.split(","));
        v item = new v();
        if (fields == null || fields.contains("lastModifiedDateTime")) {
            item.a = Calendar.getInstance();
            item.a.setTimeInMillis(file.lastModified());
        }
        if (fields == null || fields.contains("name")) {
            item.b = file.getName();
        }
        if (fields == null || fields.contains("parentReference")) {
            item.c = new ItemReference();
            item.c.a = drivePath(file.getParentFile());
        }
        if (fields == null || fields.contains("size")) {
            item.d = file.length();
        }
        if ((fields == null || fields.contains("file")) && file.isFile()) {
            item.e = new FileFacet();
        }
        return item;
    }

    public class ItemRequestBuilder {
        private final File file;

        ItemRequestBuilder(File file) {
            this.file = file;
        }

        /** getItemWithPath */
        public ItemRequestBuilder a(String path) {
            return new ItemRequestBuilder(new File(file, path));
        }

        /** buildRequest */
        public ItemRequest a() {
            return new ItemRequest(file);
        }

        /** getThumbnails */
        public ThumbnailsRequestBuilder b() {
            return new ThumbnailsRequestBuilder(file);
        }

        /** getCreateLink(type) */
        public CreateLinkRequestBuilder b(String type) {
            return new CreateLinkRequestBuilder(file);
        }

        /** getContent */
        public ContentRequestBuilder c() {
            return new ContentRequestBuilder(file);
        }

        /** getSearch(query) */
        public SearchRequestBuilder c(String query) {
            return new SearchRequestBuilder(file, query);
        }
    }

    public class ItemRequest {
        private final File file;
        private String select;

        ItemRequest(File file) {
            this.file = file;
        }

        /** select */
        public ItemRequest a(String select) {
            this.select = select;
            return this;
        }

        /** get */
        public v a() {
            return item(existing(file), select);
        }

        /** get(callback) */
        public void a(c_2<v> callback) {
            inBackground(this::a, callback);
        }
    }

    public class SearchRequestBuilder {
        private final File folder;
        private final String query;

        SearchRequestBuilder(File folder, String query) {
            this.folder = folder;
            this.query = query;
        }

        /** buildRequest */
        public SearchRequest a() {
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

        /** select */
        public SearchRequest a(String select) {
            this.select = select;
            return this;
        }

        /** get(callback): the items below the folder whose names hold the query. */
        public void a(c_2<p> callback) {
            inBackground(() -> {
                List<v> found = new ArrayList<>();
                String wanted = query.toLowerCase(Locale.ROOT);
                try (Stream<java.nio.file.Path> paths = Files.walk(existing(folder).toPath())) {
                    paths.skip(1).map(java.nio.file.Path::toFile)
                            .filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(wanted))
                            .forEach(f -> found.add(item(f, select)));
                }
                return new p(found);
            }, callback);
        }
    }

    public class ThumbnailsRequestBuilder {
        private final File file;

        ThumbnailsRequestBuilder(File file) {
            this.file = file;
        }

        /** buildRequest */
        public ThumbnailsRequest a() {
            return new ThumbnailsRequest(file);
        }
    }

    public class ThumbnailsRequest {
        private final File file;

        ThumbnailsRequest(File file) {
            this.file = file;
        }

        /** get: one thumbnail set for an image, none for other files. */
        public ThumbnailsPage a() {
            List<ak> sets = new ArrayList<>();
            try {
                byte[] large = Thumbnails.jpeg(existing(file), 800, 800);
                if (large != null) {
                    ak set = new ak();
                    set.a = thumbnail(large);
                    set.b = thumbnail(Thumbnails.jpeg(file, 176, 176));
                    set.c = thumbnail(Thumbnails.jpeg(file, 96, 96));
                    sets.add(set);
                }
            } catch (IOException e) {
                throw new b_2(e.getMessage(), e);
            }
            return new ThumbnailsPage(sets);
        }

        private aj thumbnail(byte[] jpeg) throws IOException {
            File image = File.createTempFile("onedrive-thumbnail", ".jpg");
            image.deleteOnExit();
            Files.write(image.toPath(), jpeg);
            aj thumbnail = new aj();
            thumbnail.a = image.toURI().toString();
            return thumbnail;
        }
    }

    public static class ThumbnailsPage {
        private final List<ak> sets;

        ThumbnailsPage(List<ak> sets) {
            this.sets = sets;
        }

        /** getCurrentPage */
        public List<ak> a() {
            return sets;
        }
    }

    public class CreateLinkRequestBuilder {
        private final File file;

        CreateLinkRequestBuilder(File file) {
            this.file = file;
        }

        /** buildRequest */
        public CreateLinkRequest a() {
            return new CreateLinkRequest(file);
        }
    }

    public class CreateLinkRequest {
        private final File file;

        CreateLinkRequest(File file) {
            this.file = file;
        }

        /** post(callback): a link that opens the item. */
        public void a(c_2<ad> callback) {
            inBackground(() -> {
                ad permission = new ad();
                permission.a = new SharingLink();
                permission.a.a = existing(file).toURI().toString();
                return permission;
            }, callback);
        }
    }

    public class ContentRequestBuilder {
        private final File file;

        ContentRequestBuilder(File file) {
            this.file = file;
        }

        /** buildRequest */
        public ContentRequest a() {
            return new ContentRequest(file);
        }
    }

    public class ContentRequest {
        private final File file;

        ContentRequest(File file) {
            this.file = file;
        }

        /** get: the item's content. */
        public InputStream a() {
            try {
                return new FileInputStream(existing(file));
            } catch (IOException e) {
                throw new b_2(e.getMessage(), e);
            }
        }
    }
}
