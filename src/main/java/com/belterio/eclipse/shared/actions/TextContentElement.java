package com.belterio.eclipse.shared.actions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.swt.graphics.Image;

/**
 * Read-only text leaf for the compare viewer. A null children array marks it as having no
 * structure below it.
 */
final class TextContentElement implements IStreamContentAccessor, ITypedElement, IStructureComparator {
	private final String name;
	private final String content;

	public TextContentElement(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public InputStream getContents() {
		// The bytes use the platform default charset.
		return new ByteArrayInputStream(this.content.getBytes());
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	@Override
	public Object[] getChildren() {
		return null;
	}
}
