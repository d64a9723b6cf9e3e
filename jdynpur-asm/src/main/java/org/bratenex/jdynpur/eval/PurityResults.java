package org.bratenex.jdynpur.eval;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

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
 * This class holds the results of a dynamic data flow analysis regarding the
 * purity of methods.
 *
 */
public class PurityResults {
    /**
     * For each method identifier this map holds the runtime class names of
     * those objects whose fields were modified by the method.
     */
    protected HashMap<MethodIdentifier, HashSet<String>> methodsModifyingThisObject = null;

    /**
     * This map holds the identifiers of those methods, which are classified as
     * pure.
     */
    protected HashMap<MethodIdentifier, HashSet<String>>
            pureMethodIdentifiers = null;

    /**
     * This map holds the identifiers of those methods, which are classified as
     * impure.
     */
    protected HashMap<MethodIdentifier, HashSet<String>>
            impureMethodIdentifiers = null;

    /**
     * This map holds the identifiers of those methods, which were executed (for
     * each method we hold the runtime classes for every executed instance of a
     * class).
     */
    protected HashMap<MethodIdentifier, HashSet<String>>
            executedMethodIdentifiers = null;

    /**
     * This map maps each executed methodidentifiers to the
     * {@link PurityTraceAnalyser.ParameterMutabilityInformation} which shows
     * which parameters were not changed by the methods.
     */
    private HashMap<MethodIdentifier, PurityTraceAnalyser.ParameterMutabilityInformation>
            parameterMutabilityInformation;

