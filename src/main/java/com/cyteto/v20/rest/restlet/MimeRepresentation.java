/*
 * Streams binary content from a CanCreateMimeTypeData source as a Restlet representation. The
 * constructor copies media type, creation date, file name and size from the source once, and marks
 * the content inline. Body bytes are pulled from the source's input stream when they are needed.
 * write(OutputStream) and getText are the methods that read that stream.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.pojo.CanCreateMimeTypeData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.engine.io.IoUtils;
import org.restlet.representation.Representation;

public class MimeRepresentation extends Representation {

	private long size;
	private CanCreateMimeTypeData mimeData;
	
	public MimeRepresentation(CanCreateMimeTypeData mimeData) {
		super(MediaType.valueOf(mimeData.getMimeType()));
		this.mimeData = mimeData;
		this.setModificationDate(mimeData.getCreatedDate());
		// Expiration is set to the construction time, so the content is already expired when it is
		// sent.
		this.setExpirationDate(new Date());
		this.setMediaType(MediaType.valueOf(mimeData.getMimeType()));
		Disposition disposition = new Disposition();
		disposition.setType(Disposition.TYPE_INLINE);
		disposition.setFilename(mimeData.getFileName());
		this.setDisposition(disposition);
		// The size is captured once and is not recomputed.
		this.size = mimeData.getSize();
	}

	@Override
	public FileChannel getChannel() throws IOException {
		return null;
	}

	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public InputStream getStream() throws IOException {
		// Each call asks the source for a stream, and getText and write(OutputStream) both come
		// through here.
		return mimeData.getInputStream();
	}

	@Override
	public String getText() throws IOException {
		// Decodes with whatever character set the representation carries, and the constructor sets
		// none.
		return IoUtils.toString(getStream(), getCharacterSet());
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		IoUtils.copy(getStream(), outputStream);
	}

	@Override
	public void write(WritableByteChannel writableChannel) throws IOException {}

	@Override
	public void write(Writer writer) throws IOException {}

}
