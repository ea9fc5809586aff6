/*
 * Calls Main.run in process with one request file path and collects its standard output and error
 * in byte buffers. The exit code and the text tell how the run ended. A missing file or an entry
 * type that no entry serves gives 2 and a plain error message. A request that reaches a handler
 * whose recovery point is absent gives 1 and a FAILED status as the last output line.
 */
package com.company.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's plain failures, and the final status of a handler.
 */
class MainTest {

    @TempDir
    Path folder;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * JUnit makes a new instance for each test method, so each test starts with empty out and err
     * buffers.
     */
    private int run(String path) {
        return Main.run(new String[]{path}, new PrintStream(out, true), new PrintStream(err, true));
    }

    @Test
    void missingRequestFileEndsWithAPlainError() {
        assertEquals(2, run(folder.resolve("absent.json").toString()));
        assertTrue(err.toString().contains("Cannot read the request file"), err.toString());
        assertEquals("", out.toString());
    }

    @Test
    void unknownEntryTypeEndsWithAPlainError() throws Exception {
        Path request = Files.writeString(folder.resolve("request.json"), "{\"entryType\":\"EXCHANGE\",\"operation\":\"OPEN\"}");
        assertEquals(2, run(request.toString()));
        assertTrue(err.toString().contains("No entry serves the entry type \"EXCHANGE\""), err.toString());
    }

    @Test
    void sharePointRequestEndsWithTheFinalStatusOfItsHandler() throws Exception {
        Path request = Files.writeString(folder.resolve("request.json"), "{\"entryType\":\"SHARE_POINT_NON_PERSONAL\","
                + "\"operation\":\"OPEN\",\"repository\":\"" + folder.resolve("repository").toString().replace("\\", "/")
                + "\",\"pointId\":\"absent\"}");
        assertEquals(1, run(request.toString()));
        // Only the last line is checked because the final status follows any earlier output; the
        // quotes in the message show as \" because the status line is JSON-escaped.
        String[] lines = out.toString().trim().split("\n");
        assertTrue(lines[lines.length - 1].contains("\"state\":\"FAILED\""), out.toString());
        assertTrue(lines[lines.length - 1].contains("Recovery point \\\"absent\\\" is not found"), out.toString());
    }
}
