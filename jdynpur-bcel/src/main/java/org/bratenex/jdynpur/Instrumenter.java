/*
 * Builds the command-line entry point for the purity instrumentation. main only constructs the
 * object, and the InstrumenterBase constructor receives the raw arguments. The class supplies two
 * hooks to that base: createOptions declares the accepted options, and getTraceExtensions returns
 * the one extension to apply, a PurityTraceInstrumentationExtension bound to the given context.
 */
package org.bratenex.jdynpur;

import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.bratenex.sibrelib.InstrumentationContext;
import org.bratenex.sibrelib.InstrumenterBase;
import org.bratenex.sibrelib.source.ClassFileSource;

/**
 * This class instruments bytecode for purity analysis.
 */
public class Instrumenter extends InstrumenterBase {

    /**
     * Creates the instumenter.
     * 
     * @param commandline
     *            The command line arguments.
     * @throws Exception
     *             If something goes wrong.
     */
    public Instrumenter(String[] commandline) throws Exception {
        // All work on the arguments happens inside the superclass constructor; this subclass adds
        // no state of its own.
        super(commandline);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Vector getTraceExtensions(CommandLine line, 
            InstrumentationContext context, ClassFileSource source) 
        throws ClassNotFoundException {
        // The line and source parameters are unused, so the same single extension is returned
        // whatever options or class source are given.
        Vector result = new Vector();
        result.add(new PurityTraceInstrumentationExtension(context));
        return result;
    }

    /**
     * Main method.
     * @param argv The command line arguments.
     * @throws Exception If the instrumenter throws it.
     */
    public static void main(String[] argv) throws Exception {
        // The instance is discarded, so anything main achieves must happen during construction.
        new Instrumenter(argv);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Options createOptions() {
        Options options = new Options();
        // jar, classdir and jardir are bare flags that take no argument; the file or directory
        // itself comes from -source.
        options.addOption("jar", false, "instrument a single jar file");
        options.addOption("classdir", false, "instrument a directory of "
                + "classes");
        options.addOption("jardir", false, "instrument all jars in a directory");
        
        // OptionBuilder keeps its settings in static state until create is called, which builds
        // the option and resets that state. Each block must therefore end with create before the
        // next begins, or its settings would carry over to the next option.
        OptionBuilder.withArgName("directory");
        // target, source and coreApi are the only options marked required, so a commons-cli parser
        // rejects a command line lacking any of them.
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("target for instrumented files");
        options.addOption(OptionBuilder.create("target"));

        OptionBuilder.withArgName("fileOrDirectory");
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("source for instrumentation");
        options.addOption(OptionBuilder.create("source"));

        OptionBuilder.withArgName("patternFile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("regular expression class filter");
        options.addOption(OptionBuilder.create("filter"));

        options.addOption("reuseIds", false, "reuse identifier map");

        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of the graph file");
        options.addOption(OptionBuilder.create("graphFile"));

        OptionBuilder.withArgName("path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the name of the identity map file "
                + "(applicable only with -format runtime)");
        options.addOption(OptionBuilder.create("identityMapFile"));

        OptionBuilder.withArgName("name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of the class whose mutators are "
                + "traced");
        options.addOption(OptionBuilder.create("traceClassName"));

        OptionBuilder.withArgName("name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of the runtime class to use");
        options.addOption(OptionBuilder.create("runtimeClassName"));

        OptionBuilder.withArgName("fileName");
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of the rt.jar file");
        options.addOption(OptionBuilder.create("coreApi"));

        return options;
    }

}
