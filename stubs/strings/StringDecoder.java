// Stand-in for the obfuscator's runtime string decoder: it decodes nothing and hands back what it is given.
package strings;

public class StringDecoder {
    public static String decode(String encoded, String key) {
        return encoded;
    }
}
