/*
 * Checks that a PurityResults value survives a round trip through save and read, and that saveXML
 * writes every section. Both tests use the same value from results(): GET is in the first map, SET
 * is in the second and third, both are in the fourth, and SET has parameter mutability
 * information. map gives each key the set {"T", "U"}, so the map equality checks cover the class
 * sets as well as the keys.
 */
package org.bratenex.jdynpur.eval;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bratenex.util.asm.MethodIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PurityResultsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final MethodIdentifier GET = new MethodIdentifier("T", "get", "()I", 1);

    private static final MethodIdentifier SET = new MethodIdentifier("T", "set", "(LT;I)V", 1);

    /**
     * Each key gets its own new set. Repeating a method only overwrites its entry, so map(GET,
     * SET) has exactly two keys.
     */
    private static HashMap<MethodIdentifier, HashSet<String>> map(MethodIdentifier... methods) {
        HashMap<MethodIdentifier, HashSet<String>> result = new HashMap<MethodIdentifier, HashSet<String>>();
        for (MethodIdentifier method : methods) {
            result.put(method, new HashSet<String>(Arrays.asList("T", "U")));
        }
        return result;
    }

    private static PurityResults results() {
        HashMap<MethodIdentifier, PurityTraceAnalyser.ParameterMutabilityInformation> parameters =
            new HashMap<MethodIdentifier, PurityTraceAnalyser.ParameterMutabilityInformation>();
        PurityTraceAnalyser.ParameterMutabilityInformation information =
            new PurityTraceAnalyser.ParameterMutabilityInformation(SET);
        information.addParameter(0);
        information.addParameter(1);
        // Only parameter 1 is listed as unmodified for runtime class "T". Parameter 0 is added but
        // left out, so the XML test expects "false" for index 0 and "true" for index 1.
        information.updateUnmodifiedParameters("T", new HashSet<Integer>(Arrays.asList(1)));
        parameters.put(SET, information);
        // The argument order matches the getters checked below: pure GET, impure SET, SET
        // modifying this, and both executed.
        return new PurityResults(map(GET), map(SET), map(SET), map(GET, SET), parameters);
    }

    @Test
    public void savedResultsAreReadBack() throws Exception {
        File file = new File(folder.getRoot(), "results.bin");
        results().save(file.getPath());
        PurityResults read = PurityResults.read(file.getPath());
        assertEquals(map(GET), read.getPureMethodIdentifiers());
        assertEquals(map(SET), read.getImpureMethodIdentifiers());
        assertEquals(map(SET), read.getMethodsModifyingThisObject());
        assertEquals(map(GET, SET), read.getExecutedMethodIdentifiers());
        // Filters the read keys by access flag 1 and signature "()I"; only GET matches. This
        // checks those fields directly on the read-back identifiers, not only through map
        // equality.
        assertEquals(1, read.getExecutedMethodIdentifiers().keySet().stream()
                .filter(method -> method.getAccess() == 1 && method.getSignature().equals("()I")).count());
    }

    @Test
    public void xmlHasAllSections() throws Exception {
        File file = new File(folder.getRoot(), "results.xml");
        results().saveXML(file.getPath());
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Element root = document.getDocumentElement();
        // Two method elements, one each for GET and SET, are expected under the executed section.
        assertEquals(2, ((Element) root.getElementsByTagName("executedmethods").item(0))
                .getElementsByTagName("method").getLength());
        assertEquals("get", ((Element) ((Element) root.getElementsByTagName("puremethods").item(0))
                .getElementsByTagName("method").item(0)).getAttribute("methodname"));
        assertEquals(1, root.getElementsByTagName("methodsmodifyingself").getLength());
        assertEquals(1, root.getElementsByTagName("impuremethods").getLength());
        Element parameterSection = (Element) root.getElementsByTagName("parametermutability").item(0);
        Element first = (Element) parameterSection.getElementsByTagName("parameter").item(0);
        Element second = (Element) parameterSection.getElementsByTagName("parameter").item(1);
        // getElementsByTagName returns elements in document order, so item 0 is parameter 0 and
        // item 1 is parameter 1.
        assertEquals("0", first.getAttribute("index"));
        assertEquals("false", first.getAttribute("unmodified"));
        assertEquals("true", second.getAttribute("unmodified"));
    }
}