    /**
     * Default constructor.
     */
    public PurityResults() {
        // Every map starts empty and non-null, so the getters and read() can use them without null
        // checks.
        this.methodsModifyingThisObject = new HashMap<MethodIdentifier,
                HashSet<String>>();
        this.pureMethodIdentifiers =
                new HashMap<MethodIdentifier, HashSet<String>>();
        this.impureMethodIdentifiers =
                new HashMap<MethodIdentifier, HashSet<String>>();
        this.executedMethodIdentifiers =
                new HashMap<MethodIdentifier, HashSet<String>>();
        this.parameterMutabilityInformation = new HashMap<MethodIdentifier,
                PurityTraceAnalyser.ParameterMutabilityInformation>();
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
     * Constructor that creates a PurityResults instance from the given purity
     * data.
     *
     * @param pureMethodIdentifiers
     *            Pure method idetifiers.
     * @param impureMethodIdentifiers
     *            Impure method identifiers.
     * @param methodsModifyingThisObject
     *            The methods that modify the object on which they are called
     * @param executedMethodIdentifiers
     *            The executed methods of the program.
     *
     * @param parameterMutabilityInformation
     *            The parameter mutability information.
     *
     */
    public PurityResults(HashMap<MethodIdentifier, HashSet<String>>
            pureMethodIdentifiers,
            HashMap<MethodIdentifier, HashSet<String>> impureMethodIdentifiers,
            HashMap<MethodIdentifier, HashSet<String>>
                    methodsModifyingThisObject,
            HashMap<MethodIdentifier, HashSet<String>>
                    executedMethodIdentifiers,
            HashMap<MethodIdentifier, PurityTraceAnalyser.ParameterMutabilityInformation>
                    parameterMutabilityInformation) {
        // The first four maps must be non-null because putAll would throw on null. Only
        // parameterMutabilityInformation may be null, and then it stays empty.
        this();
        // Only the outer maps are copied. The HashSet values are still shared with the caller's
        // maps.
        this.executedMethodIdentifiers.putAll(executedMethodIdentifiers);
        this.impureMethodIdentifiers.putAll(impureMethodIdentifiers);
        this.methodsModifyingThisObject.putAll(methodsModifyingThisObject);
        this.pureMethodIdentifiers.putAll(pureMethodIdentifiers);
        if (parameterMutabilityInformation != null) {
            this.parameterMutabilityInformation.
                    putAll(parameterMutabilityInformation);
        }
    }

    /**
     * Returns the map containing the executed method identifers as keys and the
     * runtime classes for which the the method was called as value.
     *
     * @return the executedMethodIdentifiers
     */
    public HashMap<MethodIdentifier, HashSet<String>>
            getExecutedMethodIdentifiers() {
        // This returns the live map, so changes made by callers also change this result and what
        // save() or saveXML() write.
        return this.executedMethodIdentifiers;
    }

    /**
     * Returns the impure methods, mapped to the classes of those objects, on
     * which they were called.
     *
     * @return The impure method identifiers.
     */
    public HashMap<MethodIdentifier, HashSet<String>>
            getImpureMethodIdentifiers() {
        return this.impureMethodIdentifiers;
    }

    /**
     * Returns the methods and their classes for which it was detected that
     * their fields were modified.
     *
     * @return The methods and their classes for which it was detected that
     *         their fields were modified.
     */
    public HashMap<MethodIdentifier, HashSet<String>>
            getMethodsModifyingThisObject() {
        return this.methodsModifyingThisObject;
    }

    /**
     * Returns the pure methods, mapped to the the classes o those objects, on
     * which they were called.
     *
     * @return The Pure methods of this object.
     */
    public HashMap<MethodIdentifier, HashSet<String>>
            getPureMethodIdentifiers() {
        return this.pureMethodIdentifiers;
    }

    /**
     * @return the parameterMutabilityInformation
     */
    public HashMap<MethodIdentifier, PurityTraceAnalyser.ParameterMutabilityInformation>
            getParameterMutabilityInformation() {
        return this.parameterMutabilityInformation;
    }

    /**
     * Saves this result to the given XML file.
     *
     * @param fileName
     *            The file name that this file will be saved to.
     * @throws IOException
     *             If an error occurrs.
     * @throws ParserConfigurationException
     *             If an error occurrs.
     * @throws TransformerException
     *             If an error occurrs.
     */
    public void saveXML(final String fileName) throws IOException,
            ParserConfigurationException, TransformerException {
        // The four method sections are always written, even when they are empty. The
        // parametermutability section is written only when it holds entries.
        Document targetDocument = null;
        // creating an empty xml document
        DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // getting dom interface
        DOMImplementation impl = builder.getDOMImplementation();

        // creating xml document
        targetDocument = impl.createDocument(null, "purityresults", null);
        Element root = targetDocument.getDocumentElement();

        // add the method elements for all four method types

        Element executedMethodsElement = targetDocument
                .createElement("executedmethods");
        root.appendChild(executedMethodsElement);
        addMethodElements(executedMethodsElement, targetDocument,
                this.executedMethodIdentifiers);

        Element methodsModifyingThisElement = targetDocument
                .createElement("methodsmodifyingself");
        root.appendChild(methodsModifyingThisElement);
        addMethodElements(methodsModifyingThisElement, targetDocument,
                this.methodsModifyingThisObject);

        Element impureMethodsElement = targetDocument
                .createElement("impuremethods");
        root.appendChild(impureMethodsElement);
        addMethodElements(impureMethodsElement, targetDocument,
                this.impureMethodIdentifiers);

        Element pureMethodsElement = targetDocument.createElement("puremethods");
        root.appendChild(pureMethodsElement);
        addMethodElements(pureMethodsElement, targetDocument,
                this.pureMethodIdentifiers);

        // add parameter information
        if (this.parameterMutabilityInformation != null
                && this.parameterMutabilityInformation.size() > 0) {
            Element parameterElement = targetDocument
                    .createElement("parametermutability");
            root.appendChild(parameterElement);
            addParameterElements(parameterElement, targetDocument,
                    this.parameterMutabilityInformation);
        }

        // saving the document; the file is closed whether or not the transform succeeds
        try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
            StreamResult streamResult = new StreamResult(outputStream);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            // The declared encoding must match the bytes the serializer writes. Class names outside
            // ISO-8859-1 are escaped by the serializer rather than written raw.
            serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource domSource = new DOMSource(targetDocument);
            serializer.transform(domSource, streamResult);
        }
    }

    /**
     * Adds the parameter mutability elements to the given parent element.
     *
     * @param parent
     *            The parent element.
     * @param document
     *            The containing document.
     * @param parameterMutabilityInformation
     *            The parameter mutability information to add.
     */
    protected void addParameterElements(final Element parent,
            final Document document, final HashMap<MethodIdentifier,
            PurityTraceAnalyser.ParameterMutabilityInformation> parameterMutabilityInformation) {

        // Each method gets a "method" element. It gets "runtimeclass" children only when the
        // method has at least one traced parameter.
        for (MethodIdentifier identifier
                : parameterMutabilityInformation.keySet()) {
            Element identifierElement = document.createElement("method");
            parent.appendChild(identifierElement);
            identifierElement.setAttribute("classname",
                    identifier.getClassName());
            identifierElement.setAttribute("methodname",
                    identifier.getMethodName());
            identifierElement.setAttribute("signature",
                    identifier.getSignature());
            identifierElement.setAttribute("access",
                    Integer.toString(identifier.getAccess()));

            PurityTraceAnalyser.ParameterMutabilityInformation mutabilityInformation
                    = parameterMutabilityInformation.get(identifier);

            HashMap<String, HashSet<Integer>> unmodifiedParametersMap
                = mutabilityInformation.
                            getRuntimeClassNameToUnmodifiedParametersMap();

            for (String className : unmodifiedParametersMap.keySet()) {
                // The full set of traced parameter indexes is the same for every runtime class.
                // Only the unmodified subset differs per class.
                HashSet<Integer> parameterIndexes
                    = mutabilityInformation.getParameters();
                if (parameterIndexes.size() > 0) {
                    HashSet<Integer> unmodifiedParameterIndexes =
                        unmodifiedParametersMap.get(className);
                    Element classElement =
                            document.createElement("runtimeclass");
                    classElement.setAttribute("classname", className);
                    identifierElement.appendChild(classElement);
                    // The indexes are sorted so the XML lists parameters in a stable order, for
                    // example 0, 1, 2, independent of HashSet iteration order.
                    Vector<Integer> sortedParameters =
                            new Vector<Integer>(parameterIndexes);
                    Collections.sort(sortedParameters);
                    for (Integer parameterIndex : sortedParameters) {
                        Element parameterElement =
                            document.createElement("parameter");
                        classElement.appendChild(parameterElement);

                        parameterElement.setAttribute("index",
                                Integer.toString(parameterIndex));
                        // A traced index missing from this class's unmodified set is reported as
                        // unmodified="false".
                        if (unmodifiedParameterIndexes
                                .contains(parameterIndex)) {
                            parameterElement.setAttribute("unmodified", "true");
                        } else {
                            parameterElement
                                .setAttribute("unmodified", "false");
                        }
                    }
                }
            }


        }
    }

