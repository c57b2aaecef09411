package aca.libs.stringutils;

/**
 * The library's string helpers: exactly those of commons-lang3, under the package the code imports.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
