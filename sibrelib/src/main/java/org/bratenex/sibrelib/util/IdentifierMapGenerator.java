package org.bratenex.sibrelib.util;

import org.apache.bcel.generic.MethodGen;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipFile;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.util.ClassLoaderRepository;
import org.bratenex.sibrelib.InstrumentationContext;
import org.bratenex.sibrelib.source.ClassFile;
import org.bratenex.sibrelib.source.ClassFileSource;
import org.bratenex.sibrelib.source.DirectorySource;
import org.bratenex.sibrelib.source.JarSource;

/**
 * This class generates an IdentifierMap.
 */
public class IdentifierMapGenerator {

	/**
	 * The context this IdentifierMapGenerator is created for.
	 */
	protected InstrumentationContext context = null;
	
	/**
	 * The source the classes to annotate.
	 */
	protected ClassFileSource source = null;
	
	/**
	 * Create a new IdentifierMapGenerator instance, for a given
	 * source.
	 * @param context The context we run in.
	 * @param source The source for the classes to annotate. 
	 */
	public IdentifierMapGenerator(InstrumentationContext context, ClassFileSource source) {
		super();
		this.context = context;
		this.source = source;
	}

	/**
	 * Create a new IdentifierMapGenerator instance, for a given
	 * source.
	 * @param source The source for the classes to annotate. 
	 */
	public IdentifierMapGenerator(ClassFileSource source) {
		super();
		this.source = source;
	}

	/**
	 * @param javaClass
	 * @param methodGenerator
	 * @return The MethodIdentifier for the resp. method.
	 */
	public static MethodIdentifier getMethodIdentifier(JavaClass javaClass, MethodGen methodGenerator) {
		return new MethodIdentifier(javaClass.getClassName(), methodGenerator.getName(), methodGenerator.getSignature());
	}

	/**
	 * @param javaClass
	 * @param method
	 * @return The MethodIdentifier for the resp. method.
	 */
	public static MethodIdentifier getMethodIdentifier(JavaClass javaClass, Method method) {
		return new MethodIdentifier(javaClass.getClassName(), method.getName(), method.getSignature());
	}

	/**
	 * @param className The name of the class.
	 * @param methodName The name of the method.
	 * @param signature The signature of the method.
	 * @return The MethodIdentifier for the resp. method.
	 */
	public static MethodIdentifier getMethodIdentifier(String className, String methodName, String signature) {
		return new MethodIdentifier(className, methodName, signature);
	}

	
	/**
	 * This method should be run as a stand alone tool to generate
	 * all identifiers for a given jar file or directory.
	 * @param argv The standard argument list.
	 * @throws Exception If something goes wrong.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length != 2) {
			System.out.println("Usage java org.bratenex.sibrelib.util.IdentifierMapGenerator <jarFileName> <outputFile>");
		} else {
			ClassFileSource source = null;
			// Only the .jar suffix selects the jar reader; every other path is treated as a
			// directory.
			if (argv[0].endsWith(".jar")) {
				source = new JarSource(new ZipFile(argv[0]), new File(argv[0]));
			} else {
				source = new DirectorySource(new File(argv[0]), new File(argv[0]));
			}
			IdentifierMapGenerator mapGenerator = new IdentifierMapGenerator(source);
			mapGenerator.generateIdentifierMap().saveIdentifierMap(argv[1]);
		}
	}
	
	/**
	 * This method creates an IdentifierMap for the given jar file.
	 * @return An IdentifierMap for the given jar file.
	 * @throws ClassNotFoundException When some class couldn't be loaded.
	 */
	public IdentifierMap generateIdentifierMap() throws ClassNotFoundException {
		// Ids are handed out in iteration order: each class takes one id and its methods the ids
		// that follow. For example, a class with two methods gets 0, and its methods get 1 and 2;
		// the next class starts at 3.
		int identifierId = 0;
		int classCounter = 0;
		HashMap result = new HashMap();
		// The repository is global, so classes cached from earlier runs would otherwise be
		// returned in place of this source's classes.
		Repository.clearCache();
		// Classes are resolved through the source's own loader, so that entries inside the jar or
		// directory can be found.
		Repository.setRepository(new ClassLoaderRepository(this.source.createBCELClassLoader()));
		Iterator scanner = this.source.getClassIterator();
		while (scanner.hasNext()) {
			classCounter++;
			// The cache is emptied every 100 classes to keep memory bounded on large sources;
			// classes are simply reloaded when they are needed again.
			if (classCounter % 100 == 0) {
				//clear cache from time to time...
				Repository.clearCache();
			}
			ClassFile classFile = (ClassFile) scanner.next();
			JavaClass javaClass = loadClass(classFile.getClassName());
            // Keying by the loaded class's name instead of the file's name makes the key match
            // what later lookups through JavaClass.getClassName produce.
            result.put(javaClass.getClassName(), new Integer(identifierId));
            identifierId++;
			Method[] methods = javaClass.getMethods();
			for (int counter = 0; counter < methods.length; counter++) {
				result.put(getMethodIdentifier(javaClass, methods[counter]), new Integer(identifierId));
				identifierId++;
			}
		}
		return new IdentifierMap(result);
	}

	/**
	 * This method loads the class with the given name trhough the BCEL repository.
	 * @param name The name of the class to load.
	 * @return The javaClass for the class.
	 * @throws ClassNotFoundException When the given name cannot be turned into a JavaClass.
	 */
	protected JavaClass loadClass(String name) throws ClassNotFoundException {
		JavaClass result = Repository.lookupClass(name);
		if (result == null) {
			throw new ClassNotFoundException(name);
		}
		return result;
	}
}
