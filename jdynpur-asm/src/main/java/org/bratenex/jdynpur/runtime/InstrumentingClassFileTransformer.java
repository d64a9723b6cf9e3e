package org.bratenex.jdynpur.runtime;

import java.lang.jdynpur.Tracer;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.bratenex.util.ObjectIdMapper;
import org.bratenex.util.asm.FieldIdentifier;
import org.bratenex.util.asm.MethodIdentifier;
import org.bratenex.util.asm.MethodIdentifierMapGenerator;

/**
 * Instances of this class instrument the bytecode of a class. Tracing
 * functionality is attached to the single byte code instructions of all
 * non-abstract, non-native methods.
 *
 */
public class InstrumentingClassFileTransformer extends ClassAdapter implements
        Opcodes {
    /**
     * A map that maps FieldIdentifiersof all encountered fields to unique ids.
     * The actual id mapper object is passed to all instantiated visitors.
     */
    private ObjectIdMapper<FieldIdentifier> fieldIdentifierMap;

    /**
     * Generator that maps methods to integer identifiers.
     */
    private MethodIdentifierMapGenerator identifierMapGenerator = null;

    /**
     * The class that is instrumented.
     */
    private String className = null;

    /**
     * The super class of the class that is instrumented.
     */
    private String superClassName = null;

    /**
     * Indicates whether this class is actually an interface.
     */
    private boolean isInterface = false;

    /**
     * Constructor.
     *
     * @param classVisitor
     *            The next classVisitor to call.
     * @param className
     *            The name of the class this transformer works with.
     * @param identifierMapGenerator
     *            Generator that generates a mapping from method identifiers to
     *            an id.
     * @param fieldIdentifierMap
     *            This map maps all encountered field identifiers to unique
     *            integer ids.
     */
    public InstrumentingClassFileTransformer(final ClassVisitor classVisitor,
            final String className,
            final MethodIdentifierMapGenerator identifierMapGenerator,
            final ObjectIdMapper<FieldIdentifier> fieldIdentifierMap) {
        super(classVisitor);
        this.identifierMapGenerator = identifierMapGenerator;
        this.className = className;
        this.fieldIdentifierMap = fieldIdentifierMap;

    }

    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {

        super.visit(version, access, name, signature, superName, interfaces);
        this.superClassName = superName;
        // An interface has no method bodies to trace, so every one of its methods is passed
        // through unchanged.
        if ((access & ACC_INTERFACE) > 0) {
            this.isInterface = true;
        }
    }

    @Override
    public MethodVisitor visitMethod(final int access,
            final String methodName, final String desc, final String signature,
            final String[] exceptions) {
        // Native and abstract methods have no code, so only methods with a body get tracing
        // visitors.
        if (isInterface || (access & ACC_NATIVE) != 0
                || (access & ACC_ABSTRACT) != 0) {

            return super.visitMethod(access, methodName, desc, signature,
                    exceptions);
        } else {
            int methodId;
            MethodIdentifier methodIdentifier;
            // The numeric id and the MethodIdentifier are both taken from the shared generator, so
            // trace events and results refer to the same method.
            methodId = identifierMapGenerator.getIdentifier(className,
                    methodName, desc, access);

            methodIdentifier = identifierMapGenerator
                    .getMethodIdentifier(methodId);
            // The trace defines each id before instrumented code can use it.
            Tracer.methodDefined(methodId, access, methodIdentifier.toString());

            // The visitors wrap each other in reverse order of creation. Instructions pass first
            // through ConstructorPurityTracingVisitor and reach the class writer last, after
            // MethodStartEndTracingVisitor.
            MethodVisitor writingMethodVisitor = super.visitMethod(access,
                    methodName, desc, signature, exceptions);
            MethodStartEndTracingVisitor startEndVisitor = new MethodStartEndTracingVisitor(
                    writingMethodVisitor, access, className, methodName, desc,
                    methodId);

            ParameterTracingVisitor parameterTracingVisitor = new ParameterTracingVisitor(
                    startEndVisitor, methodIdentifier, this.superClassName);

            ArrayTracingVisitor arrayTracingVisitor = new ArrayTracingVisitor(
                    parameterTracingVisitor, access, desc);
            ObjectCreationTracingVisitor objectCreationVisitor = new ObjectCreationTracingVisitor(
                    arrayTracingVisitor);
            // The field id mapper is shared by all methods and classes this transformer handles,
            // so equal fields get equal ids.
            FieldWriteTracingVisitor fieldWriteVisitor = new FieldWriteTracingVisitor(
                    objectCreationVisitor, methodName, className,
                    this.superClassName, this.fieldIdentifierMap);
            return new ConstructorPurityTracingVisitor(
                    fieldWriteVisitor, methodName, className, superClassName);
        }
    }

    /**
     * Returns the identifier map generator.
     *
     * @return The identifier map generator.
     */
    public MethodIdentifierMapGenerator getIdentifierMapGenerator() {
        return this.identifierMapGenerator;
    }

    /**
     * Sets the the identifier map generator.
     *
     * @param identifierMapGenerator
     *            The new identifier map generator
     */
    public void setIdentifierMapGenerator(
            final MethodIdentifierMapGenerator identifierMapGenerator) {
        this.identifierMapGenerator = identifierMapGenerator;
    }

}
