package com.qualara.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for nested parsing. A child handler takes over the reader in startRoot and
 * returns it to its parent when its root element closes.
 */
public abstract class XmlContentHandler<T> extends DefaultHandler {

	protected SAXParser parser;
	protected final XmlContentHandler parentHandler;
	public XmlContentHandler() {
		parentHandler = null;
	}
	public XmlContentHandler(final XmlContentHandler parent) {
		parentHandler = parent;
	}
	protected abstract T buildResult();

	/**
	 * Resets the content handler to this one and initializes the parser.
	 */
	public final void startRoot(final SAXParser p, final String nsUri, final String localName, final String qName, final Attributes attr) throws SAXException {
		parser = p;
		parser.getXMLReader().setContentHandler(this);
		parser.getXMLReader().setEntityResolver(this);
		parser.getXMLReader().setErrorHandler(this);
		parser.getXMLReader().setDTDHandler(this);
		// The reader already delivered this start tag to the previous handler, so it is replayed
		// here.
		this.startElement(nsUri, localName, qName, attr);
	}

	/**
	 * Resets the content handler to the parent handler and performs a complete execution of the endElement method on it.
	 */
	public final void endChildElement(final String nsUri, final String localName, final String qName) throws SAXException {
		// A handler without a parent keeps control, and its closing tags do nothing further.
		if (parentHandler != null) {
			parser.getXMLReader().setContentHandler(parentHandler);
			parser.getXMLReader().setEntityResolver(parentHandler);
			parser.getXMLReader().setErrorHandler(parentHandler);
			parser.getXMLReader().setDTDHandler(parentHandler);
			// The parent receives the child's closing root tag, so it can collect the child's
			// result there.
			parentHandler.endElement(nsUri, localName, qName);
		}
	}

	/**
	 * Override to handle closing tags; default implementation returns control to the parent handler
	 */
	public void endElement(final String nsUri, final String localName, final String qName) throws SAXException {
		endChildElement(nsUri, localName, qName);
	}

	/**
	 * External entities resolve to empty content instead of being loaded.
	 */
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId) {
		return new InputSource(new StringReader(""));
	}

	/**
	 * Parse the xml stream and return the built result
	 */
	public final T parseStream(final InputStream in) throws SAXException, ParserConfigurationException, IOException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes localName available to handlers.
		factory.setNamespaceAware(true);
		parser = factory.newSAXParser();
		// The parser is kept in the field so child handlers can switch the reader's handlers
		// during parsing.
		parser.parse(in, this);
		return buildResult();
	}
}
