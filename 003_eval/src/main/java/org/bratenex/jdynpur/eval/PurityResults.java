package org.bratenex.jdynpur.eval;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.io.ObjectReaderWriter;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class contains the results from a purity analysis. The analyser stores
 * the results in Hashmaps in this class.
 *
 * The results can then be saved using XML or object serialisation.
 */
public class PurityResults {

    /**
     * The maps for all the methods that modify the state of their this object. The keys are the identifier of these
     * methods, the values are the set of class names, where the method was executed.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> methodsModifyingThisObject = null;

    /**
     * The maps for all the methods that do not modify the state of the heap. The keys are the identifier of these
     * methods, the values are the set of class names, where the method was executed.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers = null;

    /**
     * The maps for all the methods that do modify the state of the heap. The keys are the identifier of these methods,
     * the values are the set of class names, where the method was executed.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers = null;

    /**
     * The map of all the methods that where executed during the trace. The keys are the identifiers of these methods,
     * the values are the set of class names, where the method was executed.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers = null;

    /**
     * Constructor.
     */
    public PurityResults() {
        // All four maps start empty and non-null, which read() and the copying constructor rely
        // on.
        this.methodsModifyingThisObject = new HashMap<MethodIdentifier, HashSet<String>>();
        this.pureMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
        this.impureMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
        this.executedMethodIdentifiers = new HashMap<MethodIdentifier, HashSet<String>>();
    }

    /**
     * Constructor that uses the given Objects for storing the analysis results.
     * @param pureMethodIdentifiers The maps for all the methods that do not modify the state of the heap. The keys are
     * the identifier of these methods, the values are the set of class names, where the method was executed.
     * @param impureMethodIdentifiers The maps for all the methods that do modify the state of the heap. The keys are
     * the identifier of these methods, the values are the set of class names, where the method was executed.
     * @param methodsModifyingThisObject The maps for all the methods that modify the state of their this object. The
     *  keys are the identifier of these methods, the values are the set of class names, where the method was executed.
     * @param executedMethodIdentifiers The map of all the methods that where executed during the trace. The keys are
     * the identifiers of these methods, the values are the set of class names, where the method was executed.
     */
    public PurityResults(HashMap<MethodIdentifier, HashSet<String>> pureMethodIdentifiers,
            HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers,
            HashMap<MethodIdentifier, HashSet<String>> methodsModifyingThisObject,
            HashMap<MethodIdentifier, HashSet<String>> executedMethodIdentifiers) {
        // this() creates the maps first. Only the maps are copied: the HashSet values stay shared
        // with the caller's maps, so later changes to those sets show up here too.
        this();
        this.executedMethodIdentifiers.putAll(executedMethodIdentifiers);
        this.impureMethodIdentifiers.putAll(impureMethodIdentifiers);
        this.methodsModifyingThisObject.putAll(methodsModifyingThisObject);
        this.pureMethodIdentifiers.putAll(pureMethodIdentifiers);

    }

    /**
     * @return The map of all the methods that where executed during the trace. The keys are the identifiers of these
     * methods, the values are the set of class names, where the method was executed.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getExecutedMethodIdentifiers() {
        // This is the live map, as with the other getters. Changes made by a caller alter this
        // object and what save and saveXML write.
        return this.executedMethodIdentifiers;
    }

    /**
     * @return The maps for all the methods that do modify the state of the heap. The keys are the identifier of these
     * methods, the values are the set of class names, where the method was executed.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getImpureMethodIdentifiers() {
        return this.impureMethodIdentifiers;
    }

    /**
     * @return The maps for all the methods that do modify the state of their this object. The keys are the identifier of
     * these methods, the values are the set of class names, where the method was executed.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getMethodsModifyingThisObject() {
        return this.methodsModifyingThisObject;
    }

    /**
     * @return The maps for all the methods that do not modify the state of the heap. The keys are the identifier of
     * these methods, the values are the set of class names, where the method was executed.
     */
    public HashMap<MethodIdentifier, HashSet<String>> getPureMethodIdentifiers() {
        return this.pureMethodIdentifiers;
    }

