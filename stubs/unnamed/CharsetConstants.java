// Stand-in for the Kotlin standard library's Charsets.UTF_8, named three ways by its callers.
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset DEFAULT = UTF_8;
    public static final Charset CHARSET = UTF_8;
}
