package org.bratenex.jdynpur.runtime;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reports each object created by a NEW instruction to the tracer once its
 * constructor call has returned.
 */
public class ObjectCreationTracingVisitor extends MethodAdapter implements
        Opcodes {

    /** The NEW instructions whose constructor call has not been seen yet. */
    private int pendingNewInstructions = 0;

    /**
     * Constructor.
     *
     * @param mv The next method visitor.
     */
    public ObjectCreationTracingVisitor(final MethodVisitor mv) {
        super(mv);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        super.visitTypeInsn(opcode, type);
        if (opcode == NEW) {
            // The extra reference stays on the stack until the constructor
            // call returns, and objectCreated then takes it.
            super.visitInsn(DUP);
            this.pendingNewInstructions++;
        }
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner,
            final String name, final String desc) {
        super.visitMethodInsn(opcode, owner, name, desc);
        // A constructor call with no pending NEW is a super() or this() call.
        if (opcode == INVOKESPECIAL && name.equals("<init>")
                && this.pendingNewInstructions > 0) {
            this.pendingNewInstructions--;
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "objectCreated",
                    "(Ljava/lang/Object;)V");
        }
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        if (this.pendingNewInstructions > 0) {
            throw new RuntimeException("Found new instruction without"
                    + " matching constructor call.");
        }
        super.visitMaxs(maxStack, maxLocals);
    }
}
