// Stands in for Apache Commons IO's FileUtils (obfuscated as org.a.a.b.a_2; not served): only the
// member the code calls.
package org.a.a.b;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class a_2 {

    private a_2() {
    }

    /** FileUtils.readFileToByteArray: the whole file's bytes. */
    public static byte[] a(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
