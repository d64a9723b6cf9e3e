/*
 * Checks that method and field identifiers survive a round trip through their string forms, and
 * that MethodIdentifierMapGenerator hands out stable integer ids per class, name and signature.
 * Also checks that an unknown method throws on lookup, and that a saved map reloads with its ids
 * and access flags intact.
 */
package org.bratenex.util.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdentifierTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stringFormsAreReadBack() {
        MethodIdentifier method = new MethodIdentifier("a/B", "<init>", "(ILa/C;)V", 9);
        // The string form carries no access flags (see the expected text below), so the access
        // value 9 has to be passed back in separately.
        MethodIdentifier parsed = MethodIdentifier.parseFromIdentifier(method.toString(), 9);
        assertEquals(method, parsed);
        assertEquals("a/B", parsed.getClassName());
        assertEquals("<init>", parsed.getMethodName());
        assertEquals("(ILa/C;)V", parsed.getSignature());
        assertEquals(9, parsed.getAccess());

        FieldIdentifier field = new FieldIdentifier("a/B", "items", "[Ljava/lang/String;");
        assertEquals(field, FieldIdentifier.parseIdentifierFromString(field.toString()));
        // Array ("[") and object ("L") descriptors count as complex, while the primitive "J" does
        // not.
        assertTrue(field.isComplexType());
        assertTrue(new FieldIdentifier("a/B", "next", "La/B;").isComplexType());
        assertFalse(new FieldIdentifier("a/B", "count", "J").isComplexType());
    }

    @Test
    public void identifierWithoutAccessFindsItsMethod() {
        MethodIdentifierMapGenerator generator = new MethodIdentifierMapGenerator();
        int first = generator.getIdentifier("a/B", "run", "()V", 1);
        int second = generator.getIdentifier("a/B", "run", "(I)V", 1);
        assertTrue(first != second);
        assertEquals(first, generator.getIdentifier("a/B", "run", "()V", 1));
        // The parsed identifier has no access value, yet it still resolves to the id given to the
        // same method with access 1.
        assertEquals(first, generator.getIdentifier(MethodIdentifier.parseFromIdentifier("a/B#run#()V")));
    }

    @Test(expected = NoSuchElementException.class)
    public void absentMethodHasNoIdentifier() {
        new MethodIdentifierMapGenerator().getIdentifier(new MethodIdentifier("a/B", "run", "()V", 1));
    }

    @Test
    public void savedMapIsLoadedBack() throws Exception {
        MethodIdentifierMapGenerator generator = new MethodIdentifierMapGenerator();
        generator.getIdentifier("a/B", "run", "()V", 1);
        // Id 7 is set explicitly here, while the call above took id 0.
        generator.add(7, new MethodIdentifier("a/B", "main", "([Ljava/lang/String;)V", 9));
        File file = new File(folder.getRoot(), "identity.map");
        generator.save(file.getPath());

        MethodIdentifierMapGenerator loaded = MethodIdentifierMapGenerator.load(file.getPath());
        // The access flags outlive the save even though toString drops them.
        assertEquals(9, loaded.getMethodIdentifier(7).getAccess());
        assertEquals("a/B#run#()V", loaded.getMethodIdentifier(0).toString());
        // Id 1 was never assigned, because 7 was set directly rather than handed out in order.
        assertNull(loaded.getMethodIdentifier(1));
        // New methods get ids above every loaded one.
        assertEquals(8, loaded.getIdentifier("a/C", "run", "()V", 1));
    }
}
