/*
 * Turns a book identifier type and its value into a pair of display label and web link for a store
 * or catalogue, or null when the type is unknown. Ids beginning with the store prefix carry a
 * country suffix that picks the site, and generic url ids take their label from the link's host.
 */
package com.velnora.eric.calibrebox.util;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreUrls {

    /**
     * Group 2 captures the host. A pipe is accepted in place of the colon, so
     * "http|//example.org/a" yields "example.org".
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^(ht|f)tps?[\\|:]//([^/]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * One matcher is reused and reset to each new input.
     */
    private static Matcher urlMatcher = URL_PATTERN.matcher("");
    private static final String[] countryCodes = {"com", "fr", "de", "uk", "it", "jp", "es", "br"};

    public static Pair<String, String> getStoreLink(String id, String url) {
        if (id == null || url == null) return null;
        if (id.startsWith("amazon") || id.equals("asin")) {
            String code = "com"; // plain "amazon" or "asin" link to amazon.com
            if (!id.equalsIgnoreCase("amazon") && !id.equalsIgnoreCase("asin")) {
                // The country is the text after the last underscore, so "amazon_de" gives "de".
                // With no underscore the whole id is taken, which never matches the list.
                code = id.substring(id.lastIndexOf('_') + 1);
                boolean exists = false;
                for (int i = 0; i < countryCodes.length; i++) {
                    // This check ignores case but the switch below does not, so "amazon_UK" passes
                    // here, then falls to default and gives the label "Amazon.UK".
                    if (code.equalsIgnoreCase(countryCodes[i])) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) return null;
            }
            // uk and br need a second-level part before the country code, and com uses a shorter
            // host. Any other listed code becomes the top-level domain in the default form.
            switch (code) {
                case "uk":
                    return new Pair("Amazon.co.uk", "http://www.amazon.co.uk/dp/" + url);
                case "br":
                    return new Pair("Amazon.com.br", "http://www.amazon.com.br/dp/" + url);
                case "com":
                    return new Pair("Amazon.com", "http://amzn.com/" + url);
                default:
                    return new Pair("Amazon." + code, String.format("http://www.amazon.%1$s/dp/%2$s", code, url));
            }
        } else switch (id.toLowerCase()) {
            case "url":
                urlMatcher.reset(url);
                if (urlMatcher.find())
                    return new Pair(urlMatcher.group(2), url.replaceFirst("\\|//", "://"));
                else
                    return new Pair("URL", url.replaceFirst("\\|//", "://"));
            case "adlibris_no":
                // Values are inserted into these links as given; only the ozon branch encodes its
                // value.
                return new Pair("Adlibris (NO)", String.format("http://www.adlibris.com/no/searchresult.aspx?author=%1$s&language=Norska&fromproduct=False", url));
            case "adlibris_se":
                return new Pair("Adlibris (SE)", String.format("http://www.adlibris.com/se/sok?q=%1$s+&fromproduct=False&onlylocallanguage=1", url));
            case "barnesnoble":
                return new Pair("Barnes & Noble", "http://www.barnesandnoble.com/" + url);
            case "bool_nl":
                return new Pair("Bool (NL)", String.format("http://www.bol.com/nl/s/boeken/zoekresultaten/Ntt/%1$s/search/true/searchType/qck/index.html?_requestid=17572", url));
            case "douban":
                return new Pair("Douban", String.format("http://book.douban.com/subject/%1$s/", url));
            case "edelweiss":
                return new Pair("Edelweiss", "http://edelweiss.abovethetreeline.com/ProductDetailPage.aspx?sku=" + url);
            case "fictiondb":
                return new Pair("FictionDB", String.format("http://www.fictiondb.com/author/%1$s.html", url));
            case "ff":
                return new Pair("FantasticFiction", String.format("http://www.fantasticfiction.co.uk/%1$s.htm", url));
            case "ffa":
                return new Pair("FFAdultsOnly", String.format("http://www.ffadultsonly.com/%1$s.htm", url));
            case "goodreads":
                return new Pair("Goodreads", "https://www.goodreads.com/book/show/" + url);
            case "google":
                return new Pair("Google", "http://books.google.com/books?id=" + url);
            case "isbn":
                // The label includes the number itself.
                return new Pair("ISBN: " + url, "http://www.worldcat.org/isbn/" + url);
            case "kobo":
                return new Pair("Kobo", "http://store.kobobooks.com/ebook/" + url);
            case "martinussk":
                return new Pair("Martinus.sk", "http://www.martinus.sk/?uItem=" + url);
            case "ozon":
                try {
                    // If UTF-8 were unsupported, the exception is swallowed and control falls
                    // through to default, returning null.
                    return new Pair("OZON.ru", "http://www.ozon.ru/context/detail/id/" + URLEncoder.encode(url, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            default:
                return null;
        }
    }

}
