package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ThrowableUtilsTest {

    @Test
    void typifiedThrowableIsFoundInCauseChain() {
        SocketException socketException = new SocketException("Connection reset");
        Exception wrapper = new RuntimeException(new IOException(socketException));

        assertSame(socketException, ThrowableUtils.getTypifiedThrowable(wrapper, SocketException.class));
        assertEquals(2, ThrowableUtils.getTypifiedThrowableList(wrapper, IOException.class).size());
        assertSame(socketException, ThrowableUtils.getReason(wrapper));
    }

    @Test
    void buildKeepsCodeOfCommonExceptionAndCastFindsItWhenWrapped() {
        CommonException notFound = CommonException.newBuilder().setCode(ExceptionCode.ITEM_NOT_FOUND).build();

        assertSame(notFound, CommonException.build(notFound));
        assertSame(notFound, CommonException.cast(new ExecutionException(notFound)));
        assertEquals(ExceptionCode.DEFAULT, CommonException.cast(new IllegalStateException("x")).getCode());
    }

    @Test
    void buildFormatsOnlyWithArguments() {
        assertEquals("100% done", CommonException.build("100% done").getMessage());
        assertEquals("Site \"a\" not found.",
                CommonException.newBuilder().setMessage("Site \"%s\" not found.", "a").build().getMessage());
    }
}
