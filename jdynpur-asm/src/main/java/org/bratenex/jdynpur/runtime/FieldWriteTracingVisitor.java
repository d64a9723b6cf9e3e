package org.bratenex.jdynpur.runtime;

import java.lang.jdynpur.Tracer;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.bratenex.util.ObjectIdMapper;
import org.bratenex.util.asm.FieldIdentifier;

/**
 * Instance of this class attach field write tracing functionality to a method.
 *
 */
public class FieldWriteTracingVisitor extends MethodAdapter implements
        Opcodes {

    /**
     * Indicates whether we are currently inside a constructor.
     */
    protected boolean isConstructor = false;

    /**
     * This flag indicates that the Constructor call of the Object has been
     * executed.
     */
    protected boolean isAfterConstructorCall = false;

    /**
     * The name of the class this visitor visits.
     */
    protected String className = null;

    /**
     * The name of the super class of thisclass.
     */
    protected String superClassName = null;

    /**
     * This map maps all encountered field identifiers to unique integer ids.
     * It is passed to all instatiated visitors by the InstrumentingClassFileTransformer.
     */
    private ObjectIdMapper<FieldIdentifier> fieldIdentifierMap;

    /**
     * Constructor.
     *
     * @param mv
     *            The next method visitor for writing.
     * @param methodName
     *            The name of the method currently visited.
     * @param className
     *            The classname that the method currently visited is contained
     *            in.
     * @param superClassName
     *            The superclass name of the class this method visitor visits.
     * @param fieldIdentifierMap
     *            The map of field identifiers to unique integer ids.
     */
    public FieldWriteTracingVisitor(final MethodVisitor mv,
            final String methodName, final String className,
            final String superClassName, ObjectIdMapper<FieldIdentifier> fieldIdentifierMap) {
        super(mv);
        // Only instance initializers count as constructors here; static initializers are named
        // differently.
        this.isConstructor = methodName.equals("<init>");
        this.className = className;
        this.superClassName = superClassName;
        this.fieldIdentifierMap = fieldIdentifierMap;
    }

    @Override
    public void visitMethodInsn(final int opCode, final String owner,
            final String name, final String desc) {
        // The first INVOKESPECIAL to this class's or the superclass's initializer marks that the
        // object has been initialized. From then on, field writes are traced.
        if (this.isConstructor && opCode == INVOKESPECIAL
                && name.equals("<init>")
                && (owner.equals(className) || owner.equals(superClassName))) {
            this.isAfterConstructorCall = true;
        }
        super.visitMethodInsn(opCode, owner, name, desc);
    }

    @Override
    public void visitFieldInsn(final int opCode, final String className,
            final String fieldName, final String typeDesc) {

        // Field accesses in constructors before the super or this constructor
        // call are not traced here.
        if (this.isConstructor && !this.isAfterConstructorCall) {
            super.visitFieldInsn(opCode, className, fieldName, typeDesc);
        } else {
            FieldIdentifier identifier = new FieldIdentifier(className,
                    fieldName, typeDesc);
            int id;
            // Every traced field access gets an id, including reads, so ids stay stable across all
            // visitors that share this mapper.
            if (!this.fieldIdentifierMap.contains(identifier)) {
                id = this.fieldIdentifierMap.add(identifier);
                Tracer.fieldDefined(id, identifier.toString());
            } else {
                id = this.fieldIdentifierMap.getId(identifier);
            }
            if (opCode == PUTFIELD || opCode == PUTSTATIC) {
                if (opCode == PUTFIELD) {
                    if (!identifier.isComplexType()) {
                        // For long and double values the stack is objref, value (two words).
                        // DUP2_X1, POP2 and DUP_X2 give objref, value, objref, so fieldWritten
                        // takes the object reference.
                        if (typeDesc.equals("D") || typeDesc.equals("J")) {
                            super.visitInsn(DUP2_X1);
                            super.visitInsn(POP2);
                            super.visitInsn(DUP_X2);
                        } else {
                            // For one-word values, SWAP and DUP_X1 change objref, value into
                            // objref, value, objref.
                            super.visitInsn(SWAP);
                            super.visitInsn(DUP_X1);
                        }
                        super.visitMethodInsn(INVOKESTATIC,
                            OnTheFlyInstrumenter.TRACECLASSNAME, "fieldWritten",
                            "(Ljava/lang/Object;)V");
                    } else {
                        // Reference-typed writes pass the target object, the new value and the
                        // field id, for example (obj, val, 7). DUP2 keeps the original pair for
                        // the PUTFIELD that follows.
                        super.visitInsn(DUP2);
                        super.visitLdcInsn(new Integer(id));
                        super.visitMethodInsn(INVOKESTATIC,
                                OnTheFlyInstrumenter.TRACECLASSNAME,
                                "objectFieldWritten",
                                "(Ljava/lang/Object;Ljava/lang/Object;I)V");
                    }

                } else {
                    // Static writes are traced without any object or field argument.
                    super.visitMethodInsn(INVOKESTATIC,
                            OnTheFlyInstrumenter.TRACECLASSNAME,
                            "staticFieldWritten", "()V");
                }
                super.visitFieldInsn(opCode, className, fieldName, typeDesc);
            } else {
                super.visitFieldInsn(opCode, className, fieldName, typeDesc);
            }
        }
    }
}
