package com.company.product.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StringUtilsTest {

    @Test
    void joinPathKeepsOneSeparatorWhereTwoPartsMeet() {
        assertEquals("%s/_api/web", StringUtils.joinPath(Arrays.asList("%s", "_api", "web")));
        assertEquals("https://host/sites/a", StringUtils.joinPath("https://host", "/sites/a"));
        assertEquals("https://host/sites/a", StringUtils.joinPath("https://host/", "/sites/a"));
        assertEquals("a/b", StringUtils.joinPath("a", null, "b"));
    }

    @Test
    void joinPathStartsWithSlashAfterLeadingEmptyPart() {
        assertEquals("/s1/s2", StringUtils.joinPath(Arrays.asList("", "s1", "s2")));
    }

    @Test
    void joinPathWithProbablyStartingSlashKeepsSecondPartWithoutFirst() {
        assertEquals("lib", StringUtils.joinPathWithProbablyStartingSlash(null, "lib"));
        assertEquals("/lib/f", StringUtils.joinPathWithProbablyStartingSlash("", "/lib/f"));
        assertEquals("/s1/lib/f", StringUtils.joinPathWithProbablyStartingSlash("/s1", "lib/f"));
        assertEquals("/s1/lib/f", StringUtils.joinPathWithProbablyStartingSlash("/s1", "/lib/f"));
    }

    @Test
    void splitPathIgnoresOuterSeparatorsOnly() {
        assertArrayEquals(new String[]{"a", "b"}, StringUtils.splitPath("/a/b/"));
        assertArrayEquals(new String[]{"a", "", "b"}, StringUtils.splitPath("a//b"));
        assertArrayEquals(new String[0], StringUtils.splitPath("/"));
        assertArrayEquals(new String[]{"a", "b"}, StringUtils.splitNotEmptyPath("/a//b"));
        String[] urlSegments = StringUtils.splitPath("https://host/sites/abc/");
        assertEquals("abc", urlSegments[urlSegments.length - 1]);
    }

    @Test
    void removeSlashPrefixRemovesOneLeadingSlash() {
        assertEquals("s1/w1", StringUtils.removeSlashPrefix("/s1/w1"));
        assertEquals("s1", StringUtils.removeSlashPrefix("s1"));
    }

    @Test
    void correctValueDefaultsAndTruncates() {
        assertEquals("", StringUtils.correctValue(null, "", 255));
        assertEquals("abc", StringUtils.correctValue("abcdef", "", 3));
        assertEquals("site", StringUtils.correctSpace("  site \t"));
    }

    @Test
    void removeDoubleQuotePrefixAndSuffixStripsEachSide() {
        assertEquals("abc", StringUtils.removeDoubleQuotePrefixAndSuffix("\"abc\""));
        assertEquals("{\"a\":1}", StringUtils.removeDoubleQuotePrefixAndSuffix("\"{\"a\":1}\""));
        assertEquals("12", StringUtils.removeDoubleQuotePrefixAndSuffix("12"));
        assertNull(StringUtils.removeDoubleQuotePrefixAndSuffix(null));
    }

    @Test
    void getDataWithoutFinalDigitsDropsTrailingDigitsOnly() {
        assertEquals("Col1umn", StringUtils.getDataWithoutFinalDigits("Col1umn012"));
    }

    @Test
    void encodeUsesPercentTwentyForSpacesUnlessAskedForPlus() {
        assertEquals("a%20b%2Bc.txt", StringUtils.encode("a b+c.txt"));
        assertEquals("a+b", StringUtils.encode("a b", true));
    }

    @Test
    void wrapPutsValueBetweenPrefixAndSuffix() {
        assertEquals("(guid'x')", StringUtils.wrap("(guid'", "x", "')"));
        assertEquals("(7)", StringUtils.wrapRoundBrackets("7"));
    }
}
