/*
 * Writes HTML markup to a PrintWriter, either one supplied by the caller or an internal
 * StringWriter whose text toString returns. Most methods return this so calls chain; s and e write
 * bare start and end tags that the caller must pair, while tag hands back a Tag tree that is
 * printed only when end is called.
 */
package com.cyteto.v20.util.html;

import com.cyteto.v20.J;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Html {


    private PrintWriter out;
    private Writer stringWriter;

    public Html(PrintWriter out) {
        this.out = out;
    }


    public Html() {

        stringWriter = new StringWriter();
        out = new PrintWriter(stringWriter);
    }


    public Writer getStringWriter() {
        return stringWriter;
    }


    public String toString() {
        if (stringWriter != null) {
            return stringWriter.toString();
        } else {
            // Only the no-argument constructor buffers, so output sent to a caller's writer cannot
            // be read back here.
            return null;
        }
    }


    public Html s(String name, String... attributes) {

        // The Tag has no Html, as it serves only to render the start tag.
        print(new Tag(null, null, name, attributes).toStringStart());
        return this;
    }


    public Html titleRow(Object... cells) {

        s("tr");
        for (Object cell : cells) {
            s("th").print(cell.toString()).e("th");
        }
        e("tr");
        return this;
    }


    public Html row(Object... cells) {

        s("tr");
        for (Object cell : cells) {
            s("td").print(cell.toString()).e("td");
        }
        e("tr");
        // Unlike titleRow, each data row ends with a newline.
        cr();
        return this;
    }


    public Html e(String name) {

        print("</" + name + ">");
        return this;
    }

    public Html print(String text) {

        out.print(text);
        return this;
    }


    public Html empty(String name, String... attributes) {
        return s(name, attributes).e(name);
    }


    public Html cr() {
        print("\n");
        return this;
    }


    public Html br() {

        print("<br>");
        cr();
        return this;
    }


    public Tag tag(String name) {

        return new Tag(this, null, name);
    }


    public Tag tag(String name, String... attributes) {

        return new Tag(this, null, name, attributes);
    }


    public Html h(int i, String title) {

        cr();
        cr();
        // Single-argument add takes the title as text content, not as a child tag name.
        tag("h" + i).add(title).end();
        cr().cr();
        return this;
    }


    public Html text(String text) {

        print(text);
        return this;
    }


    public Html link(String url, String text) {

        tag("a", "href=" + url).add(text).end();
        return this;
    }


    public Html link(String url, String text, String target) {

        tag("a", "href=" + url, (target == null ? null : "target=" + target)).add(text).end();
        return this;
    }


    /**
     * Returns void, so unlike its neighbours it cannot be chained.
     */
    public void p(String text) {

        s("p");
        text(text);
        e("p");
    }


    public Tag p() {

        return tag("p");
    }


    public Html nbsp() {

        return text("&nbsp");
    }


    /**
     * Trims each part and joins the parts with "/", passing any part ending in "/" through
     * J.beforeLast first; url("a", " b ") gives "a/b".
     */
    public static String url(String... urls) {

        String result = "";
        String sep = "";
        for (String url : urls) {

            url = url.trim();
            if (url.endsWith("/")) {
                url = J.beforeLast(url, "/");
            }
            result += sep + url;
            sep = "/";
        }
        return result;
    }

}
