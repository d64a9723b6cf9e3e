/*
 * Rewrites the bytecode of classes as the JVM loads them, working as a Java agent through BCEL.
 * premain builds the single instance and registers it as a transformer. For each allowed class,
 * transform parses the incoming bytes into BCEL objects, hands them to RuntimeBytecodeRewriter to
 * change in place, and returns the dumped result. A shutdown hook stops further rewriting and
 * saves the rewriter's identifier map, naming the file from a suffix read from the working
 * directory at construction.
 */
package org.bratenex.jdynpur.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Vector;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.util.ClassLoaderRepository;
import org.bratenex.sibrelib.runtime.util.Utilities;
import org.bratenex.sibrelib.util.IdentifierMap;

public class OnTheFlyInstrumenter implements ClassFileTransformer {
	/**
	 * Set only by premain; getInstance returns null before then, and the shutdown hook reaches its
	 * state through it.
	 */
	public static OnTheFlyInstrumenter singletonInstance = null;

	private RuntimeBytecodeRewriter byteCodeRewriter = null;

	/**
	 * Set by the shutdown hook so that classes loaded while or after the map is saved pass through
	 * unchanged.
	 */
	private boolean isShuttingDown = false;

	/**
	 * Stays empty unless a "suffix_" file is found, which selects the default map file name.
	 */
	private String suffix = "";

	public OnTheFlyInstrumenter() {
		readSuffix();
		byteCodeRewriter = new RuntimeBytecodeRewriter();
		// The hook reads state through getInstance, so it acts on the instance premain stores.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownThread()));
	}

	public static OnTheFlyInstrumenter getInstance() {
		return singletonInstance;
	}

	private static boolean isForbiddenClass(String className) {
		if (className != null) {
			// The JVM passes internal names, so "java/lang/String" becomes "java.lang.String"
			// before the dotted prefixes are compared.
			className = className.replace('/', '.');
			return className.startsWith("org.bratenex")
			|| className.startsWith("java.awt")
			|| className.startsWith("java.io.ObjectStreamClass")
			|| className.equals("com.sun.crypto.provider.SunJCE_al")
			|| className.startsWith("sun.")
			|| className.startsWith("java.")
			|| className.startsWith("javax.")
			|| className.startsWith("jdk.")
			|| className.startsWith("com.sun.");
		} else {
			// A null name is treated as forbidden, so transform hands such classes back unchanged.
			return true;
		}
	}

	private boolean isTransformationAllowed(String className) {
		return !isForbiddenClass(className) && !isShuttingDown;
	}

