/*
 * Immutable stream format compared by value, so it works as a map key or set member. Only classes
 * in this package can create one.
 */
package com.galridex.reader.spextractor2;

/**
 * The format of one stream of a hosted video: its format tag, file extension and height.
 */
public class Format {

    private final int itag;
    private final String ext;
    private final int height;

    Format(int itag, String ext, int height) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Format format = (Format) o;
        // The getClass check makes subclasses unequal. ext is compared null-safely, so two formats
        // with null extensions are equal when their tag and height match.
        return itag == format.itag && height == format.height && (ext != null ? ext.equals(format.ext) : format.ext == null);
    }

    @Override
    public int hashCode() {
        int result = itag;
        result = 31 * result + (ext != null ? ext.hashCode() : 0);
        // For example, tag 18 with a null ext and height 360 gives 31*(31*18+0)+360 = 17658.
        return 31 * result + height;
    }

    @Override
    public String toString() {
        return "Format{itag=" + itag + ", ext='" + ext + "', height=" + height + '}';
    }
}