    /**
     * Adds all method elements to the given parent element.
     *
     * @param parent
     *            The parent element.
     * @param document
     *            The containing document.
     * @param methodIdentifiers
     *            The methid identifiers.
     */
    protected void addMethodElements(final Element parent,
            final Document document, final HashMap<MethodIdentifier,
            HashSet<String>> methodIdentifiers) {
        // The element order follows HashMap iteration, so it is not stable between runs.
        for (MethodIdentifier identifier : methodIdentifiers.keySet()) {
            Element identifierElement = document.createElement("method");
            parent.appendChild(identifierElement);
            identifierElement.setAttribute("classname",
                    identifier.getClassName());
            identifierElement.setAttribute("methodname",
                    identifier.getMethodName());
            identifierElement.setAttribute("signature",
                    identifier.getSignature());
            identifierElement.setAttribute("access",
                    Integer.toString(identifier.getAccess()));
            HashSet<String> invokedClasses =
                    methodIdentifiers.get(identifier);
            // A method with an empty class set still gets a "method" element with no
            // "runtimeclass" children.
            for (String className : invokedClasses) {
                Element classElement = document.createElement("runtimeclass");
                identifierElement.appendChild(classElement);
                classElement.setAttribute("classname", className);

            }
        }
    }

    /**
     * This method saves this purity results to the given file in binary
     * format.
     *
     * @param fileName
     *            The file to which the results are written.
     * @throws IOException
     *             If an error occurrs.
     */
    public void save(final String fileName) throws IOException {
        // Only the four method maps are written, and read() expects exactly this order: executed,
        // pure, impure, modifying-self.
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(fileName);
            ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>>
                    writer = new ObjectReaderWriter<HashMap<MethodIdentifier,
                    HashSet<String>>>();
            writer.write(this.executedMethodIdentifiers, fileOutputStream);
            writer.write(this.pureMethodIdentifiers, fileOutputStream);
            writer.write(this.impureMethodIdentifiers, fileOutputStream);
            writer.write(this.methodsModifyingThisObject, fileOutputStream);
        }
        finally {
            // Close failures are ignored so they cannot hide an exception thrown by a write.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads an binary PurityResults file from the given file and creates a the
     * corresponding object.
     *
     * @param fileName
     *            The file from which the result is read.
     * @return The PureResults read from the file.
     * @throws IOException
     *             If an error occurrs.
     */
    public static PurityResults read(final String fileName) throws IOException {
        FileInputStream fileInputStream = null;

        ObjectReaderWriter<HashMap<MethodIdentifier, HashSet<String>>> reader =
                new ObjectReaderWriter<HashMap<MethodIdentifier,
                        HashSet<String>>>();
        // Parameter mutability information is not part of the binary format, so it is always empty
        // in the returned result.
        PurityResults result = new PurityResults();
        try {
            fileInputStream = new FileInputStream(fileName);
            // The reads must follow the write order in save(). Swapping them would load the sets
            // into the wrong maps without any error.
            result.executedMethodIdentifiers.putAll(reader
                    .read(fileInputStream));
            result.pureMethodIdentifiers.putAll(reader.read(fileInputStream));
            result.impureMethodIdentifiers.putAll(reader.read(fileInputStream));
            result.methodsModifyingThisObject.putAll(reader
                    .read(fileInputStream));
            return result;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
