package com.belterio.eclipse.shared.actions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.swt.graphics.Image;

/**
 * Text leaf for the compare viewer; the side the configuration makes editable saves its edits here.
 * A null children array marks it as having no structure below it.
 */
final class TextContentElement implements IStreamContentAccessor, ITypedElement, IStructureComparator, IEditableContent {
	private final String name;
	private String content;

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

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void setContent(byte[] newContent) {
		// The same platform default charset as getContents.
		this.content = new String(newContent);
	}

	@Override
	public ITypedElement replace(ITypedElement dest, ITypedElement src) {
		return dest;
	}

	public String getContent() {
		return this.content;
	}
}
