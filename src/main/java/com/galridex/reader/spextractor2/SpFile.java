/*
 * Holds a Format and a URL string, both set only by the package-private constructor. equals and
 * hashCode compare both fields with null checks, so two instances with equal format and url match
 * as hash keys.
 */
package com.galridex.reader.spextractor2;

public class SpFile {

    private String url = "";
    private Format format;

    SpFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return this.format;
    }

    @Deprecated
    public Format getMeta() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpFile spFile = (SpFile) o;

        if (format != null ? !format.equals(spFile.format) : spFile.format != null) return false;
        return url != null ? url.equals(spFile.url) : spFile.url == null;

    }

    @Override
    public int hashCode() {
        // Folds the format hash and then the url hash with multiplier 31, and a null field adds 0,
        // so an instance with both fields null hashes to 0.
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "YtFile{" +
                "format=" + format +
                ", url='" + url + '\'' +
                '}';
    }
}
