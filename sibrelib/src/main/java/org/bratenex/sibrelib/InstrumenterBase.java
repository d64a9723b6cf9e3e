package org.bratenex.sibrelib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bratenex.sibrelib.extensions.TraceInstrumentationExtension;
import org.bratenex.sibrelib.source.ClassFile;
import org.bratenex.sibrelib.source.ClassFileSource;
import org.bratenex.sibrelib.source.DirectorySource;
import org.bratenex.sibrelib.source.JarDirectorySource;
import org.bratenex.sibrelib.source.JarSource;
import org.bratenex.sibrelib.util.IdentifierMap;
import org.bratenex.sibrelib.util.IdentifierMapGenerator;

/**
 * Offline instrumentation of a jar, a directory of classes or a directory of jars: every class of
 * the source is run through the trace extensions of the subclass and written to the target.
 */
public abstract class InstrumenterBase {

	/**
	 * Parses the command line and runs the whole instrumentation.
	 * @param commandline The command line arguments.
	 * @throws Exception If something goes wrong.
	 */
	public InstrumenterBase(String[] commandline) throws Exception {
		// A bad command line prints the message and the help, then returns without instrumenting
		// and without throwing.
		Options options = createOptions();
		CommandLine line = null;
		try {
			line = new DefaultParser().parse(options, commandline);
			if (!line.hasOption("jar") && !line.hasOption("classdir") && !line.hasOption("jardir")) {
				throw new ParseException("One of -jar, -classdir or -jardir is required");
			}
		} catch (ParseException oops) {
			System.out.println(oops.getMessage());
			new HelpFormatter().printHelp("java " + getClass().getName(), options);
			return;
		}
		instrument(line);
	}

	/**
	 * @return The command line options of this instrumenter.
	 */
	protected abstract Options createOptions();

	/**
	 * @return The TraceInstrumentationExtension objects that modify the classes.
	 * @throws ClassNotFoundException If a class cannot be loaded.
	 */
	protected abstract Vector getTraceExtensions(CommandLine line, InstrumentationContext context,
			ClassFileSource source) throws ClassNotFoundException;

	/**
	 * Instruments the source named on the command line.
	 */
	private void instrument(CommandLine line) throws Exception {
		// source and target are expected on the command line.
		File source = new File(line.getOptionValue("source"));
		File target = new File(line.getOptionValue("target"));
		ClassFileSource classSource = null;
		// If several source kinds are given, jar wins, then jardir. classdir is the fallback.
		if (line.hasOption("jar")) {
			classSource = new JarSource(new ZipFile(source), target);
		} else if (line.hasOption("jardir")) {
			classSource = new JarDirectorySource(source, target);
		} else {
			classSource = new DirectorySource(source, target);
		}
		String identityMapFile = line.getOptionValue("identityMapFile");
		IdentifierMap identifierMap = null;
		// Ids are reused only when reuseIds and a map file are both given. Otherwise they are
		// generated from the source and, if a file is named, saved so that a later run can reuse
		// them.
		if (line.hasOption("reuseIds") && identityMapFile != null) {
			identifierMap = IdentifierMap.readFromFile(identityMapFile);
		} else {
			identifierMap = new IdentifierMapGenerator(classSource).generateIdentifierMap();
			if (identityMapFile != null) {
				identifierMap.saveIdentifierMap(identityMapFile);
			}
		}
		InstrumentationContext context = new InstrumentationContext(identifierMap);
		// The extensions are created after the map exists, because the context carries it.
		Vector extensions = getTraceExtensions(line, context, classSource);
		Vector<Pattern> filter = readFilter(line.getOptionValue("filter"));
		// Classes are resolved against the source first, then against the core API.
		Repository.setRepository(SyntheticRepository.getInstance(new ClassPath(classSource.getClassPath()
				+ File.pathSeparator + line.getOptionValue("coreApi"))));
		Iterator classes = classSource.getClassIterator();
		while (classes.hasNext()) {
			ClassFile classFile = (ClassFile) classes.next();
			// Without a filter every class is instrumented. With one, a pattern must match the
			// whole dotted class name, because matches is used, not find.
			if (filter == null || isMatching(classFile.getClassName(), filter)) {
				System.out.println("Instrumenting " + classFile.getClassName());
				// The class is taken from the repository by name, so it resolves through the class
				// path set above.
				JavaClass javaClass = Repository.lookupClass(classFile.getClassName());
				ClassGen classGenerator = new ClassGen(javaClass);
				InstructionFactory factory = new InstructionFactory(classGenerator);
				// The extensions run in vector order on one ClassGen, so each one sees the changes
				// of those before it.
				for (int counter = 0; counter < extensions.size(); counter++) {
					((TraceInstrumentationExtension) extensions.get(counter)).postProcessJavaClass(javaClass,
							classGenerator, classGenerator.getConstantPool(), factory);
				}
				classFile.setModifiedClassBytes(classGenerator.getJavaClass().getBytes());
			}
		}
		// Written once, after every class has been visited.
		classSource.saveModifiedVersion();
	}

	/**
	 * Reads one regular expression per non-blank line of the given file.
	 * @return The patterns, or null when no file is given.
	 */
	private static Vector<Pattern> readFilter(String fileName) throws IOException {
		// No file means no filtering. An empty file gives an empty list, which matches no class,
		// so nothing is instrumented.
		if (fileName == null) {
			return null;
		}
		Vector<Pattern> result = new Vector<Pattern>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String pattern = null;
			while ((pattern = reader.readLine()) != null) {
				if (pattern.trim().length() > 0) {
					// An invalid expression throws PatternSyntaxException. The finally block still
					// closes the reader.
					result.add(Pattern.compile(pattern.trim()));
				}
			}
		} finally {
			reader.close();
		}
		return result;
	}

	private static boolean isMatching(String className, Vector<Pattern> filter) {
		for (int counter = 0; counter < filter.size(); counter++) {
			if (filter.get(counter).matcher(className).matches()) {
				return true;
			}
		}
		return false;
	}
}
