package util;

/**
 * A written file with the number of records in it.
 */
public final class FileResult {
    public final Object file;
    public final Object count;

    private FileResult(Object file, Object count) {
        this.file = file;
        this.count = count;
    }

    public static FileResult of(Object file, Object count) {
        return new FileResult(file, count);
    }
}
