/*
 * Subclasses implement voidHandle for side effects; the final doHandle returns null.
 */
package com.company.office365.sharepoint.handler;

public abstract class AbstractSharePointVoidHandler extends AbstractSharePointHandler<Void> {

	protected abstract void voidHandle();

	@Override
	protected final Void doHandle() {
		voidHandle();
		return null;
	}
}
