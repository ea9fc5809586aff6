/*
 * Checks AbstractHandler.handleChild through a Parent handler whose result wraps its child's
 * result. The child is never initialized directly, and the test expects it to see the same
 * SessionFactory that the parent was initialized with. It also expects a CommonException thrown by
 * the child to reach the caller of the parent's handle as the very same object.
 */
package com.company.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import org.junit.jupiter.api.Test;

class HandleChildTest {

    private static class Parent extends AbstractHandler<String, SessionFactory<?, ?>> {
        private final Handler<String, SessionFactory<?, ?>> child;

        Parent(Handler<String, SessionFactory<?, ?>> child) {
            this.child = child;
        }

        @Override
        protected String doHandle() {
            // handleChild is the only place the child is run, so any session the child sees must
            // come from it.
            return "parent of " + handleChild(child);
        }
    }

    @Test
    void childRunsInTheParentSessionAndItsErrorReachesTheParentsCaller() {
        SessionFactory<?, ?> session = new SessionFactory<>(PrimaryProtocol.Request.getDefaultInstance(), status -> { });
        AbstractHandler<String, SessionFactory<?, ?>> child = new AbstractHandler<>() {
            @Override
            protected String doHandle() {
                // Returns "wrong session" instead of asserting, so a mismatch shows up in the
                // parent's result string.
                return getSessionFactory() == session ? "child" : "wrong session";
            }
        };
        Parent parent = new Parent(child);
        parent.init(session);
        assertEquals("parent of child", parent.handle());

        CommonException failure = CommonException.build("child failed");
        Parent failing = new Parent(new AbstractHandler<>() {
            @Override
            protected String doHandle() {
                throw failure;
            }
        });
        failing.init(session);
        // assertSame, not only the type: the child's exception must come through neither wrapped
        // nor replaced.
        assertSame(failure, assertThrows(CommonException.class, failing::handle));
    }
}
