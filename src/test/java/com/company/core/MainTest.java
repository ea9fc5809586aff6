package com.company.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.core.util.ProtobufUtil;
import com.company.core.data.SessionFactory;
import com.google.protobuf.util.JsonFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's plain failures, and what the handlers read from a request.
 */
class MainTest {

    @TempDir
    Path folder;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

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
        String[] lines = out.toString().trim().split("\n");
        assertTrue(lines[lines.length - 1].contains("\"state\":\"FAILED\""), out.toString());
        assertTrue(lines[lines.length - 1].contains("Recovery point \\\"absent\\\" is not found"), out.toString());
    }

    @Test
    void protobufUtilReadsTheRequest() throws Exception {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        JsonFormat.parser().merge("{\"office365\":{\"topLevelSiteId\":\"top\",\"siteIds\":[\"a\",\"b\"]},"
                + "\"recovery\":{\"type\":\"ORIGINAL\",\"overwriteBehavior\":\"SKIP\",\"target\":\"site\","
                + "\"exports\":[{\"folder\":\"/f\",\"objects\":[\"/\"]}]},\"list\":{\"mailbox\":\"m\",\"start\":5,\"limit\":10}}", request);
        SessionFactory<?, ?> session = new SessionFactory<>(request.build(), status -> { });
        assertEquals("top", ProtobufUtil.getSourceOffice365TopLevelSiteId(session));
        assertEquals(2, ProtobufUtil.getSourceOffice365SiteCount(session));
        assertEquals("b", ProtobufUtil.getSourceOffice365SiteId(session, 1));
        assertEquals("SKIP", ProtobufUtil.getRecoveryOverwriteBehavior(session));
        assertEquals("site", ProtobufUtil.getRecoveryTarget(session));
        assertEquals("/", ProtobufUtil.getExports(session).get(0).getObjects(0));
        assertEquals(10, ProtobufUtil.getExchangeList(session).getLimit());
    }
}
