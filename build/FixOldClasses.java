import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * java build/FixOldClasses.java DIR...
 *
 * Some Android SDKs (the WeChat OpenSDK among them) ship class files of version 51 (Java 7)
 * that have no StackMapTable: fine for dx/d8, but a desktop JVM rejects them with
 * "VerifyError: Expecting a stackmap frame at branch target". Version 50 class files may
 * fall back to the old type-inferring verifier, so such classes are relabelled 51 -> 50
 * (Java 7 javac never emits invokedynamic, so nothing else in them needs version 51).
 */
public class FixOldClasses {
    private static final byte[] SMT = "StackMapTable".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int fixed = 0;
        for (String dir : args) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".class"))::iterator) {
                    byte[] b = Files.readAllBytes(p);
                    if (b.length < 8 || (b[0] & 0xff) != 0xCA) continue;
                    int major = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                    if (major != 51 || contains(b, SMT)) continue;
                    b[7] = 50;
                    Files.write(p, b);
                    fixed++;
                }
            }
        }
        System.out.println("FixOldClasses: relabelled " + fixed + " class files from version 51 to 50");
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
