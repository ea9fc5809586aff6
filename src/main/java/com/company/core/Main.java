/*
 * Reads one JSON request file into a protobuf request builder, starts a Spring context from the
 * two configuration classes, finds the entry bean whose EntryService annotation lists the
 * request's entry type, and runs it with a callback that prints each status as one compact JSON
 * line on out. run returns the exit code rather than exiting, and it takes the output and error
 * streams as arguments; main only passes the process streams and exits with the result. A wrong
 * argument count, an unreadable or invalid file, or an unknown entry type gives 2 before any
 * status is printed.
 */
package com.company.core;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.office365.sharepoint.SharePointConfiguration;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs one request: {@code java -jar <jar> REQUEST.json}. The request is a PrimaryProtocol.Request
 * in protobuf's JSON form. Every status of the job is printed as one JSON line; the last one is
 * the final status, and the exit code is 1 when it reports a failure, 2 when the request could not
 * be run at all.
 */
public class Main {

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        // Exactly one argument, the request path, is accepted; any other count, zero included, is
        // a usage error.
        if (args.length != 1) {
            err.println("Usage: java -jar <jar> REQUEST.json");
            return 2;
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        try {
            // InvalidProtocolBufferException is itself an IOException, so it has to be caught
            // first to tell an invalid file apart from one that cannot be read.
            JsonFormat.parser().merge(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), request);
        } catch (InvalidProtocolBufferException e) {
            err.println("Invalid request file " + args[0] + ": " + e.getMessage());
            return 2;
        } catch (IOException e) {
            err.println("Cannot read the request file " + args[0] + ": " + e);
            return 2;
        }
        // try-with-resources closes the context and its beans once the entry returns or throws,
        // and every return code below is computed inside it.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(CoreConfiguration.class, SharePointConfiguration.class)) {
            AbstractEntry<?> entry = findEntry(context, request.getEntryType());
            if (entry == null) {
                err.println("No entry serves the entry type \"" + request.getEntryType() + "\"");
                return 2;
            }
            // The callback prints each status as the entry produces it; only the returned final
            // status decides the code: FAILED gives 1, any other state 0.
            PrimaryProtocol.Status status = entry.run(request.build(), s -> print(out, s));
            return status.getState() == PrimaryProtocol.Status.State.FAILED ? 1 : 0;
        }
    }

    private static AbstractEntry<?> findEntry(AnnotationConfigApplicationContext context, String entryType) {
        // Returns the first EntryService bean whose annotation values include a constant named
        // exactly like the entry type, or null when none does; if two beans list the same type,
        // the map's iteration order picks one.
        for (Object entry : context.getBeansWithAnnotation(EntryService.class).values()) {
            if (Arrays.stream(entry.getClass().getAnnotation(EntryService.class).value())
                    .anyMatch(type -> type.name().equals(entryType))) {
                return (AbstractEntry<?>) entry;
            }
        }
        return null;
    }

    private static void print(PrintStream out, PrimaryProtocol.Status status) {
        try {
            // Compact output keeps each status on one line; a printing failure is rethrown as
            // IllegalStateException.
            out.println(JsonFormat.printer().omittingInsignificantWhitespace().print(status));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }
}