    /**
     * Saves the results in an XML file.
     * @param fileName
     *            The destination file.
     * @throws IOException
     *             Could not save to fileName
     * @throws ParserConfigurationException
     *             Could not create XML document
     * @throws TransformerException
     *             Could not create XML document
     */
    public void saveXML(String fileName) throws IOException, ParserConfigurationException, TransformerException {
        Document targetDocument = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();
        // The document has no namespace and no document type; purityresults is the root element.
        targetDocument = impl.createDocument(null, "purityresults", null);
        Element root = targetDocument.getDocumentElement();
        // Sections are written in the order executed, modifying self, impure, pure. This is not
        // the order used by save and read.
        Element executedMethodsElement = targetDocument.createElement("executedmethods");
        root.appendChild(executedMethodsElement);
        this.addMethodElements(executedMethodsElement, targetDocument, this.executedMethodIdentifiers);
        Element methodsModifyingThisElement = targetDocument.createElement("methodsmodifyingself");
        root.appendChild(methodsModifyingThisElement);
        this.addMethodElements(methodsModifyingThisElement, targetDocument, this.methodsModifyingThisObject);
        Element impureMethodsElement = targetDocument.createElement("impuremethods");
        root.appendChild(impureMethodsElement);
        this.addMethodElements(impureMethodsElement, targetDocument, this.impureMethodIdentifiers);
        Element pureMethodsElement = targetDocument.createElement("puremethods");
        root.appendChild(pureMethodsElement);
        this.addMethodElements(pureMethodsElement, targetDocument, this.pureMethodIdentifiers);

        StreamResult streamResult = new StreamResult(new FileOutputStream(fileName));
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource domSource = new DOMSource(targetDocument);
        serializer.transform(domSource, streamResult);
    }

    /**
     * Adds a subelement for each method in methodIdentifiers to parent.
     * @param parent
     *            The Element to which the elements for the methods are added.
     * @param document
     *            The document that contains parent.
     * @param methodIdentifiers
     *            The methods, with their runtime classes, that should be added to the file.
     */
    protected void addMethodElements(Element parent, Document document,
            HashMap<MethodIdentifier, HashSet<String>> methodIdentifiers) {
        // Method elements follow HashMap iteration order, so their order in the file is not stable
        // from run to run.
        Iterator<MethodIdentifier> iterator = methodIdentifiers.keySet().iterator();
        while (iterator.hasNext()) {
            MethodIdentifier identifier = iterator.next();
            Element identifierElement = document.createElement("method");
            parent.appendChild(identifierElement);
            identifierElement.setAttribute("classname", identifier.getClassName());
            identifierElement.setAttribute("methodname", identifier.getMethodName());
            identifierElement.setAttribute("signature", identifier.getSignature());
            // Access flags are written as a decimal number.
            identifierElement.setAttribute("access", Integer.toString(identifier.getAccess()));
            // Every key must map to a non-null set. An empty set gives a method element with no
            // runtimeclass children.
            HashSet<String> invokedClasses = methodIdentifiers.get(identifier);
            Iterator<String> classNameIterator = invokedClasses.iterator();
            while (classNameIterator.hasNext()) {
                String className = classNameIterator.next();
                Element classElement = document.createElement("runtimeclass");
                identifierElement.appendChild(classElement);
                classElement.setAttribute("classname", className);
            }
        }

    }

    /**
     * Saves the results from the purity analysis to a file.
     * @param fileName
     *            The file in which the results should be saved.
     * @throws IOException
     *             Could not write to fileName.
     */
    public void save(String fileName) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileName);
            ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>> writer = new ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>>();
            // The four maps are written one after another in this order. read() takes them back in
            // the same order, so the two sequences must be changed together.
            writer.write(this.executedMethodIdentifiers, fileOutputStream);
            writer.write(this.pureMethodIdentifiers, fileOutputStream);
            writer.write(this.impureMethodIdentifiers, fileOutputStream);
            writer.write(this.methodsModifyingThisObject, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                // A failure while closing is swallowed, so an exception from the writes above is
                // the one the caller sees.
                try {
                    fileOutputStream.close();
                } catch (IOException io) {

                }
            }
        }
    }

    /**
     * Reads an instance of PurityResults from a file.
     *
     * @param fileName
     *            The file to read from.
     * @return An instance of PurityResults read from the file.
     * @throws IOException A problem happened while reading from disk.
     */
    public static PurityResults read(String fileName) throws IOException {
        FileInputStream fileInputStream = null;
        ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>> reader = new ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>>();
        // The maps read from the file are copied into this instance's own maps rather than used
        // directly.
        PurityResults result = new PurityResults();

        try {
            fileInputStream = new FileInputStream(fileName);
            // This must follow the order in save: executed, pure, impure, then modifying this.
            result.executedMethodIdentifiers.putAll(reader.read(fileInputStream));
            result.pureMethodIdentifiers.putAll(reader.read(fileInputStream));
            result.impureMethodIdentifiers.putAll(reader.read(fileInputStream));
            result.methodsModifyingThisObject.putAll(reader.read(fileInputStream));
        } finally {
            if (fileInputStream != null) {
                // A failure while closing is swallowed, so an exception from the reads above is
                // the one the caller sees.
                try {
                    fileInputStream.close();
                } catch (IOException io) {

                }
            }
        }
        return result;
    }
}