	/* (non-Javadoc)
	 * @see java.lang.instrument.ClassFileTransformer#transform(java.lang.ClassLoader, java.lang.String, java.lang.Class, java.security.ProtectionDomain, byte [])
	 */
	// One call at a time: the global Repository is set for the class being transformed.
	public synchronized byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classBytes) throws IllegalClassFormatException {
		if (isTransformationAllowed(className)) {
			try {
				// The repository's loader serves this call's own bytes for the class, so
				// lookupClass parses exactly what is being loaded.
				Repository.setRepository(new ClassLoaderRepository(new InternalBCELClassLoader(className, classBytes)));

				JavaClass javaClass = Repository.lookupClass(className);
				ClassGen classGenerator = new ClassGen(javaClass);
				ConstantPoolGen constantPoolGenerator = classGenerator
						.getConstantPool();
				InstructionFactory factory = new InstructionFactory(
						classGenerator);

				// The rewriter edits classGenerator in place, and its JavaClass is what gets
				// dumped below.
				byteCodeRewriter.postProcessJavaClass(javaClass,
						classGenerator, constantPoolGenerator, factory);
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				try {
					classGenerator.getJavaClass().dump(byteBuffer);
				} catch (IOException e) {
					// writing to an in-memory buffer; ignored
				}
				return byteBuffer.toByteArray();
			} catch (Throwable ex) {
				System.out.println("Transformation error: " + ex);
				ex.printStackTrace(System.out);
				// A null result tells the JVM no transformation took place, so the class loads
				// with its original bytes.
				return null;
			}
		} else {
			return classBytes;
		}
	}

	public static void premain(String agentArgs, Instrumentation inst) {
		OnTheFlyInstrumenter.singletonInstance = new OnTheFlyInstrumenter();
		inst.addTransformer(getInstance());
	}

	@SuppressWarnings("unchecked")
	private static void redefineClasses(Instrumentation inst) {
		Class[] toRedefine = inst.getAllLoadedClasses();
		Vector<ClassDefinition> classesToRedefine = new Vector<ClassDefinition>(
				toRedefine.length);
		for (int i = 0; i < toRedefine.length; i++) {
			System.out.println(toRedefine[i].getCanonicalName());
			if (!isForbiddenClass(toRedefine[i].getCanonicalName())) {
				System.out.println("Redefining definition for class "
						+ toRedefine[i].getName());
				InputStream inputStream = OnTheFlyInstrumenter.class
						.getClassLoader().getResourceAsStream(
								toRedefine[i].getName().replace('.', '/')
										.concat(".class"));
				// Classes whose class file this loader cannot find are left out of the batch.
				if (inputStream != null) {
					try {
						byte[] bytes = Utilities.readAllBytes(inputStream);
						inputStream.close();
						classesToRedefine.add(new ClassDefinition(
								toRedefine[i], bytes));
					} catch (IOException ex) {
						System.out.println("Unable to read class definition");
						ex.printStackTrace(System.out);
					}
				}
			}
		}
		try {
			inst.redefineClasses(classesToRedefine
					.toArray(new ClassDefinition[classesToRedefine.size()]));
		} catch (Exception ex) {
			System.out.println("Exception occured redefining");
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Answers BCEL's resource lookup for the class being transformed with the in-memory bytes; any
	 * other path, such as a supertype BCEL asks for, goes to this class's own resources.
	 */
	private static class InternalBCELClassLoader extends ClassLoader {
		private String className = null;

		private byte[] bytes = null;

		private InternalBCELClassLoader(String className, byte[] bytes) {
			// Matches the path BCEL requests, e.g. "com/x/Foo" becomes "com/x/Foo.class".
			this.className = className + ".class";
			this.bytes = bytes;
		}

		@Override
		public InputStream getResourceAsStream(String path) {
			if (path.equals(className) && bytes != null) {
				return new ByteArrayInputStream(bytes);
			} else {
				System.out
						.println("Warning: Attempt to load class " + path
								+ " with system classloader.");
				return this.getClass().getResourceAsStream(path);
			}
		}
	}

	/**
	 * Scans the working directory for names starting "suffix_"; with "suffix_run2" the suffix is
	 * "run2", and a later match overwrites an earlier one.
	 */
	private void readSuffix() {
		File[] files = new File("./").listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith("suffix_")) {
				String name = files[i].getName();
				// 7 is the length of "suffix_".
				suffix = name.substring(7, name.length());
			}
		}
	}

	private class ShutdownThread implements Runnable {
		public void run() {
			// Set before saving so that rewriting stops while the map is being written.
			OnTheFlyInstrumenter.getInstance().isShuttingDown = true;
			IdentifierMap map = OnTheFlyInstrumenter.getInstance().byteCodeRewriter
					.getIdentifierMap();
			try {
				synchronized (map) {
					// With suffix "run2" the file is "identity.map_run2"; with no suffix it is
					// "identity.map".
					if (suffix != null && suffix.length() > 0) {
						map.saveIdentifierMap("identity.map_" + suffix);
					} else {
						map.saveIdentifierMap("identity.map" + suffix);
					}
				}
			} catch (IOException e) {
				System.out
						.println("An exception occured writing identifier map.");
				e.printStackTrace(System.out);
			}
		}
	}
}
