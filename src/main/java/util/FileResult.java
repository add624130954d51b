/*
 * An immutable pair that can only be built through of, since the constructor is private; both
 * fields are set once.
 */
package util;

import java.io.File;

/**
 * A written file with the number of records in it.
 */
public final class FileResult {
    public final File file;
    public final int count;

    private FileResult(File file, int count) {
        this.file = file;
        this.count = count;
    }

    public static FileResult of(File file, int count) {
        return new FileResult(file, count);
    }
}
