package org.bratenex.jdynpur.runtime;

import org.bratenex.util.asm.MethodIdentifier;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reports the arguments of a method to the tracer once the method has
 * started: for each declared parameter its index and the argument, or only
 * the index for a primitive.
 */
public class ParameterTracingVisitor extends MethodAdapter implements Opcodes {

    /** The method whose parameters are reported. */
    private MethodIdentifier methodIdentifier;

    /**
     * Constructor.
     *
     * @param mv The next method visitor, which reports the method start.
     * @param methodIdentifier The method whose parameters are reported.
     * @param superClassName The super class of the class; the arguments are
     *            reported the same way in constructors.
     */
    public ParameterTracingVisitor(final MethodVisitor mv,
            final MethodIdentifier methodIdentifier, final String superClassName) {
        super(mv);
        this.methodIdentifier = methodIdentifier;
    }

    @Override
    public void visitCode() {
        // super.visitCode runs first, so whatever the next visitor emits at method start comes
        // before the parameter reports.
        super.visitCode();
        // Slot 0 holds this in instance methods, so parameters start at slot 1. Slot 0 is never
        // loaded, which keeps this code valid in a constructor before its super() call.
        int local = (this.methodIdentifier.getAccess() & ACC_STATIC) != 0 ? 0 : 1;
        Type[] parameters = Type.getArgumentTypes(this.methodIdentifier.getSignature());
        for (int index = 0; index < parameters.length; index++) {
            // The index is pushed first, then the argument, matching the order
            // (ILjava/lang/Object;)V expects.
            super.visitLdcInsn(Integer.valueOf(index));
            int sort = parameters[index].getSort();
            if (sort == Type.OBJECT || sort == Type.ARRAY) {
                super.visitVarInsn(ALOAD, local);
                super.visitMethodInsn(INVOKESTATIC,
                        OnTheFlyInstrumenter.TRACECLASSNAME, "parameterPassed",
                        "(ILjava/lang/Object;)V");
            } else {
                super.visitMethodInsn(INVOKESTATIC,
                        OnTheFlyInstrumenter.TRACECLASSNAME,
                        "primitiveParameterPassed", "(I)V");
            }
            // long and double take two slots. For a static (JLjava/lang/Object;)V the long is at
            // slot 0 and the object at slot 2.
            local += parameters[index].getSize();
        }
    }
}
