// Stands in for Apache Commons IO's FileUtils under its obfuscated name org.a.a.b.a_2: only the member
// the code calls, handing on to Commons IO (commons-io:commons-io).
package org.a.a.b;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class a_2 {

    private a_2() {
    }

    /** FileUtils.readFileToByteArray: the whole file's bytes. */
    public static byte[] a(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }
}
